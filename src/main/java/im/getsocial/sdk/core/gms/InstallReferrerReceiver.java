/*
 * Handles the install referrer broadcast and reports the install through a TrackInstall operation.
 * When the referrer points at Facebook apps, the deferred app link data is fetched and sent as the
 * referrer instead. Otherwise reporting waits until AdvertisingIdClient signals readiness, so it
 * happens only after a getReady run has finished. With no referrer extra, only a debug line is
 * logged.
 */
package im.getsocial.sdk.core.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.util.AppLinkData;
import im.getsocial.sdk.core.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        onIntentReceived(context, intent);
    }

    /**
     * Public and static so code other than the broadcast receiver can pass an intent through the
     * same path.
     */
    public static void onIntentReceived(final Context applicationContext, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("referrer")) {
            final String referrerString = extras.getString("referrer");
            Log.d(TAG, "Referrer found: %s, is from Facebook: %s", referrerString, isFacebookReferrer(referrerString));

            // Subsystems are prepared before either tracking path starts its asynchronous work.
            SubsystemHelper.preInit(applicationContext);

            if (isFacebookReferrer(referrerString)) {
                AppLinkData.fetchDeferredAppLinkData(applicationContext, new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(String appLinkData) {
                        Log.d(TAG, "Facebook Deferred App Link Data Received %s", appLinkData);
                        trackAppInstall(appLinkData);
                    }
                });
            } else {
                // The info passed in is unused; the listener only delays tracking until the
                // advertising id lookup has finished.
                AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
                    @Override
                    public void onReady(AdvertisingIdClient.Info info) {
                        trackAppInstall(referrerString);
                    }
                });
            }
        } else {
            Log.d(TAG, "No referrer found");
        }
    }

    private static boolean isFacebookReferrer(String referrerString) {
        // A plain substring test: a referrer such as utm_source=apps.facebook.com matches, while
        // null never does.
        return referrerString != null && referrerString.contains("apps.facebook.com");
    }

    private static void trackAppInstall(final String referrerString) {
        TrackInstall operation = new TrackInstall();
        operation.referrer = referrerString;
        OperationHandler.getInstance().execute(operation);
    }

}
