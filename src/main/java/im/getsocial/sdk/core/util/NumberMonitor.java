/*
 * Holds an integer value with a timestamp and notifies subclass-defined listeners when the value
 * actually changes. An update is applied only when its timestamp is strictly newer than the stored
 * one, so stale updates from out-of-order sources are ignored. Updates without a timestamp use the
 * stored timestamp plus one, which always counts as newer.
 */
package im.getsocial.sdk.core.util;

import java.util.ArrayList;
import java.util.List;

public abstract class NumberMonitor<T> {

    private volatile int number;
    /**
     * The timestamp of the last update that was accepted. It advances even when the accepted value
     * equals the current one.
     */
    private volatile long timestamp;

    public int getNumber() {
        return number;
    }

    /**
     * Adds step to the current value. For example, a value of 4 with a step of -1 becomes 3.
     */
    public synchronized void changeNumber(int step) {
        changeNumber(step, timestamp + 1);
    }

    public synchronized void changeNumber(int step, long timestamp) {
        setNumber(number + step, timestamp);
    }

    public synchronized void setNumber(int newNumber) {
        setNumber(newNumber, timestamp + 1);
    }

    /**
     * If the stored timestamp is 10, a timestamp of 9 or 10 is ignored and 11 is accepted.
     */
    public synchronized void setNumber(int newNumber, long timestamp) {
        // if previous value is older then updating number
        if (this.timestamp < timestamp) {
            this.timestamp = timestamp;
            if (newNumber != number) {
                this.number = newNumber;
                // Listeners get a copy of the list, so a callback can add or remove listeners
                // without disturbing the loop. Callbacks run while this monitor's lock is held.
                callListeners(new ArrayList<T>(listeners), newNumber);
            }
        }
    }

    private List<T> listeners = new ArrayList<T>();

    /**
     * Subclasses decide how each listener of type T is called with the new value.
     */
    protected abstract void callListeners(List<T> list, int newNumber);

    public void addListener(T listener) {
        listeners.add(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }
}
