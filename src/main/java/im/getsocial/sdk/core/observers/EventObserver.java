/*
 * Receives Bus events. callOnReceive wraps onReceive in a Runnable passed to Listener.dispatch, so
 * the type and data arrive on the main thread when the constructor flag is true, otherwise on the
 * calling thread.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.listeners.Listener;

/**
 * Receives the {@link im.getsocial.sdk.core.events.Bus} events it was added for.
 */
public abstract class EventObserver extends Listener {

    public EventObserver(boolean listenOnMainThread) {
        super(listenOnMainThread);
    }

    public abstract void onReceive(Event.Type eventType, Object eventData);

    public void callOnReceive(final Event.Type eventType, final Object eventData) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onReceive(eventType, eventData);
            }
        });
    }
}
