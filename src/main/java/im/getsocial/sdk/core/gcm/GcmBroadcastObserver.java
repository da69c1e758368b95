/*
 * Callbacks for what a GCM broadcast receiver gets: a registration token or error id,
 * unregistration, and incoming notifications with their context and intent.
 */
package im.getsocial.sdk.core.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Handles what {@link GcmBroadcastReceiver} receives from GCM.
 */
public interface GcmBroadcastObserver {

    void onRegistrationSuccess(String registrationToken);

    void onUnregistrationSuccess();

    void onRegistrationError(String errorId);

    void onNotificationReceived(Context context, Intent intent);
}
