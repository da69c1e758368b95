package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.listeners.Listener;

/**
 * Told when an entity (app, user, developer) of the {@link Session} is put, replaced or removed.
 */
public abstract class EntityChangedObserver extends Listener {

    public EntityChangedObserver(boolean listenOnMainThread) {
        super(listenOnMainThread);
    }

    public abstract void onEntityChanged(Session.Entity.Type type, Session.Entity oldValue, Session.Entity newValue);

    public void callOnEntityChanged(final Session.Entity.Type type, final Session.Entity oldValue, final Session.Entity newValue) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onEntityChanged(type, oldValue, newValue);
            }
        });
    }
}
