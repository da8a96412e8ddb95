/*
 * Stand-in for the writer thread of b.a.a.d (see d.java): it sends the queued frames in order.
 */
package b.a.a;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class f extends Thread {

    private final BlockingQueue<b.a.a.g.b> frames = new LinkedBlockingQueue<>();
    private final WebSocket socket;

    f(WebSocket socket) {
        super("WebSocketWriter");
        this.socket = socket;
    }

    /** Whether frames are still taken. */
    public boolean a() {
        return !isInterrupted() && socket.isOpen();
    }

    /** Queues a frame. */
    public void a(b.a.a.g.b frame) {
        frames.offer(frame);
    }

    @Override
    public void run() {
        try {
            while (frames.take().a(socket)) {
                // next frame
            }
        } catch (InterruptedException | WebsocketNotConnectedException e) {
            // connection closed
        }
    }
}
