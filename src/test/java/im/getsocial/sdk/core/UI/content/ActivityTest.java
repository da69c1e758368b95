/*
 * Checks the activity details screen: opening a post from the feed, its comment list, loading
 * older comments, and posting a comment. The new comment must then show in the details, in the
 * feed row's count and on the server. items reads every entry from the CommentList adapter rather
 * than only the shown views, so entries scrolled off screen count as well. commentCount reads the
 * Comment Count view of the activity row.
 */
package im.getsocial.sdk.core.UI.content;

import static im.getsocial.sdk.core.UI.Screens.await;
import static im.getsocial.sdk.core.UI.Screens.described;
import static im.getsocial.sdk.core.UI.Screens.loadedFeed;
import static im.getsocial.sdk.core.UI.Screens.post;
import static im.getsocial.sdk.core.UI.Screens.row;
import static im.getsocial.sdk.core.UI.Screens.rows;
import static im.getsocial.sdk.core.UI.Screens.scroll;
import static im.getsocial.sdk.core.UI.Screens.settle;
import static im.getsocial.sdk.core.UI.Screens.shown;
import static im.getsocial.sdk.core.UI.Screens.shownHost;
import static im.getsocial.sdk.core.UI.Screens.text;
import static im.getsocial.sdk.core.UI.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Screens;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.CommentList;
import im.getsocial.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @After
    public void closeTheWindow() {
        Screens.closeWindow();
    }

    /** The texts of the details list: the activity, then its comments, oldest first. */
    static String items(ContentView details) {
        // Reads the adapter's items, so entries that are not laid out are included; each is cast
        // to the resources Activity entity and its text is joined with "|".
        ListView list = shown(details, CommentList.class).get(0);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.append(((im.getsocial.sdk.core.resources.entities.Activity) list.getAdapter().getItem(i)).getText()).append('|');
        }
        return items.toString();
    }

    static String commentCount(ContentView details) {
        return ((TextView) described(rows(details).get(0), "Comment Count")).getText().toString();
    }

    @Test
    public void detailsShowCommentsLoadOlderAndTakeANewComment() {
        shownHost();
        ContentView feed = loadedFeed(ActivitiesViewBuilder.construct());
        // Scrolls so the target post is laid out, because row searches only shown rows.
        scroll(feed, 8);
        row(feed, "Tips for the boss fight?").performClick();

        ContentView details = top();
        assertTrue(details instanceof Activity);
        // Splitting on "|" drops the trailing empty part, so 6 means the post plus five comments.
        await("the comments", () -> items(details).split("\\|").length == 6);
        assertEquals("Tips for the boss fight?|Use the ice sword|Thanks both!|Wait for the second phase|It took me 10 tries|Good luck|",
                items(details));
        // Comment Count shows the full total, 7, while only five comments are loaded.
        assertEquals("7", commentCount(details));

        // The first AssetButton on the activity row loads the older comments, which are inserted
        // after the activity and before the five already shown.
        shown(rows(details).get(0), AssetButton.class).get(0).performClick();
        await("the older comments", () -> items(details).startsWith("Tips for the boss fight?|Dodge left|Bring potions|Use the ice sword|"));

        post(details, "gg");
        // The new comment is appended at the end, which keeps the oldest-first order, and the list
        // scrolls to it.
        await("the new comment", () -> items(details).endsWith("|Good luck|gg|"));
        assertTrue("scrolled to the new comment", text(rows(details).get(rows(details).size() - 1)).contains("|gg|"));
        // Back returns to the feed, whose row for the post should now show 8 comments.
        GetSocial.getInstance().handleBackButtonPressed();
        settle();
        assertTrue(text(row(feed, "Tips for the boss fight?")).contains("|8|comments|"));
        JsonObject comments = new JsonObject();
        comments.addProperty("target", "a13");
        // The server is asked for the comments whose target is a13, the post; 8 means the seven it
        // had plus gg.
        assertEquals(8, StandInServer.running().act(null, "activities", "READ", comments).getAsJsonArray("data").size());
    }
}
