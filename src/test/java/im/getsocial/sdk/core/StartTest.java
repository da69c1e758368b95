package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheAppAndANewUserThatASecondStartKeeps() {
        StandInServer server = freshServer();
        freshDevice();

        assertNull(start(hostActivity().get(), "demo-app"));

        AuthGame app = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();
        assertEquals("Demo Game", app.getDisplayName());
        String guid = currentUserGuid();
        assertNotNull("the stand-in knows the new user", server.user(guid));
        assertEquals(guid, GetSocial.getInstance().getCurrentUser().getGuid());
        assertTrue(GetSocial.getInstance().isInitialized());
        assertTrue(GSWAMPClient.getInstance().isConnected());

        assertNull(start(hostActivity().get(), "demo-app"));
        assertEquals(guid, currentUserGuid());
    }

    @Test
    public void anUnknownAppFailsThroughTheCallback() {
        freshServer();
        freshDevice();

        assertNotNull(start(hostActivity().get(), "no-such-app"));
        assertFalse(GetSocial.getInstance().isInitialized());
        assertFalse(Session.getInstance().isUserInSession());
    }
}
