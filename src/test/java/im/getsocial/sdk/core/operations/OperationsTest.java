/*
 * Runs each operation class against the StandInServer through SdkTestSupport.run, which returns
 * whether the operation succeeded. Each operation is set up by assigning its public input fields
 * before run, and its result is read from its output fields afterwards. The first test covers
 * users, external ids, password resets, saves, push messages and plain GET requests. The second
 * shows that an unknown id makes GetGuid succeed with a null result, while the other operations
 * fail the run.
 */
package im.getsocial.sdk.core.operations;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.run;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    @Test
    public void eachOperationReturnsWhatItsFieldsPromise() {
        // The SDK must be started first. Operations that act for the current user, such as GetSave
        // and PushNotifications, use the user this start sets up.
        startedHost();
        StandInServer server = StandInServer.running();

        GetUser getUser = new GetUser();
        getUser.guid = "u-bob";
        assertTrue(run(getUser));
        assertEquals("Bob", getUser.user.getDisplayName());
        assertEquals("bob-42", getUser.user.getUserIdForProvider("custom"));

        GetUsers getUsers = new GetUsers();
        // GetUsers takes a set, and the test does not rely on the order of the users that come
        // back.
        getUsers.guids = new HashSet<>(Arrays.asList("u-alice", "u-bob", "u-carol"));
        assertTrue(run(getUsers));
        List<String> names = new ArrayList<>();
        for (InternalUser user : getUsers.users) {
            names.add(user.getDisplayName());
        }
        // A null comparator sorts the names in natural String order, so the check does not depend
        // on the server's order.
        names.sort(null);
        assertEquals(Arrays.asList("Alice", "Bob", "Carol"), names);

        GetGuid getGuid = new GetGuid();
        getGuid.provider = "facebook";
        getGuid.id = "fb-carol-7";
        assertTrue(run(getGuid));
        assertEquals("u-carol", getGuid.guid);

        GetExternalIds externalIds = new GetExternalIds();
        externalIds.getSocialUserId = "u-bob";
        assertTrue(run(externalIds));
        // Map equality compares entries only, so the map type GetExternalIds fills does not
        // matter.
        assertEquals(Map.of("custom", "bob-42"), externalIds.externalIds);
        // With getSocialUserId left unset, the result is about the current user, who has no
        // external ids yet.
        GetExternalIds mine = new GetExternalIds();
        assertTrue(run(mine));
        assertTrue("the current user's: none yet", mine.externalIds.isEmpty());

        // Only success is checked; no output of ManageUserCache is read here.
        assertTrue(run(new ManageUserCache()));

        ForgotPassword forgotPassword = new ForgotPassword();
        forgotPassword.email = "alice@example.com";
        assertTrue(run(forgotPassword));
        // The PASSWORD_RESETS record shows the email actually reached the server, which a
        // successful run alone does not prove.
        assertEquals("alice@example.com", server.recorded(StandInServer.PASSWORD_RESETS).get(0).get("email").getAsString());

        GetSave getSave = new GetSave();
        assertTrue(run(getSave));
        assertEquals(200, getSave.communication.getResponseCode());

        PushNotifications push = new PushNotifications();
        push.users.add("u-bob");
        push.message = "hello Bob";
        assertTrue(run(push));
        assertEquals("hello Bob", server.recorded(StandInServer.PUSH_MESSAGES).get(0).get("message").getAsString());
        // The push is recorded with the sender as $user, that is, the current user rather than the
        // recipient.
        assertEquals(currentUserGuid(), server.recorded(StandInServer.PUSH_MESSAGES).get(0).get("$user").getAsString());

        Get api = new Get();
        // Get takes a full URL: here an API path built on GetSocial.API, and below an image on the
        // server's own base URL.
        api.url = GetSocial.API + "users/u-alice";
        assertTrue(run(api));
        assertTrue(api.communication.getResponseBodyAsString().contains("\"Alice\""));
        Get image = new Get();
        image.url = server.baseUrl() + "/img/alice.png";
        assertTrue(run(image));

        GetExternalResource external = new GetExternalResource(Communication.Method.GET, server.baseUrl() + "/img/bob.png", null);
        assertTrue(run(external));
        assertEquals("\u0089PNG", new String(external.getResponseBody(), 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void unknownIdsGiveNullOrFailure() {
        startedHost();

        GetGuid getGuid = new GetGuid();
        getGuid.provider = "custom";
        getGuid.id = "nobody-1";
        // For GetGuid an unknown provider id is not an error: run succeeds and guid stays null.
        assertTrue(run(getGuid));
        assertNull(getGuid.guid);

        ForgotPassword forgotPassword = new ForgotPassword();
        forgotPassword.email = "nobody@example.com";
        // ForgotPassword, GetUser and Get, by contrast, fail the run for unknown ids.
        assertFalse(run(forgotPassword));

        GetUser getUser = new GetUser();
        getUser.guid = "u-nobody";
        assertFalse(run(getUser));

        Get get = new Get();
        get.url = GetSocial.API + "users/u-nobody";
        assertFalse(run(get));

        // A fresh device has no signed-in user, so GetSave has nothing to load and fails.
        freshDevice();
        assertFalse("no user, no saves", run(new GetSave()));
    }
}
