package im.getsocial.sdk.core.listeners;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the SDK's callbacks: says on which thread the callback wants to be called.
 */
public abstract class Listener {

    private final boolean listenOnMainThread;

    public Listener(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    public boolean isListenOnMainThread() {
        return listenOnMainThread;
    }

    /**
     * Runs the call on the main thread if this listener asked for it, else right away.
     */
    protected void dispatch(Runnable call) {
        if (listenOnMainThread) {
            new Handler(Looper.getMainLooper()).post(call);
        } else {
            call.run();
        }
    }
}
