package ch.solrerix.p2pkit.internal.discovery.bluetooth;

/**
 * Abstract base class for Bluetooth discovery mechanisms.
 */
public abstract class DiscoveryBase {
    /**
     * Told each time a discovery's state or status may have changed.
     */
    public static interface Callback {

        void onChanged();
    }

    private final Callback listener;

    public DiscoveryBase(Callback callback) {
        listener = callback;
    }

    /**
     * Calls the callback directly on the calling thread.
     */
    final void notifyListener() {
        listener.onChanged();
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Return the currently active failures as a bit encoding.
     * 
     * @return a bitmap of the active failures, 0 if no failures are present
     */
    public abstract int getStatus();
}
