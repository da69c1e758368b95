package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;

/**
 * What every operation has: the observer told of its success or failure.
 */
public abstract class OperationBase {

    OperationObserver observer;

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    protected void callObserversOnSuccess() {
        if (observer != null) {
            observer.callOnSuccess(this);
        }
    }

    protected void callObserversOnFailure() {
        if (observer != null) {
            observer.callOnFailure(this);
        }
    }
}
