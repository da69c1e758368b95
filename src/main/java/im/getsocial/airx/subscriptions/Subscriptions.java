package im.getsocial.airx.subscriptions;

import im.getsocial.airx.Subscription;

/**
 * Factory of simple {@link Subscription}s.
 */
public final class Subscriptions {

    private Subscriptions() {
    }

    /**
     * @return a new Subscription that holds nothing; it only records whether it has been unsubscribed
     */
    public static Subscription empty() {
        return new Subscription() {
            private volatile boolean unsubscribed;

            @Override
            public void unsubscribe() {
                unsubscribed = true;
            }

            @Override
            public boolean isUnsubscribed() {
                return unsubscribed;
            }
        };
    }
}
