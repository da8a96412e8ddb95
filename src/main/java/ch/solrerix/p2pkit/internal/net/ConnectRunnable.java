/*
 * Runnable that starts one web socket connection for a WebSocketClient. It clears the client's
 * stopping flag, rejects a null or non-ws/wss target, gives the socket the target, a weak
 * reference to the client and fresh options, then calls socket.b(). Any failure reaches
 * listener.onDisconnected(false), and connecting is cleared however run ends.
 */
package ch.solrerix.p2pkit.internal.net;

import b.a.a.h;

import java.lang.ref.WeakReference;
import java.net.URI;

final class ConnectRunnable implements Runnable {

    final URI target;
    final WebSocketClient client;

    ConnectRunnable(WebSocketClient client, URI target) {
        this.client = client;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            // Reset first so a close during this attempt is reported as not requested.
            client.stopping = false;
            b.a.a.d socket = client.socket;
            h options = new h();
            if (socket.a()) {
                throw new b.a.a.e("already connected");
            }
            if (target == null) {
                throw new b.a.a.e("WebSockets URI null.");
            }
            socket.b_4 = target;
            if (!socket.b_4.getScheme().equals("ws") && !socket.b_4.getScheme().equals("wss")) {
                throw new b.a.a.e("unsupported scheme for WebSockets URI");
            }
            // hand the target, observer and options to the socket, then start connecting
            socket.c_3 = null;
            // The weak reference does not keep the client reachable.
            socket.d_2 = new WeakReference<>(client);
            socket.e = new h(options);
            socket.b();
        } catch (b.a.a.e e) {
            client.listener.onDisconnected(false);
        } catch (Exception e) {
            client.listener.onDisconnected(false);
        } finally {
            // Once cleared, WebSocketClient reports a close only if connected was set.
            client.connecting = false;
        }
    };
}
