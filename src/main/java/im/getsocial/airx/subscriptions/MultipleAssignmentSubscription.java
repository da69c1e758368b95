package im.getsocial.airx.subscriptions;

import im.getsocial.airx.Subscription;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subscription class that allows lockless replacement and unsubscription of an underlying Subscription.
 *
 */
public final class MultipleAssignmentSubscription implements Subscription {

    /**
     * Every change replaces the whole immutable State in one compare-and-set, so the flag and the
     * subscription are always read as a consistent pair.
     */
    final AtomicReference<State> state = new AtomicReference<>(new State(false, Subscriptions.empty()));

    /**
     * Immutable: unsubscribe and set return new instances and never modify this one.
     */
    static final class State {

        final boolean isUnsubscribed;
        final Subscription subscription;

        State(final boolean unsubscribed, final Subscription subscription) {
            this.isUnsubscribed = unsubscribed;
            this.subscription = subscription;
        }

        State unsubscribe() {
            return new State(true, subscription);
        }

        State set(final Subscription next) {
            return new State(isUnsubscribed, next);
        }
    }

    /**
     * Indicates if this Subscription has been unsubscribed via {@code unsubscribe()}.
     *
     * @return {@code true} if this Subscription has been unsubscribed, {@code false} otherwise
     */
    @Override
    public boolean isUnsubscribed() {
        return state.get().isUnsubscribed;
    }

    /**
     * Unsubscribes the underlying Subscription and sets a flag that
     * disallows the replacement of it.
     *
     * This method can be called safely from multiple threads.
     */
    @Override
    public void unsubscribe() {
        for (;;) {
            final State current = state.get();
            if (current.isUnsubscribed) {
                return;
            }
            // Only the thread whose swap succeeds unsubscribes the held subscription, so it is
            // unsubscribed at most once. A thread that loses the race re-reads the state and
            // retries.
            if (state.compareAndSet(current, current.unsubscribe())) {
                current.subscription.unsubscribe();
                return;
            }
        }
    }

    /**
     * Sets the underlying Subscription to the given Subscription
     * or unsubscribes the newSubscription if this MultipleAssignmentSubscription has been
     * unsubscribed.
     *
     * @param subscription the Subscription to set
     */
    public void set(final Subscription subscription) {
        if (subscription == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        for (;;) {
            final State current = state.get();
            if (current.isUnsubscribed) {
                // Once unsubscribed, every new subscription is unsubscribed immediately and never
                // stored.
                subscription.unsubscribe();
                return;
            }
            // The previous subscription is replaced without being unsubscribed.
            if (state.compareAndSet(current, current.set(subscription))) {
                return;
            }
        }
    }

    /**
     * Returns the currently underlying Subscription.
     *
     * @return the currently underlying Subscription, never null
     */
    public Subscription get() {
        return state.get().subscription;
    }
}
