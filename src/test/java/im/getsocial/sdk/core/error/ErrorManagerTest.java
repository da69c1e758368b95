/*
 * Checks offline behaviour of the feed. With a feed loaded and the server stopped, a like and a
 * post must each show the connection-lost alert, publish a NoInternetConnection error on the Bus
 * and leave the screen unchanged. Screens helpers build and drive the views, and the window they
 * open is closed after each test.
 */
package im.getsocial.sdk.core.error;

import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static im.getsocial.sdk.core.UI.Screens.await;
import static im.getsocial.sdk.core.UI.Screens.described;
import static im.getsocial.sdk.core.UI.Screens.loadedFeed;
import static im.getsocial.sdk.core.UI.Screens.post;
import static im.getsocial.sdk.core.UI.Screens.rows;
import static im.getsocial.sdk.core.UI.Screens.shownHost;
import static im.getsocial.sdk.core.UI.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Screens;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.components.Activity;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorManagerTest {

    @After
    public void closeTheWindow() {
        Screens.closeWindow();
    }

    /**
     * getLatestAlertDialog still returns a dismissed dialog when no newer one exists. Dismissing
     * it here means the second call only passes if the failed post opened a new alert.
     */
    private static void assertConnectionLostShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(Localisation.getLanguageStrings().ConnectionLostTitle, shadowOf(alert).getTitle().toString());
        alert.dismiss();
    }

    @Test
    public void offlineALikeAndAPostShowTheConnectionAlertAndChangeNothing() {
        shownHost();
        List<Object> errors = new ArrayList<>();
        // Each ERROR event's data is cast to ErrorManager.AnalyticsBundle and its error recorded,
        // giving the number and kinds of errors the two actions raised.
        Bus.getInstance().addObserverFor(Event.Type.ERROR, new EventObserver(true) {
            @Override
            public void onReceive(Event.Type type, Object data) {
                errors.add(((ErrorManager.AnalyticsBundle) data).error);
            }
        });
        ContentView feed = loadedFeed(ActivitiesViewBuilder.construct());
        StandInServer.running().stop();
        // Waiting for the WAMP client to drop makes the like and the post below run while the SDK
        // already sees no connection.
        waitFor("the disconnection", () -> !GSWAMPClient.getInstance().isConnected());

        Activity row = rows(feed).get(0);
        described(row, "Activity Like").performClick();
        // After the tap the row text must still hold no "like", so the like is not shown as done.
        assertFalse(text(row).contains("like"));
        assertConnectionLostShown();

        post(feed, "hello");
        // The two errors come from the like and from the post. The input still holds "hello" and
        // stays enabled, so the typed text is not lost.
        await("the failed post", () -> errors.size() == 2);
        assertConnectionLostShown();
        EditText input = (EditText) described(feed, "Input Text");
        assertEquals("hello", input.getText().toString());
        assertTrue(input.isEnabled());
        assertEquals("[NoInternetConnection, NoInternetConnection]", errors.toString());
    }
}
