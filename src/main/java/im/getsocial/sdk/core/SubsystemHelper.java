/*
 * Starts the SDK's core services once per process, from whichever entry point runs first. preInit
 * is synchronized and checks a static flag, so repeated or concurrent calls run the start only
 * once. The flag is set only after every step returns, so a step that throws leaves it false and
 * the next call starts again from the top.
 */
package im.getsocial.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.gcm.GetSocialGcmBroadcastObserver;
import im.getsocial.sdk.core.gcm.NotificationObject;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.util.Internet;

/**
 * The light start that every entry point runs first (the game's start, the push and install receivers,
 * the deep-link activity): session, cache, operations, configuration, analytics and the network watch.
 */
public class SubsystemHelper {

    private static boolean initialized;

    public static synchronized void preInit(Context context) {
        if (initialized) {
            return;
        }
        // Every step below gets the application context, so the singletons and the receiver do not
        // hold on to the calling activity or receiver.
        Context applicationContext = context.getApplicationContext();
        Session.getInstance(applicationContext);
        Cache.getInstance(applicationContext);
        OperationHandler.getInstance();
        GetSocial.getConfiguration().init(applicationContext);
        // The platform is assigned before Analytics init runs, so it is already in place during
        // init.
        Analytics.sdk = BuildConfig.TARGET_PLATFORM;
        Analytics.getInstance().init(applicationContext);
        Internet.init(applicationContext);
        registerNotificationTapReceiver(applicationContext);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** A tapped push notification broadcasts "im.getsocial.sdk.intent.RECEIVE": run its actions. */
    private static void registerNotificationTapReceiver(Context context) {
        IntentFilter filter = new IntentFilter("im.getsocial.sdk.intent.RECEIVE");
        // A filter with a data scheme matches only intents whose data URI uses that scheme;
        // broadcasts without data are not delivered to this receiver.
        filter.addDataScheme("getSocialNotificationId");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationObject notificationObject = intent.getParcelableExtra(GetSocialGcmBroadcastObserver.KEY_GET_SOCIAL_NOTIFICATION);
                if (notificationObject != null) {
                    GetSocialGcmBroadcastObserver.processNotificationObject(context, notificationObject);
                }
            }
        };
        // The export flag exists from API 33. Not exported keeps broadcasts from other apps out;
        // older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
