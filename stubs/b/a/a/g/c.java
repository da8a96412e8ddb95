/*
 * Stand-in for the close frame of b.a.a.d (see d.java).
 */
package b.a.a.g;

import org.java_websocket.WebSocket;

public class c extends b {

    @Override
    public boolean a(WebSocket socket) {
        socket.close();
        return false;
    }
}
