package im.getsocial.sdk.core.gcm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ToggleRead;
import im.getsocial.sdk.core.operations.UserPushNotificationsCreate;
import im.getsocial.sdk.core.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handles getsocial registration/unregistration intents Broadcasted by {@link GcmBroadcastReceiver}
 * and Notification payloads.
 */
public class GetSocialGcmBroadcastObserver implements GcmBroadcastObserver {

  //region Constants

  private static final String TAG = GetSocialGcmBroadcastObserver.class.getSimpleName();

  /**
   * GUIDs of every notification handled in this process, so the same notification is never shown
   * twice. It only grows for the life of the process and is guarded by its own lock.
   */
  private static final Set<String> receivedNotifications = new HashSet<String>();

  public static final String KEY_GET_SOCIAL_NOTIFICATION = "key_get_social_notification";
  //endregion

  @Override
  public void onRegistrationSuccess(final String registrationToken) {
    Log.i(TAG, "Got registration Property.");
    // The token is sent only when it differs from the stored one. It is stored only after the
    // server call succeeds, so a failed upload is retried on the next registration.
    if ((Session.getInstance().getPushNotificationsToken() == null)
            || (!Session.getInstance().getPushNotificationsToken().equals(registrationToken))) {
      final UserPushNotificationsCreate userPushNotificationsCreate = new UserPushNotificationsCreate();
      userPushNotificationsCreate.token = registrationToken;
      userPushNotificationsCreate.setObserver(new QueueableOperationObserver(false) {
        @Override
        protected void onQueue(OperationBase operationBase) {

        }

        @Override
        protected void onSuccess(OperationBase operationBase) {
          Session.getInstance().setPushNotificationsToken(registrationToken);
        }

        @Override
        protected void onFailure(OperationBase operationBase) {

        }
      });
      // With no operation handler available, the token is neither sent nor stored.
      OperationHandler operationHandler = OperationHandler.getInstance();
      if (operationHandler != null) {
        operationHandler.execute(userPushNotificationsCreate);
      }
    }
  }

  @Override
  public void onUnregistrationSuccess() {
    Log.i(TAG, "Unregistration completed.");
  }

  @Override
  public void onRegistrationError(String errorId) {
    Log.e(TAG, "Error when registering for GCM: " + errorId);
  }

  /**
   * Handles a received notification: updates the unread notifications count and, when the app
   * is not in focus, displays it in the notification area. Each notification is handled only once.
   *
   * @param context Context
   * @param intent  the intent fired from broadcast receiver
   */
  @Override
  public void onNotificationReceived(Context context, Intent intent) {
    SubsystemHelper.preInit(context);
    // If the controller, its activity or anything else on the way is null, the
    // NullPointerException is swallowed. Focus then stays false and the notification is shown.
    boolean activityInFocus = false;
    NotificationObject notificationObject = null;
    try {
      ContentView contentView = GetSocial.getController().getCurrentContentView();
      boolean isContentViewFocused = false;
      if (contentView != null) {
        isContentViewFocused = contentView.hasWindowFocus();
      }
      activityInFocus = GetSocial.getController().getActivity().hasWindowFocus() || isContentViewFocused;
    }
    catch (NullPointerException npe) {
      // ignored
    }

    // A "payload" extra takes priority. If it is present but invalid, the notification is dropped
    // without trying the plain extras.
    if (intent.hasExtra("payload")) {
      notificationObject = new NotificationObject(intent.getStringExtra("payload"));
      if (!notificationObject.isValid()) {
        Log.i(TAG, "No valid payload found, notification ignored.");
        return;
      }
    }
    if (notificationObject == null) {
      notificationObject = new NotificationObject(intent);
      if (!notificationObject.isValid()) {
        Log.i(TAG, "No valid extras found, notification ignored.");
        return;
      }
    }

    // Check and add happen under one lock, so two concurrent deliveries of the same GUID are
    // handled only once.
    synchronized (receivedNotifications) {
      if (receivedNotifications.contains(notificationObject.getGuid())) {
        // this notification has already been shown, so just leave
        return;
      }
      receivedNotifications.add(notificationObject.getGuid());

      // The unread count is updated even while the app has focus; only displaying depends on
      // focus. The long counter is narrowed to int here.
      UnreadNotificationsCountMonitor.getInstance().setNumber((int) notificationObject.getCounter(), notificationObject.getTimestamp());

      if (!activityInFocus) {
        // Set up broadcast intent
        final Intent broadcastIntent = new Intent("im.getsocial.sdk.intent.RECEIVE");
        // The GUID in the data URI makes each intent distinct for PendingIntent matching. This way
        // FLAG_UPDATE_CURRENT never overwrites the extras of another notification's intent.
        broadcastIntent.setData(Uri.parse("getSocialNotificationId://" + notificationObject.getGuid()));
        broadcastIntent.putExtra(KEY_GET_SOCIAL_NOTIFICATION, notificationObject);
        // use current time as request code to have a unique intent
        final int requestCode = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        // requestCode also becomes the notification id. For example, 4294967296 ms % 2147483647 =
        // 2. Two notifications in the same millisecond share an id, and the later one replaces the
        // earlier.
        PendingIntent contentIntent = PendingIntent.getBroadcast(
                context, requestCode, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // getIdentifier returns 0 when the name is not found. The app icon is used when no icon is
        // configured or the lookup fails.
        int resId = 0;
        if (GetSocial.getConfiguration().getNotificationIconIdentifier() != null) {
          resId = context.getResources().getIdentifier(GetSocial.getConfiguration()
                          .getNotificationIconIdentifier(), "drawable",
                  context.getApplicationInfo().packageName);
        }

        showNotificationSDK11OrHigher(context, contentIntent, requestCode,
                resId == 0 ? context.getApplicationInfo().icon : resId,
                context.getPackageManager().getApplicationLabel(context.getApplicationInfo()), notificationObject.getMessage());
        // The received event is tracked only when a notification is actually shown.
        trackNotificationAnalyticsEvent(context, "push_notification_received", notificationObject);
      }
    }
  }

  @SuppressLint("NewApi")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void showNotificationSDK11OrHigher(
          final Context context, final PendingIntent intent, final int requestCode,
          final int notificationIcon, final CharSequence contentTitle, final CharSequence contentText) {
    Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(notificationIcon)
            .setTicker(contentText)
            .setWhen(System.currentTimeMillis())
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(intent);
    Notification notification;

    // getNotification is used below API 16, where build() does not exist.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      notification = builder.getNotification();
    }
    else {
      notification = builder.build();
    }
    // The notification is removed from the notification area once tapped.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(requestCode, notification);
  }

  private static void trackNotificationAnalyticsEvent(Context context, String eventName, NotificationObject notificationObject) {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("notification_id", notificationObject.getGuid());
    Analytics.getInstance().init(context.getApplicationContext()).track(eventName, props);
  }

  /**
   * Method to handle the events: 1) perform all actions attached to notification 2) mark the
   * notification as read via the API 3) track the analytics event
   *
   * @param context the context used for analytics
   * @param notificationObject the clicked notification
   */
  public static void processNotificationObject(Context context, final NotificationObject notificationObject) {

    // 1) perform all actions attached to notification
    notificationObject.performActions();

    // 2) mark the notification as read
    final ToggleRead toggleRead = new ToggleRead();
    toggleRead.id = notificationObject.getGuid();
    toggleRead.status = "1";
    OperationHandler.getInstance().execute(toggleRead);

    // 3) track the analytics event
    trackNotificationAnalyticsEvent(context, "push_notification_clicked", notificationObject);
  }
}
