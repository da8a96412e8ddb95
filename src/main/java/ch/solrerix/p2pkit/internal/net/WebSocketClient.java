/*
 * Relays the overridden socket callbacks to one ConnectionListener. The connected and connecting
 * flags make onConnected fire once per connection and onDisconnected once per close. stopping, set
 * by disconnect and reset by ConnectRunnable, tells the listener whether the close was requested.
 */
package ch.solrerix.p2pkit.internal.net;

/**
 * Thin web socket client wrapping b.a.a.d; it can connect to a web socket server and exchange
 * messages with it.
 */
public final class WebSocketClient implements b.a.a.c.a_2 {

    static final String TAG = WebSocketClient.class.getSimpleName();

    final ConnectionListener listener;
    final b.a.a.d socket;
    volatile boolean connecting = false;
    private volatile boolean connected = false;
    boolean stopping;

    public WebSocketClient(ConnectionListener listener) {
        this.listener = listener;
        this.socket = new b.a.a.d();
        this.stopping = false;
    }

    public final void disconnect(boolean error) {
        // Set before closing, so the later close callback passes true to the listener.
        stopping = true;
        if (socket.a()) {
            if (error) {
                socket.a(b.a.a.c.a_2.a_3.CONNECTION_LOST, "P2PKit thread crashed");
            } else {
                // queue a close message on the running connection thread
                b.a.a.d connection = socket;
                if (connection.a != null && connection.a.isAlive() && connection.a.a()) {
                    connection.a.a(new b.a.a.g.c());
                }
                connection.f = false;
            }
        } else {
            // Nothing to close, so the listener is told at once, with stopping true.
            listener.onDisconnected(true);
        }
    }

    public final void send(byte[] binaryMessage) {
        if (socket.a()) {
            // When socket.a() returns false the message is dropped without notice.
            socket.a.a(new b.a.a.g.a_2(binaryMessage));
        }
    }

    @Override
    public final void a() {
        // The guard keeps onConnected from firing again until a close resets connected.
        if (!connected) {
            connected = true;
            listener.onConnected();
        }
    }

    @Override
    public final void a(b.a.a.c.a_2.a_3 code, String reason) {
        // A close arriving with neither flag set, because it was already reported or a failed
        // attempt cleared connecting, is ignored.
        if (connected || connecting) {
            connected = false;
            connecting = false;
            listener.onDisconnected(stopping);
        }
    }

    @Override
    public final void b(byte[] binaryMessage) {
        listener.onMessage(binaryMessage);
    }
}
