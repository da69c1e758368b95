/*
 * Lets a Communication report its response or its failure to an observer. Each call method wraps
 * the matching abstract handler in a Runnable and hands it to Listener.dispatch.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.listeners.Listener;

/**
 * Told when a {@link Communication} got its response or failed.
 */
public abstract class CommunicationObserver extends Listener {

    public CommunicationObserver(boolean listenOnMainThread) {
        super(listenOnMainThread);
    }

    protected abstract void onComplete(Communication communication);

    protected abstract void onFailure(Communication communication);

    /**
     * Runs on the main looper when the constructor flag was true, otherwise synchronously on the
     * thread that finished the communication.
     */
    public void callOnComplete(final Communication communication) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onComplete(communication);
            }
        });
    }

    public void callOnFailure(final Communication communication) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onFailure(communication);
            }
        });
    }
}
