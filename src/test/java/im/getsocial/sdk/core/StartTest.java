package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheAppAndANewUserThatASecondStartKeeps() {
        StandInServer server = freshServer();
        freshDevice();

        // start returns null only when onSuccess ran, and returns the exception when onFailure
        // ran, so a failed start shows up here as the non-null value.
        assertNull(start(hostActivity().get(), "demo-app"));

        // The APP entity's resource is cast to AuthGame; its display name comes from the server's
        // seeded app for demo-app.
        AuthGame app = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();
        assertEquals("Demo Game", app.getDisplayName());
        String guid = currentUserGuid();
        // The guid in Session must belong to a user the server created during this start, and
        // GetSocial's current user must carry the same guid.
        assertNotNull("the stand-in knows the new user", server.user(guid));
        assertEquals(guid, GetSocial.getInstance().getCurrentUser().getGuid());
        assertTrue(GetSocial.getInstance().isInitialized());
        assertTrue(GSWAMPClient.getInstance().isConnected());

        ActivityController<Activity> secondHost = hostActivity();
        // The device is not reset between the two starts, so the session's user must come through
        // the second start unchanged.
        assertNull(start(secondHost.get(), "demo-app"));
        assertEquals(guid, currentUserGuid());
        secondHost.start().resume().pause();
        // waitFor idles the main looper between checks, and the count must equal exactly 1 at a
        // check within 20 seconds; if two app_session events are recorded before a check sees one,
        // the wait times out.
        waitFor("one app session for the second host's resume and pause", () -> server.recorded(StandInServer.EVENTS).stream()
                .filter(event -> "app_session".equals(event.get("event").getAsString())).count() == 1);
    }

    @Test
    public void anUnknownAppFailsThroughTheCallback() {
        freshServer();
        freshDevice();

        // With an unknown app id, start returns the exception passed to onFailure; after that the
        // SDK must not count as initialized, and no user may be in session.
        assertNotNull(start(hostActivity().get(), "no-such-app"));
        assertFalse(GetSocial.getInstance().isInitialized());
        assertFalse(Session.getInstance().isUserInSession());
    }
}
