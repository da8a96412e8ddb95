/*
 * Base for timers that alternate between an active and an inactive phase and notify registered
 * listeners at each switch. Subclasses decide timing and call activate and deactivate, which keep
 * the shared active flag current.
 */
package ch.solrerix.p2pkit.internal.util.timer;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public abstract class CycleTimer {

    /**
     * Being a set, it notifies a listener added twice only once, in no set order.
     */
    private final Set<TimerListener> listeners = new HashSet<TimerListener>();

    final Handler handler;
    final long onDuration;
    final long offDuration;
    boolean active = false;

    CycleTimer(long offDuration, long onDuration, Handler handler) {
        this.offDuration = offDuration;
        this.onDuration = onDuration;
        this.handler = handler;
    }

    public interface TimerListener {

        void onActivated();

        void onDeactivated();
    }

    /**
     * Start this timer.
     */
    public abstract void start();

    /**
     * Stop this timer.
     */
    public abstract void stop();

    /**
     * Release the internal resources acquired by the timer. After calling release, the service should not be used anymore.
     */
    public abstract void release();

    public final void addListener(TimerListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * active is set before notifying so listeners see the new state. Changing the listener set
     * from a callback makes the HashSet iterator throw ConcurrentModificationException.
     */
    final void activate() {
        active = true;
        for (TimerListener listener : listeners) {
            listener.onActivated();
        }
    }

    final void deactivate() {
        active = false;
        for (TimerListener listener : listeners) {
            listener.onDeactivated();
        }
    }
}
