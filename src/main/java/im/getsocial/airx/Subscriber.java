package im.getsocial.airx;

import im.getsocial.airx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link Observer} that is also its own {@link Subscription}: once unsubscribed it should receive nothing more,
 * and the subscriptions added with {@link #add(Subscription)} are unsubscribed with it.
 *
 * @param <T> the type of the items observed
 */
public abstract class Subscriber<T> implements Observer<T>, Subscription {

    private List<Subscription> resources;
    private volatile boolean unsubscribed;

    /**
     * Ties a resource to this subscriber: it is unsubscribed when this subscriber is unsubscribed (at once if this
     * subscriber already is).
     *
     * @param s the resource to release together with this subscriber
     */
    public final void add(final Subscription s) {
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (resources == null) {
                        resources = new ArrayList<>(2);
                    }
                    resources.add(s);
                    return;
                }
            }
        }
        s.unsubscribe();
    }

    @Override
    public final void unsubscribe() {
        final List<Subscription> toRelease;
        synchronized (this) {
            if (unsubscribed) {
                return;
            }
            unsubscribed = true;
            toRelease = resources;
            resources = null;
        }
        if (toRelease == null) {
            return;
        }
        List<Throwable> errors = null;
        for (final Subscription s : toRelease) {
            try {
                s.unsubscribe();
            } catch (final Throwable e) {
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(e);
            }
        }
        Exceptions.throwIfAny(errors);
    }

    @Override
    public final boolean isUnsubscribed() {
        return unsubscribed;
    }
}
