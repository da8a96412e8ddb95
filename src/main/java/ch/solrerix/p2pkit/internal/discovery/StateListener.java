/*
 * Receives a new discovery state value as an int.
 */
package ch.solrerix.p2pkit.internal.discovery;

public interface StateListener {

    void onStateChanged(int state);
}
