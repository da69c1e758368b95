/*
 * Reads the Google Play services advertising id once on a background thread and lets other code
 * wait for it. getReady starts that thread; callWhenReady either queues a listener or, once the
 * result exists, calls it at once. Both share the ready flag, the listener list and the cached
 * info, guarded by a lock on the flag. Reflection is used so the class still loads when the Play
 * services class is absent.
 */
package im.getsocial.sdk.core.gms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdClient {

    public interface OnReadyListener {
        void onReady(Info info);
    }

    public static class Info {
        /**
         * Defaults returned when reflection fails before these are assigned.
         */
        String id = "";
        boolean isLAT = false;

        Info() {
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return isLAT;
        }

        @Override
        public String toString() {
            return "{id: \"" + id + "\", isLAT: " + isLAT + "}";
        }
    }

    private final static AtomicBoolean ready = new AtomicBoolean(false);
    private final static List<OnReadyListener> onReadyListeners = new ArrayList<>();
    /**
     * Null until the background thread in getReady has finished; the public getter returns it as
     * is.
     */
    private static Info info;

    private static void runOnMain(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Each call starts a new thread; listeners queued before completion are notified only by the
     * thread that drains the list.
     */
    public static void getReady(final Context context) {
        Thread advertisingInfoThread = new Thread() {
            @Override
            public final void run() {
                info = getAdvertisingIdInfo(context);
                List<OnReadyListener> listeners;
                // Setting the flag and taking the listener snapshot under the same lock as
                // callWhenReady means a listener is either in this snapshot or sees ready as true,
                // so none is lost or called twice.
                synchronized (ready) {
                    ready.set(true);
                    listeners = new ArrayList<>(onReadyListeners);
                    onReadyListeners.clear();
                }
                for (final OnReadyListener onReadyListener : listeners) {
                    // Queued listeners run on the main looper, while listeners added after
                    // readiness run on the caller's thread, still inside the lock.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onReadyListener.onReady(info);
                        }
                    });
                }
            }
        };
        advertisingInfoThread.start();
    }

    public static void callWhenReady(OnReadyListener onReadyListener) {
        synchronized (ready) {
            if (!ready.get()) {
                onReadyListeners.add(onReadyListener);
            } else {
                onReadyListener.onReady(info);
            }
        }
    }

    /**
     * Returns null if getReady has not completed yet.
     */
    public static Info getAdvertisingIdInfo() {
        return info;
    }

    /**
     * Uses reflection to read the advertising id info from the GMS AdvertisingIdClient.
     *
     * @return info object
     */
    private static Info getAdvertisingIdInfo(Context context) {
        Class<?> idClass;
        Method advertisingIdInfoMethod;
        // Built before the try so that any caught failure still returns an Info; if only the
        // second reflective call fails, the id is kept and the limit flag stays false.
        Info info = new Info();

        try {
            idClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            advertisingIdInfoMethod = idClass.getMethod("getAdvertisingIdInfo", Context.class);

            // The static method is invoked with a null receiver and the application context.
            Object idInfo = advertisingIdInfoMethod.invoke(null, context.getApplicationContext());
            info.id = (String) idInfo.getClass().getMethod("getId").invoke(idInfo);
            info.isLAT = (Boolean) idInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke
                (idInfo);

        } catch (InvocationTargetException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (IllegalAccessException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (ClassNotFoundException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (NoSuchMethodException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (NullPointerException e) {
            Log.e("AdvertisingIdClient", e, "");
        }

        return info;
    }
}
