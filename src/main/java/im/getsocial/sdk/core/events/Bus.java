/*
 * Lazily created singleton that keeps observers in per-event-type lists. Registration and removal
 * run under the instance lock. Firing copies the list under that lock and then calls each observer
 * outside it, on the firing thread.
 */
package im.getsocial.sdk.core.events;

import im.getsocial.sdk.core.observers.EventObserver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus: observers register for event types and get each event fired for them.
 */
public class Bus {

    private static Bus instance;

    public static Bus getInstance() {
        if (instance == null) {
            synchronized (Bus.class) {
                if (instance == null) {
                    instance = new Bus();
                }
            }
        }
        return instance;
    }

    private final Map<Event.Type, List<EventObserver>> observers = new EnumMap<>(Event.Type.class);

    public synchronized void addObserverFor(Event.Type type, EventObserver observer) {
        List<EventObserver> list = observers.get(type);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(type, list);
        }
        // Duplicates are ignored per type, so an observer receives each event of that type once.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void addObserverFor(Event.Type[] types, EventObserver observer) {
        for (Event.Type type : types) {
            addObserverFor(type, observer);
        }
    }

    public synchronized void removeObserver(EventObserver observer) {
        for (List<EventObserver> list : observers.values()) {
            // The observer is removed from every type; lists left empty stay in the map.
            list.remove(observer);
        }
    }

    public void fireEvent(Event.Type type) {
        fireEvent(type, null);
    }

    public void fireEvent(Event.Type type, Object data) {
        List<EventObserver> targets;
        synchronized (this) {
            List<EventObserver> list = observers.get(type);
            if (list == null) {
                // An event type with no list reaches no one.
                return;
            }
            // The snapshot lets observers add or remove observers during delivery without changing
            // this loop.
            targets = new ArrayList<>(list);
        }
        for (EventObserver observer : targets) {
            observer.callOnReceive(type, data);
        }
    }
}
