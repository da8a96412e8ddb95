/*
 * Stand-in for a frame that the writer thread of b.a.a.d sends (see d.java).
 */
package b.a.a.g;

import org.java_websocket.WebSocket;

public abstract class b {

    /** Sends this frame; false when the writer is to stop after it. */
    public abstract boolean a(WebSocket socket);
}
