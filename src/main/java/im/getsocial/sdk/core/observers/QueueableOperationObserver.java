package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * An {@link OperationObserver} that is also told when its operation was queued to run later.
 */
public abstract class QueueableOperationObserver extends OperationObserver {

    public QueueableOperationObserver(boolean listenOnMainThread) {
        super(listenOnMainThread);
    }

    protected abstract void onQueue(OperationBase operation);

    public void callOnQueue(final OperationBase operation) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onQueue(operation);
            }
        });
    }
}
