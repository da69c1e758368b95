/*
 * Checks the activity feed: its order, paging by pulling past the end, tag-filtered groups, and
 * posting through the user-generated content listener. Helpers read the feed's
 * OverscrollingListView and count its activity items without header and footer views. Another
 * reads the server's recent feed directly, and another drives a pull-up gesture with real touch
 * events. The pull helper takes a Runnable that runs after scrolling and before the gesture. The
 * first test uses it to start a load, so that the pull arrives while loading is still going on.
 */
package im.getsocial.sdk.core.UI.content;

import static im.getsocial.sdk.core.UI.Screens.await;
import static im.getsocial.sdk.core.UI.Screens.described;
import static im.getsocial.sdk.core.UI.Screens.loadedFeed;
import static im.getsocial.sdk.core.UI.Screens.post;
import static im.getsocial.sdk.core.UI.Screens.rows;
import static im.getsocial.sdk.core.UI.Screens.scroll;
import static im.getsocial.sdk.core.UI.Screens.settle;
import static im.getsocial.sdk.core.UI.Screens.shown;
import static im.getsocial.sdk.core.UI.Screens.shownHost;
import static im.getsocial.sdk.core.UI.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Screens;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.components.Activity;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    static OverscrollingListView list(ContentView feed) {
        return shown(feed, OverscrollingListView.class).get(0);
    }

    /** The number of activities in the feed's list (its pull views and input aside). */
    static int count(ContentView feed) {
        OverscrollingListView list = list(feed);
        // Header and footer views are subtracted, so only activities are counted; a first page of
        // 15 activities plus its pull views and input counts as 15.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text of the activity at the index of the stand-in's feed, newest first. */
    static String serverText(int index) {
        // Reads the recent activities of game g-demo with no acting user; each item's text sits
        // under data, activity, data, properties, text.
        JsonArray feed = StandInServer.running().act(null, "games/g-demo/activities/recent", "READ", null).getAsJsonArray("data");
        return feed.get(index).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("activity")
                .getAsJsonObject("data").getAsJsonObject("properties").get("text").getAsString();
    }

    /** Drags the list up past its end and lets go, as a person pulls to load older activities (after running before). */
    static void pullUpAtTheEnd(OverscrollingListView list, Runnable before) {
        // Selecting the second-to-last item puts the list at its end, and settle lays it out so
        // getWidth and getHeight are set.
        list.setSelection(list.getCount() - 2);
        settle();
        before.run();
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The touch goes down 10 px above the bottom, then moves 10 times, every 10 ms and 30 px
        // higher each time, and goes up at 110 ms, 300 px above where it began, dragging the
        // content up past the end.
        float y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    static EditText input(ContentView view) {
        return (EditText) described(view, "Input Text");
    }

    @After
    public void closeTheWindow() {
        Screens.closeWindow();
    }

    @Test
    public void theFeedListsNewestFirstLoadsOlderAndShowsAGroup() {
        shownHost();
        ContentView feed = loadedFeed(ActivitiesViewBuilder.construct().setTitle("Feed"));

        // The first page holds 15 activities, newest first.
        assertEquals(15, count(feed));
        String first = text(rows(feed).get(0));
        assertTrue(first, first.contains("Bob|") && first.contains("Good morning, Demo Game|"));
        String second = text(rows(feed).get(1));
        assertTrue(second, second.contains("Alice|") && second.contains("Back online|"));

        AtomicBoolean refreshed = new AtomicBoolean();
        // The before action starts a loadMore directly, so the gesture arrives while that load
        // runs; that pull must add nothing, leaving the count at 15.
        pullUpAtTheEnd(list(feed), () -> ((Activities) feed).loadMore(true, loaded -> refreshed.set(true)));
        await("the refresh that was loading", refreshed::get);
        assertEquals("a pull while the feed loads loads nothing", 15, count(feed));
        // A second pull, with nothing loading, adds the older page: 5 more activities, 20 in all.
        pullUpAtTheEnd(list(feed), () -> { });
        await("the older page", () -> count(feed) == 20);
        // Scrolls near the end so the oldest rows are laid out; rows returns only shown rows.
        scroll(feed, list(feed).getCount() - 2);
        List<Activity> rows = rows(feed);
        String last = text(rows.get(rows.size() - 1));
        assertTrue(last, last.contains("Alice|") && last.contains("First day in Demo Game!|"));

        // A group name with null tags shows the guild feed, which has two activities, newest
        // first.
        ContentView guild = loadedFeed(ActivitiesViewBuilder.construct("guild", null));
        assertEquals(2, count(guild));
        assertTrue(text(rows(guild).get(0)).contains("Guild raid was great|"));
        assertTrue(text(rows(guild).get(1)).contains("Guild meeting tonight|"));
    }

    @Test
    public void postingGoesThroughTheModerationListener() {
        shownHost();
        ContentView feed = loadedFeed(ActivitiesViewBuilder.construct());

        // A plain post appears as the first row and becomes the newest activity on the server.
        post(feed, "hello");
        await("the post", () -> text(rows(feed).get(0)).contains("|hello|"));
        assertEquals("hello", serverText(0));

        // The listener's return value replaces the text; here it prefixes the source, so "hi"
        // becomes "ACTIVITY: hi" on screen and on the server.
        GetSocial.getInstance().setOnUserGeneratedContentListener((source, content) -> source + ": " + content);
        post(feed, "hi");
        await("the rewritten post", () -> text(rows(feed).get(0)).contains("|ACTIVITY: hi|"));
        assertEquals("ACTIVITY: hi", serverText(0));

        // A listener that returns null rejects the post: the input is cleared but nothing is sent.
        GetSocial.getInstance().setOnUserGeneratedContentListener((source, content) -> null);
        post(feed, "rejected");
        await("the rejected text to go", () -> input(feed).getText().length() == 0);
        // Text made only of spaces starts no post.
        post(feed, "   ");
        assertTrue("an empty input starts no post", input(feed).isEnabled());
        // The server's two newest activities are still the earlier posts, so neither the rejected
        // text nor the blank text was sent.
        assertEquals("ACTIVITY: hi", serverText(0));
        assertEquals("hello", serverText(1));
        assertTrue(text(rows(feed).get(0)).contains("|ACTIVITY: hi|"));
    }
}
