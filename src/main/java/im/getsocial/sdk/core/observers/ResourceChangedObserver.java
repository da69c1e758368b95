package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.listeners.Listener;

/**
 * Told when a resource it observes changes, e.g. to redraw the views that show it.
 */
public abstract class ResourceChangedObserver extends Listener {

    public ResourceChangedObserver(boolean listenOnMainThread) {
        super(listenOnMainThread);
    }

    protected abstract void onResourceChanged();

    public void callOnResourceChanged() {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onResourceChanged();
            }
        });
    }
}
