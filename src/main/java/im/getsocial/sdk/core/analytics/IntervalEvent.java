package im.getsocial.sdk.core.analytics;

/**
 * Measures the time between a start and a stop. With continuous intervals a start while running keeps
 * the running interval; otherwise it starts a new one.
 */
class IntervalEvent {

    interface OnIntervalEventListener {
        void onIntervalEventStarted();

        void onIntervalEventStopped();
    }

    private final boolean continuousIntervals;
    private OnIntervalEventListener listener;
    private long startTime;
    private long interval;

    IntervalEvent(boolean continuousIntervals) {
        this.continuousIntervals = continuousIntervals;
    }

    void setOnIntervalEventListener(OnIntervalEventListener listener) {
        this.listener = listener;
    }

    /** The last measured interval in milliseconds; 0 when it was stopped without a start. */
    long getInterval() {
        return interval;
    }

    void start() {
        if (startTime == 0 || !continuousIntervals) {
            startTime = System.currentTimeMillis();
        }
        if (listener != null) {
            listener.onIntervalEventStarted();
        }
    }

    void stop() {
        interval = startTime == 0 ? 0 : Math.max(1, System.currentTimeMillis() - startTime);
        startTime = 0;
        if (listener != null) {
            listener.onIntervalEventStopped();
        }
    }
}
