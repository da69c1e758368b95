package im.getsocial.sdk.core.UI.components;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.UI.Screens.await;
import static im.getsocial.sdk.core.UI.Screens.described;
import static im.getsocial.sdk.core.UI.Screens.loadedFeed;
import static im.getsocial.sdk.core.UI.Screens.row;
import static im.getsocial.sdk.core.UI.Screens.rows;
import static im.getsocial.sdk.core.UI.Screens.scroll;
import static im.getsocial.sdk.core.UI.Screens.settle;
import static im.getsocial.sdk.core.UI.Screens.shownHost;
import static im.getsocial.sdk.core.UI.Screens.text;
import static im.getsocial.sdk.core.UI.Screens.title;
import static im.getsocial.sdk.core.UI.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Screens;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @After
    public void closeTheWindow() {
        Screens.closeWindow();
    }

    /** The likers of an activity or comment on the stand-in. */
    static String likers(String id) {
        // The read runs with no acting user, and data is turned into text with toString, so an
        // empty list reads "[]" and a liker appears as its guid inside the string.
        return StandInServer.running().act(null, "activities/" + id + "/likes", "READ", null).get("data").toString();
    }

    static void like(Activity row) {
        described(row, "Activity Like").performClick();
        // settle runs the looper so the row's count and selected state are redrawn before the next
        // check.
        settle();
    }

    @Test
    public void likingAndUnlikingShowOnScreenAndOnTheServer() {
        shownHost();
        String me = currentUserGuid();
        ContentView feed = loadedFeed(ActivitiesViewBuilder.construct());
        Activity row = rows(feed).get(0);
        // Before any like, the row's texts contain no "like" at all.
        assertFalse(text(row).contains("like"));

        like(row);
        // The row shows "1 like" and a selected button right after the tap; the server's copy is
        // checked separately by awaiting it.
        assertTrue(text(row).contains("|1 like|"));
        assertTrue(described(row, "Activity Like").isSelected());
        // The first feed row is expected to be the server's activity a20.
        await("the like on the stand-in", () -> likers("a20").contains(me));

        like(row);
        assertFalse(text(row).contains("like"));
        assertFalse(described(row, "Activity Like").isSelected());
        // Unliking leaves the server's likers list empty, "[]".
        await("the unlike on the stand-in", () -> likers("a20").equals("[]"));

        like(row);
        await("the like again", () -> likers("a20").contains(me));
        // Tapping Likes opens a CoreEntityList titled with the count, and its only shown text is
        // the current user's display name.
        described(row, "Likes").performClick();
        assertTrue(top() instanceof CoreEntityList);
        assertEquals("1 like", title());
        String name = GetSocial.getInstance().getCurrentUser().getDisplayName();
        await("the likers", () -> text(top()).equals(name + "|"));
    }

    @Test
    public void aCommentCanBeLiked() {
        shownHost();
        String me = currentUserGuid();
        ContentView feed = loadedFeed(ActivitiesViewBuilder.construct());
        // Selects position 4, header views counted, so the target post is laid out; row searches
        // only rows that are shown.
        scroll(feed, 4);
        row(feed, "Weekend tournament anyone?").performClick();
        await("the comments", () -> text(top()).contains("|Count me in|"));

        // The comment is searched in the details view now on top; on the server its likes are kept
        // under c10.
        Activity comment = row(top(), "Count me in");
        like(comment);
        assertTrue(text(comment).contains("|1 like|"));
        await("the like on the stand-in", () -> likers("c10").contains(me));
    }
}
