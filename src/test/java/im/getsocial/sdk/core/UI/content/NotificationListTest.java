/*
 * Tests the notification screen against a StandInServer. In one test, other accounts like, comment
 * on and follow a post by the current user; the test then waits for the unread count, opens the
 * list, checks its rows and the counter reset, and taps a row to open the post. In the other test,
 * a long list is paged. PushTest also uses the static helpers postAs, freshMonitor, unreadCount
 * and texts, so a change to them affects both files.
 */
package im.getsocial.sdk.core.UI.content;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.run;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.operations.GetNotificationsCount;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    /** The user's own activity on the stand-in; returns its id. */
    public static String postAs(String guid, String target, String text) {
        JsonObject properties = new JsonObject();
        properties.addProperty("text", text);
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        body.add("properties", properties);
        // The server answers with a uri of the form "activities/<id>". Cutting the "activities/"
        // prefix leaves the bare id, which the tests use in like paths, comment targets and push
        // payloads.
        return StandInServer.running().act(guid, "activities", "CREATE", body).get("uri").getAsString().substring("activities/".length());
    }

    /** The unread count as on a fresh device: the monitor is a process-wide singleton that freshDevice keeps. */
    public static UnreadNotificationsCountMonitor freshMonitor() throws ReflectiveOperationException {
        // Reflection reaches the private static field, and the null first argument of set marks it
        // as static. Setting it to null drops the monitor that earlier tests used before
        // getInstance is called again.
        Field instance = UnreadNotificationsCountMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return UnreadNotificationsCountMonitor.getInstance();
    }

    public static int unreadCount() {
        GetNotificationsCount count = new GetNotificationsCount();
        // Asserting success here fails the test at the request itself. waitFor lambdas call this
        // helper on each poll, so every poll sends a new request.
        assertTrue(run(count));
        return count.notificationsSummary.getUnreadNotificationsCount();
    }

    /** Every text in the view tree, joined by "|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        // The ViewGroup check sits in the loop condition, so a view that is neither a TextView nor
        // a group adds nothing. The walk is depth-first: a row holding TextViews "A" then "B"
        // gives "A|B|", so startsWith below checks a row's first texts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Depth-first search that also tests the root itself. It returns the first view of the
     * requested type, or null when the tree holds none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each of the three actions comes from a different account and should give the current user
     * one notification. The list assertions expect them newest first (follow, comment, like), the
     * reverse of the order in which they were made.
     */
    @Test
    public void othersLikeCommentAndFollowAndTheScreenListsThemResetsTheCounterAndOpensATappedOne() throws Exception {
        startedHost().visible();
        UnreadNotificationsCountMonitor monitor = freshMonitor();
        StandInServer server = StandInServer.running();
        String me = currentUserGuid();
        // The post targets "g-demo", the value AnalyticsTest reads as app_id. The returned post id
        // becomes the object of the like and the target of the comment.
        String mine = postAs(me, "g-demo", "My first post");
        server.act("u-bob", "activities/" + mine + "/likes", "CREATE", null);
        postAs("u-carol", mine, "Nice one");
        server.act("u-alice", "users/" + me + "/followers", "CREATE", null);
        monitor.refresh();
        // The count arrives asynchronously, so the test polls until the monitor reports all three
        // notifications.
        waitFor("the unread count", () -> monitor.getNumber() == 3);

        NotificationsViewBuilder.construct().setTitle("Alerts").show();
        // The view can be current before its data arrives, so both the view type and an adapter
        // count of 3 are polled. getView with a null convertView then builds each row fresh for
        // texts().
        waitFor("the list", () -> GetSocial.getController().getCurrentContentView() instanceof NotificationList
                && find(GetSocial.getController().getCurrentContentView(), ListView.class).getAdapter().getCount() == 3);
        ListView list = find(GetSocial.getController().getCurrentContentView(), ListView.class);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith("Alice is following you"));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Carol commented on your activity"));
        assertTrue(texts(list.getAdapter().getView(2, null, list)).startsWith("Bob liked your activity"));
        // Showing the list is expected to reset the unread count on the server, so unreadCount is
        // polled until it reaches 0, and the local monitor must follow.
        waitFor("the counter reset", () -> unreadCount() == 0);
        assertEquals(0, monitor.getNumber());

        // Position 1 is the comment row, whose notification refers to the user's post, so the
        // details screen must show that post's text.
        list.performItemClick(null, 1, 1);
        waitFor("the details", () -> GetSocial.getController().getCurrentContentView() instanceof Activity);
        assertTrue(texts(GetSocial.getController().getCurrentContentView()).contains("My first post"));
        // The server's list is read in the same order as the screen, so index 1 is the tapped
        // comment notification. Its status sits inside the nested data.notification.data envelope
        // and is polled until it becomes "1".
        waitFor("the comment notification read", () -> "1".equals(server.act(me, "notifications", "READ", null)
                .getAsJsonArray("data").get(1).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("notification")
                .getAsJsonObject("data").get("status").getAsString()));
    }

    /**
     * 22 comments on one post give 22 notifications, and the first page holds 20. Selecting
     * position 19, the last loaded row, is expected to fetch the remaining 2, for a total of 22.
     */
    @Test
    public void olderNotificationsLoadWhenTheListIsScrolledToItsEnd() {
        startedHost().visible();
        String mine = postAs(currentUserGuid(), "g-demo", "Comment here");
        for (int i = 1; i <= 22; i++) {
            postAs("u-carol", mine, "Comment " + i);
        }
        NotificationsViewBuilder.construct().show();
        waitFor("the first page", () -> GetSocial.getController().getCurrentContentView() instanceof NotificationList
                && find(GetSocial.getController().getCurrentContentView(), ListView.class).getAdapter().getCount() == 20);
        ListView list = find(GetSocial.getController().getCurrentContentView(), ListView.class);
        list.setSelection(19);
        waitFor("the older page", () -> list.getAdapter().getCount() == 22);
    }
}
