/*
 * Checks the analytics events the SDK sends, which StandInServer records under
 * StandInServer.EVENTS. The events covered are a game event with its custom and persistent
 * properties, session events for a content view and for the app, an SDK error, and an event the
 * app has disabled. sent scans the recorded events and waitForEvent polls it, so each test only
 * triggers an action and waits for its record.
 */
package im.getsocial.sdk.core.analytics;

import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The event the stand-in got, with this source if one is given. */
    private static JsonObject sent(String event, String source) {
        // Returns the first recorded event with the given name whose properties.source equals
        // source. A null source matches any source, and null is returned while nothing matches
        // yet.
        for (JsonObject record : StandInServer.running().recorded(StandInServer.EVENTS)) {
            if (record.get("event").getAsString().equals(event) && (source == null
                    || source.equals(record.getAsJsonObject("properties").get("source").getAsString()))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Polls until a matching event is recorded, then reads it once more to return the record
     * itself.
     */
    private static JsonObject waitForEvent(final String event, final String source) {
        waitFor("the event " + event, () -> sent(event, source) != null);
        return sent(event, source);
    }

    @Test
    public void tracksTheGamesEventsWithTheAppDeviceAndSdk() {
        startedHost();
        Map<String, Object> properties = new HashMap<>();
        properties.put("level", 3);
        // The level property goes out as given, and the SDK is expected to add gramble_sdk and a
        // persistent_properties block with app, OS and device model.
        Analytics.getInstance().track("level_up", properties);

        JsonObject levelUp = waitForEvent("level_up", null);
        assertEquals(3, levelUp.getAsJsonObject("properties").get("level").getAsInt());
        assertEquals("unity", levelUp.getAsJsonObject("properties").get("gramble_sdk").getAsString());
        JsonObject persistent = levelUp.getAsJsonObject("persistent_properties");
        assertEquals("g-demo", persistent.get("app_id").getAsString());
        assertEquals("Demo Game", persistent.get("app_name").getAsString());
        assertEquals("Android", persistent.get("os").getAsString());
        assertTrue(persistent.has("model"));
    }

    /**
     * A content session tagged with source "activities" is expected when the feed view closes, and
     * an app session when the host pauses; each carries a duration. Resuming the host lets the
     * rest of the test run in the foreground.
     */
    @Test
    public void sendsSessionsAndErrorsButNotTheAppsDisabledEvents() {
        ActivityController<Activity> host = startedHost();

        ActivitiesViewBuilder.construct().setTitle("Feed").show();
        waitFor("the feed", () -> GetSocial.getController().getCurrentContentView() != null);
        GetSocial.getController().closeView(false);
        assertTrue(waitForEvent("content_session", "activities").getAsJsonObject("properties").has("duration"));

        host.pause();
        assertTrue(waitForEvent("app_session", null).getAsJsonObject("properties").has("duration"));
        host.resume();

        ErrorManager.error(host.get(), ErrorManager.Error.NoInternetConnection);
        assertEquals("NoInternetConnection", waitForEvent("sdk_error", null).getAsJsonObject("properties").get("error_key").getAsString());

        // The disabled event is tracked first and only the later one is waited for. If events go
        // out in order, the earlier one would already be recorded once "after_disabled" arrives,
        // so its absence shows it was dropped.
        Analytics.getInstance().track("disabled_event", new HashMap<String, Object>());
        Analytics.getInstance().track("after_disabled", new HashMap<String, Object>());
        waitForEvent("after_disabled", null);
        assertFalse(sent("disabled_event", null) != null);
    }
}
