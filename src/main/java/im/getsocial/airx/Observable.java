package im.getsocial.airx;

import im.getsocial.airx.functions.Action1;

/**
 * A source of notifications ({@code onNext}* then {@code onCompleted} or {@code onError}). It is cold: the
 * {@link OnSubscribe} function runs once for every subscription.
 * <p>
 * The {@code subscribe(..)} methods guard the given callbacks: nothing is delivered after a terminal notification
 * or after the returned Subscription has been unsubscribed, and the subscription is unsubscribed (its resources
 * released) after {@code onCompleted} or {@code onError}.
 *
 * @param <T> the type of the items emitted
 */
public class Observable<T> {

    /**
     * Called for every new subscriber; emits the notifications to it (now or later, from any thread).
     *
     * @param <T> the type of the items emitted
     */
    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    /**
     * Read directly by observeOn, so the upstream of observeOn runs without a SafeSubscriber; only
     * the outer subscribe(..) wraps.
     */
    private final OnSubscribe<T> onSubscribe;

    protected Observable(final OnSubscribe<T> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    /**
     * @param onSubscribe what to do when an Observer subscribes
     * @return an Observable that runs {@code onSubscribe} for every subscriber
     */
    public static <T> Observable<T> create(final OnSubscribe<T> onSubscribe) {
        return new Observable<>(onSubscribe);
    }

    /**
     * Subscribes and ignores all notifications (including errors).
     */
    public final Subscription subscribe() {
        return subscribe(Observable.<T>actionObserver(null, null));
    }

    /**
     * Subscribes with an onNext callback; errors are ignored.
     */
    public final Subscription subscribe(final Action1<? super T> onNext) {
        return subscribe(Observable.<T>actionObserver(onNext, null));
    }

    /**
     * Subscribes with onNext and onError callbacks.
     */
    public final Subscription subscribe(final Action1<? super T> onNext, final Action1<Throwable> onError) {
        return subscribe(Observable.<T>actionObserver(onNext, onError));
    }

    /**
     * A null callback means that notification is dropped; completion is always ignored here.
     */
    private static <T> Observer<T> actionObserver(final Action1<? super T> onNext, final Action1<Throwable> onError) {
        return new Observer<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable e) {
                if (onError != null) {
                    onError.call(e);
                }
            }

            @Override
            public void onNext(final T t) {
                if (onNext != null) {
                    onNext.call(t);
                }
            }
        };
    }

    /**
     * Subscribes an Observer.
     *
     * @return the subscription; unsubscribing it stops the delivery
     */
    public final Subscription subscribe(final Observer<? super T> observer) {
        if (observer == null) {
            throw new IllegalArgumentException("observer can not be null");
        }
        // Wrapped before onSubscribe runs, so every notification it emits, including synchronous
        // ones, passes the guard.
        final SafeSubscriber<T> subscriber = new SafeSubscriber<>(observer);
        try {
            onSubscribe.call(subscriber);
        } catch (final RuntimeException e) {
            if (subscriber.done) {
                throw e; // thrown by the observer's own onCompleted or onError: nobody else can be told
            }
            // An exception from onSubscribe or from the observer's onNext becomes the terminal
            // onError; the returned subscription is then already unsubscribed.
            subscriber.onError(e);
        }
        return subscriber;
    }

    /**
     * @param scheduler the scheduler to deliver on
     * @return an Observable that re-delivers every notification of this one on the scheduler's thread, in order
     */
    public final Observable<T> observeOn(final Scheduler scheduler) {
        final Observable<T> source = this;
        return create(new OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> child) {
                // A plain Subscriber that only forwards: each notification is queued on the
                // scheduler, and the guard against late delivery is the check inside each task.
                final Subscriber<T> parent = new Subscriber<T>() {
                    @Override
                    public void onCompleted() {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the task runs, not when it was scheduled: the child
                                // may have been unsubscribed in between.
                                if (!child.isUnsubscribed()) {
                                    child.onCompleted();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                if (!child.isUnsubscribed()) {
                                    child.onError(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(final T t) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                if (!child.isUnsubscribed()) {
                                    child.onNext(t);
                                }
                            }
                        });
                    }
                };
                // Registered with the child before the source starts, so parent is already linked
                // when the first notification arrives.
                child.add(parent);
                // Not source.subscribe(..): no SafeSubscriber sits between the source and parent.
                source.onSubscribe.call(parent);
            }
        });
    }

    /**
     * Wraps an Observer: stops delivery after a terminal notification or unsubscription, and unsubscribes
     * (releasing the resources) after a terminal notification.
     */
    private static final class SafeSubscriber<T> extends Subscriber<T> {
        private final Observer<? super T> actual;
        /**
         * Set under the lock before the terminal callback runs, so a second terminal call or a
         * later onNext is dropped; subscribe(..) reads it to tell where an exception came from.
         */
        private boolean done;

        SafeSubscriber(final Observer<? super T> actual) {
            this.actual = actual;
        }

        @Override
        public void onNext(final T t) {
            // Only the check is locked; the observer itself is called outside the lock.
            synchronized (this) {
                if (done || isUnsubscribed()) {
                    return;
                }
            }
            actual.onNext(t);
        }

        @Override
        public void onCompleted() {
            synchronized (this) {
                if (done || isUnsubscribed()) {
                    return;
                }
                done = true;
            }
            // The finally unsubscribes even when the observer's callback throws; the exception
            // still propagates to the caller.
            try {
                actual.onCompleted();
            } finally {
                unsubscribe();
            }
        }

        @Override
        public void onError(final Throwable e) {
            synchronized (this) {
                if (done || isUnsubscribed()) {
                    return;
                }
                done = true;
            }
            try {
                actual.onError(e);
            } finally {
                unsubscribe();
            }
        }
    }
}
