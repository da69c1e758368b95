package im.getsocial.sdk.core.gcm;

import android.content.Context;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.PushNotificationsSummary;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.util.Log;

/**
 * Handles registration for GCM-based push notifications. Device registration tokens will be sent
 * to GetSocial, which will use them to send push-messages.
 */
public class GcmRegistrar {

  private static final String TAG = GcmRegistrar.class.getSimpleName();

  /**
   * Runs registration for the push notifications on a separate thread.
   *
   * @param context the context for the GCM registration needs
   */
  public static void registerAsync(final Context context) {
    Log.i(TAG, "Async registration started.");
    // GCM registration blocks, so it runs on a new thread. registerAsync returns at once, and
    // results surface only through the log and the observer.
    new Thread() {
      @Override
      public final void run() {
        execute(context);
      }
    }.start();
  }

  /**
   * Handles actual (synchronous) calling of android GCM internals for registration. It'll
   * register if push notifications are enabled and pass the resulting token to the observer.
   *
   * @param context the context for the GCM registration needs
   */
  private static void execute(Context context) {
    Session.Entity entity;
    // Without the app entity in the session there is no sender id, so registration ends silently.
    if ((entity = Session.getInstance().get(Session.Entity.Type.APP)) == null) {
      return;
    }
    AuthGame game = (AuthGame) entity.getResource();
    final PushNotificationsSummary summary = game.getPushNotificationsSummary();

    if (summary.getEnabled()) {
      Log.i(TAG, "Got sender Property.");
      final String senderId = summary.getSenderId();

      // register returns an empty string when the GCM library is absent or fails, so an empty
      // token is treated like null below.
      final String token = GoogleCloudMessaging.register(context, senderId);
      // A fresh default observer is used here, not the one set on GcmBroadcastReceiver.
      final GetSocialGcmBroadcastObserver broadcastObserver = new GetSocialGcmBroadcastObserver();

      if (token == null || token.isEmpty()) {
        broadcastObserver.onRegistrationError("Gcm registration token was null");
      }
      else {
        broadcastObserver.onRegistrationSuccess(token);
      }
    }
    else {
      Log.i(TAG, "Push notifications are disabled.");
    }
  }
}
