/*
 * Checked exception that carries only a detail message passed to Exception.
 */
package ch.solrerix.p2pkit;

public class AlreadyEnabledInternalException extends Exception {

    public AlreadyEnabledInternalException(String detailMessage) {
        super(detailMessage);
    }
}
