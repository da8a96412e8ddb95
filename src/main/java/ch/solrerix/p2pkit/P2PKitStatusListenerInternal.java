/*
 * Callback contract for enabling, disabling, status-code errors and thrown exceptions.
 */
package ch.solrerix.p2pkit;

public interface P2PKitStatusListenerInternal {

    void onEnabled();

    void onDisabled();

    void onError(StatusResultInternal statusResult);

    void onException(Throwable throwable);

}
