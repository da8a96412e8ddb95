/*
 * Stand-in for the web socket connection b.a.a.d that the library's WebSocketClient and
 * ConnectRunnable drive (its own client library is not to be had). It keeps the members they use
 * and hands the real work to Java-WebSocket's client.
 */
package b.a.a;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class d {

    /** Writer thread of the open connection. */
    public f a;
    /** Target URI. */
    public URI b_4;
    /** Extra handshake headers, or null. */
    public Map<String, String> c_3;
    /** Observer, held weakly. */
    public WeakReference<b.a.a.c.a_2> d_2;
    /** Options. */
    public h e;
    /** Whether the connection is open. */
    public volatile boolean f;

    private Link link;

    /** Whether the connection is open. */
    public boolean a() {
        return f;
    }

    /** Connects, blocking until the connection is open or has failed; either is told to the observer. */
    public void b() {
        Link connection = new Link(b_4, c_3);
        link = connection;
        boolean open;
        try {
            open = connection.connectBlocking(e.a, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            open = false;
        }
        if (!open) {
            connection.close();
            connection.closed(b.a.a.c.a_2.a_3.CANNOT_CONNECT, "cannot connect to " + b_4);
        }
    }

    /** Drops the connection at once and tells the observer why. */
    public void a(b.a.a.c.a_2.a_3 code, String reason) {
        Link connection = link;
        if (connection != null) {
            connection.closeConnection(CloseFrame.ABNORMAL_CLOSE, reason);
            connection.closed(code, reason);
        }
    }

    private b.a.a.c.a_2 observer() {
        return d_2 == null ? null : d_2.get();
    }

    private final class Link extends WebSocketClient {

        private final AtomicBoolean reported = new AtomicBoolean();

        Link(URI uri, Map<String, String> headers) {
            super(uri, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            a = new f(this);
            a.start();
            f = true;
            b.a.a.c.a_2 observer = observer();
            if (observer != null) {
                observer.a();
            }
        }

        @Override
        public void onMessage(String message) {
            // the protocol is binary; text frames carry nothing
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            b.a.a.c.a_2 observer = observer();
            if (observer != null) {
                observer.b(data);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed(code == CloseFrame.NORMAL ? b.a.a.c.a_2.a_3.NORMAL : b.a.a.c.a_2.a_3.CONNECTION_LOST, reason);
        }

        @Override
        public void onError(Exception ex) {
            // onClose follows
        }

        /** Tells the observer once per connection that it is closed. */
        void closed(b.a.a.c.a_2.a_3 code, String reason) {
            if (reported.compareAndSet(false, true)) {
                f = false;
                if (a != null) {
                    a.interrupt();
                }
                b.a.a.c.a_2 observer = observer();
                if (observer != null) {
                    observer.a(code, reason);
                }
            }
        }
    }
}
