/*
 * Shows how reads relate to the response cache. A first GetUser read of "u-bob" is stored, and a
 * later GetUser does not see a rename made on the server. A Get with preferCache false goes to the
 * server and replaces the stored response, so GetUser then sees the new name.
 */
package im.getsocial.sdk.core.communication;

import static im.getsocial.sdk.core.SdkTestSupport.run;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.operations.Get;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetSocialCommunicationTest {

    /**
     * Runs GetUser for "u-bob", failing the test if the operation fails, and returns the display
     * name of the parsed user.
     */
    private static String displayNameOfBob() {
        GetUser getUser = new GetUser();
        getUser.guid = "u-bob";
        assertTrue(run(getUser));
        return getUser.user.getDisplayName();
    }

    @Test
    public void aReadIsCachedAndServedFromTheCacheWhenPreferred() {
        startedHost();
        assertEquals("Bob", displayNameOfBob());

        JsonObject info = new JsonObject();
        info.addProperty("display_name", "Robert");
        // The rename goes through the user_info endpoint as "u-bob", carrying the token that
        // secretOf gives for that user. A 200 responseCode confirms the server took it.
        info.addProperty("token", StandInServer.running().secretOf("u-bob"));
        JsonObject rename = new JsonObject();
        rename.add("info", info);
        assertEquals(200, StandInServer.running().act("u-bob", "users/u-bob/authproviders/user_info", "UPDATE", rename)
                .get("responseCode").getAsInt());

        assertEquals("the preferred cache still answers", "Bob", displayNameOfBob());

        Get fresh = new Get();
        fresh.url = GetSocial.API + "users/u-bob";
        fresh.preferCache = false;
        assertTrue(run(fresh));
        assertTrue(fresh.communication.getResponseBodyAsString().contains("Robert"));
        assertEquals("the fresh read replaced the cached one", "Robert", displayNameOfBob());
    }
}
