package im.getsocial.sdk.core.analytics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The interval event observer, tracks the time between a start and a stop event
 * as an analytics event.
 */
public class IntervalEventObserver extends EventObserver {

    private static final String INTERVAL_PROPERTY_NAME = "duration";

    /**
     * The event type that triggers the event.
     */
    private Event.Type eventTypeOnStart;
    /**
     * The event to stop the interval.
     */
    private Event.Type eventTypeOnStop;
    /**
     * The interval event itself.
     */
    protected IntervalEvent intervalEvent;
    /**
     * The event properties.
     */
    private Map<String, Object> properties = new HashMap<>();

    /**
     * Instantiates a new interval event observer.
     *
     * @param eventTypeOnStart    the start event type
     * @param eventTypeOnStop     the stop event type
     * @param eventName           the analytics event name
     * @param continuousIntervals whether-to capture continuous intervals
     */
    public IntervalEventObserver(final Event.Type eventTypeOnStart, final Event.Type eventTypeOnStop, final String eventName, final boolean continuousIntervals) {
        // Registered on the bus by Analytics.addIntervalEventObserver, for both the start and the
        // stop type.
        super(false);
        this.intervalEvent = new IntervalEvent(continuousIntervals);
        this.eventTypeOnStart = eventTypeOnStart;
        this.eventTypeOnStop = eventTypeOnStop;
        this.intervalEvent.setOnIntervalEventListener(new IntervalEvent.OnIntervalEventListener() {
            @Override
            public void onIntervalEventStarted() {
                // This only makes sure the Analytics singleton exists; starting an interval tracks
                // nothing.
                Analytics.getInstance();
            }

            @Override
            public void onIntervalEventStopped() {
                final long interval = intervalEvent.getInterval();
                // An interval that is not positive throws instead of tracking. This happens inside
                // onReceive, so the exception reaches the event bus caller.
                if (interval > 0) {
                    // Analytics sends values in seconds
                    properties.put(INTERVAL_PROPERTY_NAME, interval / 1000);
                    // track copies the map, so resetting it on the next start does not alter the
                    // event already sent.
                    Analytics.getInstance().track(eventName, properties);
                } else {
                    throw new RuntimeException("onResume/onPause not implemented correctly. See http://docs.getsocial.im/#initialization");
                }
            }
        });

    }

    @Override
    public synchronized void onReceive(final Event.Type eventType, final Object data) {
        // Reset properties on start event
        if (this.eventTypeOnStart == eventType) {
            // A start event begins a new property set. Properties from the stop event are merged
            // in, and a stop value overwrites a start value with the same key.
            this.properties = new HashMap<>();
        }
        // Convert event data to properties
        if (GsonHelper.isJsonObject(data)) {
            final JsonObject properties = (JsonObject) data;
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                final String key = entry.getKey();
                // Each value must convert with getAsString. Otherwise the exception leaves
                // onReceive before the interval is started or stopped.
                final String value = properties.get(key).getAsString();
                this.properties.put(key, value);
            }
        }

        // Handle event
        if (eventType == this.eventTypeOnStart) {
            this.intervalEvent.start();
        } else if (eventType == this.eventTypeOnStop) {
            this.intervalEvent.stop();
        }
    }
}
