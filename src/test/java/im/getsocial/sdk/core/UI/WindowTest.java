/*
 * Drives the SDK window's Controller and the Unity layer's dialog through Screens. It checks which
 * ContentView is on top, which title is shown and in what order the open and close callbacks fire.
 * Each test starts from shownHost. The After method closes the window while the looper still runs,
 * so the next test's start finds no layers left over. The first test walks the view stack through
 * open, next, back, close with saving, restore and replace. The second test installs an action
 * hook that answers with the allowed field, so one hook both blocks and permits screens; it also
 * shows views from serialized builders.
 */
package im.getsocial.sdk.core.UI;

import static im.getsocial.sdk.core.UI.Screens.await;
import static im.getsocial.sdk.core.UI.Screens.open;
import static im.getsocial.sdk.core.UI.Screens.rows;
import static im.getsocial.sdk.core.UI.Screens.shownHost;
import static im.getsocial.sdk.core.UI.Screens.text;
import static im.getsocial.sdk.core.UI.Screens.title;
import static im.getsocial.sdk.core.UI.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    /**
     * Log of open and close callbacks; each entry ends in a space, so the whole history can be
     * compared as one string.
     */
    private final StringBuilder states = new StringBuilder();
    /**
     * The answer the action hook gives to every action it is asked about; it starts false, so the
     * first screen shown is stopped.
     */
    private boolean allowed;

    @After
    public void closeTheWindow() {
        Screens.closeWindow();
    }

    @Test
    public void theWindowShowsStacksReplacesGoesBackClosesAndRestores() {
        shownHost();
        GetSocial.getInstance().addOnWindowStateChangeListener(new GetSocial.OnWindowStateChangeListener() {
            @Override
            public void onOpen() {
                states.append("open ");
            }

            @Override
            public void onClose() {
                states.append("close ");
            }
        });
        // Before any window opens, the back press is not consumed and restoreView has nothing
        // saved, so no view ends up on top.
        assertFalse("no window to go back in", GetSocial.getInstance().handleBackButtonPressed());
        GetSocial.getInstance().restoreView();
        assertNull("nothing saved to restore", top());

        ContentView feed = open(ActivitiesViewBuilder.construct().setTitle("Feed"));
        assertTrue(feed instanceof Activities);
        assertEquals("Feed", title());
        // Opening the first view fires onOpen exactly once.
        assertEquals("open ", states.toString());

        ContentView second = new ContentView(feed.getContext()) {
        };
        second.setTitle("Second");
        // next pushes the second view onto the feed, and the title follows the top view; renaming
        // the feed underneath does not change the shown title.
        feed.next(second);
        assertEquals("Second", title());
        feed.setTitle("Feed 2");
        assertEquals("the title is the top view's", "Second", title());

        // the Unity layer's back key
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back pops the second view and reveals the feed under its new title; a second back, with
        // only one view left, closes the window and fires onClose.
        assertSame(feed, top());
        assertEquals("Feed 2", title());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertNull(top());
        assertEquals("open close ", states.toString());

        feed = open(ActivitiesViewBuilder.construct().setTitle("Feed"));
        feed.next(second);
        // closeView(true) closes the window but keeps its stack, so restoreView brings back the
        // top view, second, rather than the feed.
        GetSocial.getController().closeView(true);
        assertNull(top());
        assertEquals("open close open close ", states.toString());
        GetSocial.getInstance().restoreView();
        assertSame(second, top());
        assertEquals("Second", title());
        ContentView third = new ContentView(feed.getContext()) {
        };
        third.setTitle("Third");
        // replaceContent swaps the top entry, second, for third instead of pushing, so third sits
        // directly above the feed.
        GetSocial.getController().replaceContent(third);
        assertEquals("Third", title());
        assertTrue(GetSocial.getInstance().handleBackButtonPressed());
        assertSame(feed, top());
        // restoreView fired onOpen again; a single back from third lands on the feed, and
        // handleBackButtonPressed returns true because a window was open.
        assertEquals("open close open close open ", states.toString());
    }

    @Test
    public void theHookCanStopScreensAndTheUnityBridgeReopensASerializedView() {
        shownHost();
        StringBuilder asked = new StringBuilder();
        // The hook logs each action name and answers at once with the value of allowed at the
        // moment it is asked.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            asked.append(action).append(' ');
            finalizer.finalize(allowed);
        });
        ActivitiesViewBuilder.construct().show();
        await("the hook", () -> asked.length() > 0);
        // With allowed false the hook stops the feed, so once the hook has been asked there is
        // still no view on top.
        assertNull("the hook said no", top());
        allowed = true;

        // A builder for the guild group with tags guild and raid is serialized, then shown through
        // deserializeAndShow, the path the Unity bridge takes; the seed holds two guild
        // activities.
        String json = ActivitiesViewBuilder.construct("guild", new String[]{"guild", "raid"}).setTitle("Guild").serialize();
        ViewBuilder.deserializeAndShow(json, null);
        await("the guild feed", () -> top() != null && rows(top()).size() == 2);
        assertEquals("Guild", title());
        assertTrue(text(top()).contains("Guild raid was great|"));
        // posts carry the tags: this one joins the guild feed
        Screens.post(top(), "Raid at 8");
        // The new post appears as the first row of the guild feed.
        await("the tagged post", () -> text(rows(top()).get(0)).contains("|Raid at 8|"));

        // tapping an activity opens its details only when the hook says yes
        allowed = false;
        ContentView guild = top();
        // With allowed false again, tapping a row asks for OPEN_ACTIVITY_DETAILS and the guild
        // feed stays on top; the log holds the stopped feed, the serialized feed, the post and
        // this tap, in that order.
        rows(guild).get(0).performClick();
        assertSame(guild, top());
        assertEquals("OPEN_ACTIVITIES OPEN_ACTIVITIES POST_ACTIVITY OPEN_ACTIVITY_DETAILS ", asked.toString());

        try {
            // A serialized builder naming chat cannot be resolved; the expected RuntimeException
            // wraps a ClassNotFoundException.
            ViewBuilder.deserializeAndShow("{\"viewBuilder\":\"chat\"}", null);
            fail("the chat module is not here");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
