package im.getsocial.sdk.core.util;

import java.util.Iterator;
import java.util.LinkedList;

public class EventQueue {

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

    private LinkedList<Event> events = new LinkedList<Event>();
    private Thread waiting;

    public EventQueue() {
    }

    public void addEvent(Event event) {
        synchronized (events) {
            events.add(event);
            if (waiting == null) {
                events.notify();
            } else {
                waiting.interrupt();
            }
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

    public Event getEvent(Class<? extends Event> eventClass, int timeout) {
        synchronized (events) {
            while (true) {
                for (Iterator<Event> itr = events.iterator(); itr.hasNext(); ) {
                    Event event = itr.next();
                    if (eventClass.isInstance(event)) {
                        itr.remove();
                        return event;
                    }
                }
                try {
                    if (timeout == 0) {
                        events.wait();
                    } else {
                        // addEvent interrupts the waiting thread to wake it before the timeout
                        waiting = Thread.currentThread();
                        events.wait(timeout);
                        waiting = null;
                        break;
                    }
                } catch (InterruptedException e) {
                    // just retry
                    waiting = null;
                }
            }
        }
        return null;
    }
}
