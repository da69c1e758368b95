/*
 * Keeps a static connected flag updated from CONNECTIVITY_ACTION broadcasts and calls registered
 * listeners only when that flag flips. init must run with a Context before any change can be seen,
 * and until then isConnected reports true. isConnected asks the ConnectivityManager on each call;
 * the flag is used only to detect changes between broadcasts.
 */
package im.getsocial.sdk.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the device's network connection and tells its listeners when it comes and goes.
 */
public class Internet {

    public interface OnInternetIsConnectedChangedListener {
        void onInternetIsConnectedChanged(boolean internetConnected);
    }

    private static final List<OnInternetIsConnectedChangedListener> listeners = new ArrayList<>();
    private static Context applicationContext;
    /**
     * The last state seen, compared on each broadcast so that repeated broadcasts with the same
     * state notify no one.
     */
    private static boolean connected = true;

    /**
     * Starts watching the connection; called once when the SDK starts.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void init(Context context) {
        // Later calls return here, so at most one receiver is registered.
        if (applicationContext != null) {
            return;
        }
        // Only the application context is kept, so the static field does not hold an activity.
        applicationContext = context.getApplicationContext();
        connected = readIsConnected();
        applicationContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean nowConnected = readIsConnected();
                if (nowConnected != connected) {
                    connected = nowConnected;
                    List<OnInternetIsConnectedChangedListener> targets;
                    synchronized (listeners) {
                        // Listeners are copied under the lock and called outside it, so a listener
                        // that registers another during the callback does not disturb the loop.
                        targets = new ArrayList<>(listeners);
                    }
                    for (OnInternetIsConnectedChangedListener listener : targets) {
                        listener.onInternetIsConnectedChanged(nowConnected);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isConnected() {
        // Before init there is no context to query, so the answer is true.
        return applicationContext == null || readIsConnected();
    }

    public static void addOnIsConnectedChangedListener(OnInternetIsConnectedChangedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean readIsConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
