/*
 * Events from WebSocketClient; onDisconnected gets true when disconnect requested the close.
 */
package ch.solrerix.p2pkit.internal.net;

public interface ConnectionListener {

    void onConnected();

    void onDisconnected(boolean stopping);

    void onMessage(byte[] message);
}
