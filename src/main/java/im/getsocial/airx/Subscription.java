package im.getsocial.airx;

/**
 * A handle on a subscription: lets the holder stop the delivery of further notifications.
 */
public interface Subscription {

    /**
     * Stops the delivery of notifications to the subscriber and releases what the subscription holds.
     * Calling it again does nothing.
     */
    void unsubscribe();

    /**
     * @return {@code true} once {@link #unsubscribe()} has been called (or the sequence has terminated)
     */
    boolean isUnsubscribed();
}
