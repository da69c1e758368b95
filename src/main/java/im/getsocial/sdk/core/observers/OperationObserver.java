/*
 * Reports an operation's outcome. OperationBase calls callOnSuccess or callOnFailure, and each
 * wraps the matching abstract handler in a Runnable for Listener.dispatch, which posts it to the
 * main looper or runs it at once.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.listeners.Listener;
import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Told when an operation succeeded or failed.
 */
public abstract class OperationObserver extends Listener {

    public OperationObserver(boolean listenOnMainThread) {
        super(listenOnMainThread);
    }

    /**
     * Gets the operation itself, so subclasses cast it to read its result fields, as
     * UnreadNotificationsCountMonitor.refresh does with GetNotificationsCount.
     */
    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    public void callOnSuccess(final OperationBase operation) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }
}
