package ch.solrerix.p2pkit.internal.discovery;

import android.os.Handler;

import ch.solrerix.p2pkit.internal.relay.NetworkGateway;

/**
 * Interface to control the component providing peer discovery.
 */
public interface DiscoveryServiceControl {

    /**
     * @param gateway       the gateway providing network functionality.
     * @param handler       the handler to be used in the discovery.
     * @param sink          the event sink for forwarding discovery events to.
     */
    void start(NetworkGateway gateway, Handler handler, DiscoveryEventSink sink);

    /**
     * Returns a bit set combining the gateway connection state and the status of each transport.
     */
    int getState();

    /**
     * Stops scanning while the discovery itself stays started.
     */
    void stopScanning();

}
