package im.getsocial.airx.subscriptions;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 *
 */
public final class CompositeSubscription implements Subscription {

    /**
     * Created lazily on the first add and set back to null by clear and unsubscribe. It is only
     * read or written while holding the lock on this.
     */
    private Set<Subscription> subscriptions;

    /**
     * Volatile so the unlocked checks see the flag once it is set. It only goes from false to
     * true, inside the lock, so each unlocked check is repeated under the lock before acting.
     */
    private volatile boolean unsubscribed;

    /**
     * Constructs an empty CompositeSubscription.
     */
    public CompositeSubscription() {
    }

    /**
     * Constructs a CompositeSubscription with the given array of initial subscriptions.
     *
     * @param subscriptions the array of subscriptions to start with
     */
    public CompositeSubscription(final Subscription... subscriptions) {
        // Duplicates collapse into one entry. A call with no arguments resolves to the no-argument
        // constructor, which leaves the set null.
        this.subscriptions = new HashSet<>(Arrays.asList(subscriptions));
    }

    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    /**
     * Adds a Subscription to this CompositeSubscription if the
     * CompositeSubscription is not yet unsubscribed. If the CompositeSubscription
     * is unsubscribed, the Subscription.unsubscribe() will
     * be called on the Subscription.
     *
     * @param s the Subscription to add, unsubscribed instead if
     *          this CompositeSubscription is unsubscribed
     */
    public void add(final Subscription s) {
        // s must not be null. An s that is already unsubscribed is dropped without being stored.
        if (s.isUnsubscribed()) {
            return;
        }
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        subscriptions = new HashSet<>(4);
                    }
                    subscriptions.add(s);
                    return;
                }
            }
        }
        // call after leaving the synchronized block so we're not holding a lock while executing this
        s.unsubscribe();
    }

    /**
     * Removes (and unsubscribes) the Subscription from this CompositeSubscription.
     *
     * @param s the Subscription to remove, do nothing if this CompositeSubscription is unsubscribed
     */
    public void remove(final Subscription s) {
        if (!unsubscribed) {
            boolean unsubscribe = false;
            synchronized (this) {
                if (unsubscribed || subscriptions == null) {
                    return;
                }
                // This is true only if s was present, so s is unsubscribed only when this
                // composite still held it.
                unsubscribe = subscriptions.remove(s);
            }
            if (unsubscribe) {
                // if we removed successfully we then need to call unsubscribe on it (outside of the lock)
                s.unsubscribe();
            }
        }
    }

    /**
     * Unsubscribes and removes all Subscriptions from this CompositeSubscription.
     */
    public void clear() {
        if (!unsubscribed) {
            Set<Subscription> unsubscribe = null;
            synchronized (this) {
                if (unsubscribed || subscriptions == null) {
                    return;
                }
                unsubscribe = subscriptions;
                // Unlike unsubscribe, the flag stays false, so later adds are stored again.
                subscriptions = null;
            }
            unsubscribeFromAll(unsubscribe);
        }
    }

    /**
     * Unsubscribes any subscriptions that are currently part of this CompositeSubscription.
     * <p/>
     * Remove all Subscriptions from this CompositeSubscription and mark
     * the CompositeSubscription as unsubscribed.
     */
    @Override
    public void unsubscribe() {
        if (!unsubscribed) {
            Set<Subscription> unsubscribe = null;
            synchronized (this) {
                if (unsubscribed) {
                    return;
                }
                // The flag is set inside the lock so only one caller takes the set. Any add that
                // runs after this point unsubscribes its argument instead of storing it.
                unsubscribed = true;
                unsubscribe = subscriptions;
                subscriptions = null;
            }
            // we will only get here once
            unsubscribeFromAll(unsubscribe);
        }
    }

    /**
     * Safely unsubscribe all elements of the supplied collection.
     *
     * @param subscriptions the subscriptions to unsubscribe, may be null
     */
    private static void unsubscribeFromAll(final Collection<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }
        List<Throwable> es = null;
        // Every member gets its unsubscribe call even when earlier ones throw. The failures are
        // gathered and passed to Exceptions.throwIfAny afterwards, with null when none failed.
        for (final Subscription s : subscriptions) {
            try {
                s.unsubscribe();
            } catch (final Throwable e) {
                if (es == null) {
                    es = new ArrayList<>();
                }
                es.add(e);
            }
        }
        Exceptions.throwIfAny(es);
    }

    /**
     * Indicates whether this composite contains subscription or not.
     *
     * @return {@code true} if this composite is not unsubscribed and contains subscriptions.
     * {@code false} otherwise.
     */
    public boolean hasSubscriptions() {
        if (!unsubscribed) {
            synchronized (this) {
                // Locked because a HashSet is not safe to read while another thread modifies it.
                return !unsubscribed && subscriptions != null && !subscriptions.isEmpty();
            }
        }
        return false;
    }
}
