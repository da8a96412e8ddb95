package ch.solrerix.p2pkit.internal.net;

import ch.solrerix.messaging.message.DiscoveryUnicastMessage;

/**
 * Discovery message listener to get notified about new messages
 */
public interface DiscoveryListener {
    /**
     * Called while NetService holds its own lock, once per received discovery message.
     */
    public void onDiscoveryMessage(DiscoveryUnicastMessage discoveryMessage);
}
