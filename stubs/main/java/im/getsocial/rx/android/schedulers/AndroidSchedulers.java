// Stand-in replacement for GetSocial's Android schedulers of its RxAndroid fork (im.getsocial.rx.android),
// written for this project.
package im.getsocial.rx.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.airx.Scheduler;

/**
 * Schedulers bound to Android threads.
 */
public final class AndroidSchedulers {

    private AndroidSchedulers() {
    }

    /**
     * @return a Scheduler that posts its actions to the main thread's Looper (in order)
     */
    public static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Scheduler() {
            @Override
            public void schedule(final Runnable action) {
                handler.post(action);
            }
        };
    }
}
