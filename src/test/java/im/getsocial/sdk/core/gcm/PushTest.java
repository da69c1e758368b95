/*
 * Tests push handling: registration of the GCM token with the server and the Session, no
 * registration for an app that disables push, and GcmBroadcastReceiver's handling of incoming
 * pushes. push() builds each push as an Intent whose "payload" extra is JSON. The receiver is
 * expected to post a system notification unless the game has focus, and to set the monitor's
 * unread count from the payload. Helpers from NotificationListTest create posts and comments,
 * reset the monitor and read the server's unread count.
 */
package im.getsocial.sdk.core.gcm;

import static im.getsocial.sdk.core.SdkTestSupport.APP;
import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static im.getsocial.sdk.core.UI.content.NotificationListTest.freshMonitor;
import static im.getsocial.sdk.core.UI.content.NotificationListTest.postAs;
import static im.getsocial.sdk.core.UI.content.NotificationListTest.texts;
import static im.getsocial.sdk.core.UI.content.NotificationListTest.unreadCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.content.Activity;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static List<String> registrations() {
        return com.google.android.gms.gcm.GoogleCloudMessaging.registrations();
    }

    /** Gives background work that should not happen a second to show up. */
    private static void settle() throws InterruptedException {
        // Idling the main looper after each sleep runs tasks posted to the main thread under
        // Robolectric, so work routed through the UI thread also gets its chance to happen.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A GCM push as the GetSocial server sends it: "open activity" on the user's activity. */
    private static Intent push(String notificationId, String userGuid, String activityId, int unread) {
        JsonObject alert = new JsonObject();
        alert.addProperty("alert", "Bob commented on your activity");
        JsonObject counter = new JsonObject();
        // upn is a JSON object keyed by GetSocialBuildConfig.API_VERSION, sent as a string; with
        // unread 4 it reads {"<API_VERSION>":4}. That number is the count the monitor is expected
        // to take.
        counter.addProperty(GetSocialBuildConfig.API_VERSION, unread);
        JsonObject payload = new JsonObject();
        payload.addProperty("g_nid", notificationId);
        payload.add("aps", alert);
        payload.addProperty("uid", userGuid);
        // "a" is a JSON array encoded as a string: "2" followed by the activity id, for example
        // ["2","a19"].
        payload.addProperty("a", "[\"2\",\"" + activityId + "\"]");
        // ts is in whole seconds since the epoch; the last test removes it to show that a push
        // without it leaves the count alone.
        payload.addProperty("ts", System.currentTimeMillis() / 1000);
        payload.addProperty("upn", counter.toString());
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload.toString());
    }

    /**
     * The token is expected to be a fixed prefix plus the package name, and it must reach both the
     * Session and the server's push registration for the user. A second start, asserted to return
     * null, registers with GCM again. After a settle, the server still holds a single PUSH_TOKENS
     * record.
     */
    @Test
    public void theStartRegistersTheTokenWithTheServerAndTheSessionAndASecondStartSendsNothing() throws Exception {
        startedHost();
        StandInServer server = StandInServer.running();
        String token = "gcm-token-987654321098-" + RuntimeEnvironment.getApplication().getPackageName();
        waitFor("the token in the session", () -> token.equals(Session.getInstance().getPushNotificationsToken()));
        assertEquals(token, server.pushRegistrationOf(currentUserGuid())[0]);
        int registered = registrations().size();

        assertNull(start(hostActivity().get(), APP));
        waitFor("the second registration", () -> registrations().size() > registered);
        settle();
        assertEquals(1, server.recorded(StandInServer.PUSH_TOKENS).size());
    }

    @Test
    public void anAppWithPushDisabledRegistersNothing() throws Exception {
        StandInServer server = freshServer();
        freshDevice();
        // This test calls freshServer and freshDevice instead of startedHost so it can start
        // "quiet-app" itself. The GCM registration count is taken before the start, so only new
        // registrations would change it.
        int registered = registrations().size();
        assertNull(start(hostActivity().get(), "quiet-app"));
        settle();
        assertEquals(registered, registrations().size());
        assertNull(Session.getInstance().getPushNotificationsToken());
        assertTrue(server.recorded(StandInServer.PUSH_TOKENS).isEmpty());
    }

    @Test
    public void aPushPostsOneNotificationWhoseTapOpensTheActivityAndMarksItRead() throws Exception {
        startedHost().visible();
        UnreadNotificationsCountMonitor monitor = freshMonitor();
        String me = currentUserGuid();
        String mine = postAs(me, "g-demo", "Ready for the raid");
        postAs("u-bob", mine, "Count me in");
        // The comment from "u-bob" gives the user one notification. Its id is the uri of the first
        // entry with "notifications/" cut off, the same id a real push would carry as g_nid.
        String nid = StandInServer.running().act(me, "notifications", "READ", null).getAsJsonArray("data").get(0)
                .getAsJsonObject().get("uri").getAsString().substring("notifications/".length());
        Context app = RuntimeEnvironment.getApplication();
        Intent push = push(nid, me, mine, 1);

        // The same push is delivered twice with one g_nid, yet only one system notification may
        // result.
        new GcmBroadcastReceiver().onReceive(app, push);
        new GcmBroadcastReceiver().onReceive(app, push);

        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, manager.size());
        Notification posted = manager.getAllNotifications().get(0);
        // The title is the app's label and the text is the aps alert. Monitor and server then both
        // show 1, so the count taken from upn agrees with the server.
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob commented on your activity", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, monitor.getNumber());
        assertEquals(1, unreadCount());

        // Sending the content intent acts as the tap. It must open the details of the post named
        // in "a" and lead to the notification being marked read, which a server count of 0
        // confirms.
        posted.contentIntent.send();
        waitFor("the activity's details", () -> GetSocial.getController().getCurrentContentView() instanceof Activity);
        assertTrue(texts(GetSocial.getController().getCurrentContentView()).contains("Ready for the raid"));
        waitFor("the notification read on the server", () -> unreadCount() == 0);
    }

    @Test
    public void aPushWhileTheGameHasFocusOnlySetsTheCount() throws Exception {
        // With the window focused, no system notification is posted, yet the count from upn still
        // reaches the monitor. System.nanoTime makes each g_nid new, so neither push repeats an
        // earlier id.
        startedHost().visible().windowFocusChanged(true);
        UnreadNotificationsCountMonitor monitor = freshMonitor();
        Context app = RuntimeEnvironment.getApplication();
        new GcmBroadcastReceiver().onReceive(app, push("n-focus-" + System.nanoTime(), currentUserGuid(), "a19", 4));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(4, monitor.getNumber());

        Intent untimed = push("n-focus-" + System.nanoTime(), currentUserGuid(), "a19", 5);
        // The payload is parsed, stripped of ts and written back under the same extra key,
        // replacing the first value.
        JsonObject payload = JsonParser.parseString(untimed.getStringExtra("payload")).getAsJsonObject();
        payload.remove("ts");
        new GcmBroadcastReceiver().onReceive(app, untimed.putExtra("payload", payload.toString()));
        assertEquals("a count without its time changes nothing", 4, monitor.getNumber());
    }
}
