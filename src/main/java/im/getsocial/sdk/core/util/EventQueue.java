/*
 * Thread-safe queue of Event objects for passing work between threads. Producers call addEvent to
 * append an event and wake all waiting threads. Consumers call getEvent, which scans the queue
 * from oldest to newest, removes the first event of the requested class and returns it. If no
 * event matches, the consumer blocks, either without limit or until a timeout. Events of other
 * classes stay queued in their original order for other consumers.
 */
package im.getsocial.sdk.core.util;

import java.util.Iterator;
import java.util.LinkedList;

public class EventQueue {

    /**
     * Carries an integer type and any number of payload objects. toString gives, for example,
     * "[Event, type: 3, a, b]", and uses the subclass's simple name for subclasses.
     */
    public static class Event {

        public int type;
        public Object[] objects;

        public Event(int type, Object... objects) {
            this.type = type;
            this.objects = objects;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            buf.append(getClass().getSimpleName());
            buf.append(", type: ");
            buf.append(type);
            if (objects != null) {
                for (Object o : objects) {
                    buf.append(", ");
                    buf.append(o);
                }
            }
            buf.append(']');
            return buf.toString();
        }
    }

    /**
     * Every read and write of this list happens while holding its own monitor, and waiting
     * consumers wait on that same monitor.
     */
    private LinkedList<Event> events = new LinkedList<Event>();

    public EventQueue() {
    }

    public void addEvent(Event event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    public Event getEvent() {
        return getEvent(Event.class, 0);
    }

    public Event getEvent(int timeout) {
        return getEvent(Event.class, timeout);
    }

    public Event getEvent(Class<? extends Event> eventClass) {
        return getEvent(eventClass, 0);
    }

    /**
     * With a timeout of 0 this waits until a matching event arrives. With a positive timeout it
     * returns null once that many milliseconds pass. A negative timeout scans the queue once and
     * then returns null.
     */
    public Event getEvent(Class<? extends Event> eventClass, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (events) {
            while (true) {
                // Matching uses isInstance, so asking for Event.class takes the oldest event of
                // any kind.
                for (Iterator<Event> itr = events.iterator(); itr.hasNext(); ) {
                    Event event = itr.next();
                    if (eventClass.isInstance(event)) {
                        itr.remove();
                        return event;
                    }
                }
                try {
                    // Zero means no deadline, so the thread waits until an addEvent wakes it.
                    if (timeout == 0) {
                        events.wait();
                    } else {
                        // addEvent wakes every waiting thread: look again, until the timeout is over
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        events.wait(left);
                    }
                } catch (InterruptedException e) {
                    // just retry
                }
            }
        }
        // Reached only when a timeout was given and it ran out with no matching event.
        return null;
    }
}
