/*
 * Passes GCM broadcast intents to one static observer, which starts as a
 * GetSocialGcmBroadcastObserver and can be replaced through setNotificationIntentHandler;
 * onReceive only forwards to the static onIntentReceived, which can also be called directly.
 */
package im.getsocial.sdk.core.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.getsocial.sdk.core.SubsystemHelper;

public class GcmBroadcastReceiver extends BroadcastReceiver {

  /**
   * Shared by every receiver instance and every direct caller, so a replacement applies to all
   * intents handled afterwards.
   */
  private static GcmBroadcastObserver gcmBroadcastObserver_ = new GetSocialGcmBroadcastObserver();

  /** Replaces the {@link im.getsocial.sdk.core.gcm.GcmBroadcastObserver} that handles received intents */
  protected static void setNotificationIntentHandler(final GcmBroadcastObserver gcmBroadcastObserver) {
    gcmBroadcastObserver_ = gcmBroadcastObserver;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    onIntentReceived(context, intent);
  }

  public static void onIntentReceived(Context context, Intent intent) {
    // Runs on each intent before any observer callback, using the context the broadcast arrived
    // with.
    SubsystemHelper.preInit(context);

    String action = intent.getAction();

    if ("com.google.android.c2dm.intent.REGISTRATION".equalsIgnoreCase(action)) {
      // The error extra is checked first; a registration intent with neither an error nor the
      // unregistered flag, such as one carrying registration_id, reaches no callback here.
      if (intent.hasExtra("error")) {
        gcmBroadcastObserver_.onRegistrationError(intent.getStringExtra("error"));
      }
      else if (!intent.hasExtra("registration_id") && intent.hasExtra("unregistered")) {
        gcmBroadcastObserver_.onUnregistrationSuccess();
      }
    }
    else if ("com.google.android.c2dm.intent.RECEIVE".equalsIgnoreCase(action)) {
      gcmBroadcastObserver_.onNotificationReceived(context, intent);
    }
  }
}
