/*
 * Stand-in for a binary message frame of b.a.a.d (see d.java).
 */
package b.a.a.g;

import org.java_websocket.WebSocket;

public class a_2 extends b {

    private final byte[] data;

    public a_2(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean a(WebSocket socket) {
        socket.send(data);
        return true;
    }
}
