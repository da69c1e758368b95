/*
 * Checks, under Robolectric, the current user's profile setters, adding, resolving and removing
 * identities, reset, following and unfollowing, and failures for unknown users and providers. Each
 * test starts from startedHost() and turns the SDK's asynchronous callbacks into plain return
 * values through helpers that block in waitFor until a result arrives. Result keeps a value,
 * Boolean.TRUE for a void success, or the exception. add also keeps the remote guid from a
 * conflict. fetch reads a user back with a GetUser operation, so tests compare local CurrentUser
 * state with what the server holds. Actions by other users go through StandInServer.act.
 */
package im.getsocial.sdk.core;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.run;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import im.getsocial.sdk.core.AddUserIdentityObserver.AddIdentityConflictResolutionStrategy;
import im.getsocial.sdk.core.AddUserIdentityObserver.AddIdentityResult;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CurrentUserTest {

    /** Whatever a callback gave (a value, Boolean.TRUE for a void success, or the exception), waited for. */
    private static final class Result<T> implements OperationVoidCallback, OperationCallback<T> {
        /**
         * Null means no callback yet; get() waits until this is set, so every callback path must
         * store something non-null.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void onSuccess() {
            value.set(Boolean.TRUE);
        }

        public void onSuccess(T result) {
            // A null result is stored as the string "null" so get() still sees the callback as
            // done.
            value.set(result == null ? "null" : result);
        }

        public void onFailure(Exception exception) {
            // Failures store the exception itself, so tests check with instanceof or cast it to
            // GetSocialApiException.
            value.set(exception);
        }

        Object get() {
            // Blocks the test thread until one of the callbacks above has stored a value.
            waitFor("the callback", () -> value.get() != null);
            return value.get();
        }
    }

    /** Adds the identity and resolves a conflict with the strategy: {onConflict's remote user guid or null, result}. */
    private static Object[] add(UserIdentity identity, final AddIdentityConflictResolutionStrategy strategy) {
        // The reference and the one-slot array carry results out of the anonymous observer; remote
        // stays null when onConflict never runs.
        final AtomicReference<Object> result = new AtomicReference<>();
        final String[] remote = new String[1];
        me().addUserIdentity(identity, new AddUserIdentityObserver() {
            public void onComplete(AddIdentityResult r) {
                result.set(r);
            }

            public void onError(Exception exception) {
                result.set(exception);
            }

            public void onConflict(User currentUser, User remoteUser, UserIdentityResolver resolver) {
                remote[0] = remoteUser.getGuid();
                // The add goes on with the given strategy; tests pass a null strategy only where
                // no conflict is expected.
                resolver.resolve(strategy);
            }
        });
        // Waits only for the outcome; remote[0] is written before resolve is called, so it is in
        // place once a resolved conflict reports its result.
        waitFor("adding " + identity, () -> result.get() != null);
        return new Object[]{remote[0], result.get()};
    }

    private static CurrentUser me() {
        return GetSocial.getInstance().getCurrentUser();
    }

    /** Gives the action a callback and waits for what it got. */
    private static Object call(Consumer<Result<Object>> action) {
        Result<Object> result = new Result<>();
        // The action must hand r to the SDK call, or get() waits for a callback that never comes.
        action.accept(result);
        return result.get();
    }

    private static InternalUser fetch(String guid) {
        GetUser getUser = new GetUser();
        getUser.guid = guid;
        // run returning true means the operation succeeded and getUser.user is filled in.
        assertTrue(run(getUser));
        return getUser.user;
    }

    private static List<String> guids(Object users) {
        List<String> guids = new ArrayList<>();
        // Unchecked cast: users must be the List<User> that getFollowing and getFollowers deliver.
        for (User u : (List<User>) users) {
            guids.add(u.getGuid());
        }
        return guids;
    }

    @Test
    public void profileReadsBackAsSetAndNeedsAUser() {
        startedHost();
        fetch(currentUserGuid()); // a read before the change is cached: a later GetUser must not answer with it
        assertEquals(Boolean.TRUE, call(r -> me().setDisplayName("Zed", r)));
        assertEquals(Boolean.TRUE, call(r -> me().setAvatarUrl("http://example.com/zed.png", r)));

        assertEquals("Zed", me().getDisplayName());
        assertEquals("http://example.com/zed.png", me().getAvatarUrl());
        // Comparing the local getters with a fresh server read checks both the in-memory user and
        // the stored one.
        InternalUser fromServer = fetch(currentUserGuid());
        assertEquals("Zed", fromServer.getDisplayName());
        assertEquals("http://example.com/zed.png", fromServer.getAvatarUrl());
        assertEquals("Zed", me().getDisplayName());

        // With no current user, both setters must report an IllegalStateException through the
        // callback; a thrown exception would fail the test inside call.
        freshDevice();
        assertTrue(call(r -> me().setDisplayName("Nobody", r)) instanceof IllegalStateException);
        assertTrue(call(r -> me().setAvatarUrl("http://example.com/x.png", r)) instanceof IllegalStateException);
    }

    @Test
    public void identitiesAddConflictRemoveAndReset() {
        startedHost();
        String guid = currentUserGuid();

        // Created as "Custom" but found as "custom", so provider names are matched in lower case.
        Object[] added = add(UserIdentity.create("Custom", "me-1", "pw"), null);
        assertEquals(AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY, added[1]);
        assertTrue(me().hasIdentityForProvider("custom"));
        assertEquals("me-1", me().getUserIdForProvider("custom"));

        // bob-42 already belongs to u-bob; keeping CURRENT leaves the guid unchanged while the
        // custom identity now maps to bob-42.
        Object[] current = add(UserIdentity.create("custom", "bob-42", "pw"), AddIdentityConflictResolutionStrategy.CURRENT);
        assertEquals("u-bob", current[0]);
        assertEquals(AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT, current[1]);
        assertEquals(guid, currentUserGuid());
        assertEquals("bob-42", me().getUserIdForProvider("custom"));

        // Choosing REMOTE switches to u-carol: the stored guid, CurrentUser and the server's
        // connected users all change.
        Object[] remote = add(UserIdentity.create("facebook", "fb-carol-7", "t"), AddIdentityConflictResolutionStrategy.REMOTE);
        assertEquals("u-carol", remote[0]);
        assertEquals(AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE, remote[1]);
        assertEquals("u-carol", currentUserGuid());
        assertEquals("u-carol", me().getGuid());
        assertEquals("fb-carol-7", me().getUserIdForProvider("facebook"));
        assertTrue("the WAMP session acts as Carol", StandInServer.running().connectedUsers().contains("u-carol"));

        // A "user_info" provider is refused, and the IllegalArgumentException arrives through
        // onError.
        Object[] refused = add(UserIdentity.create("user_info", "me-1", "pw"), null);
        assertTrue(refused[1] instanceof IllegalArgumentException);

        assertEquals(Boolean.TRUE, call(r -> me().removeUserIdentity("facebook", r)));
        assertFalse(me().hasIdentityForProvider("facebook"));

        // Synchronized because an observer built with false runs its callback at once on whichever
        // thread notifies it.
        List<Session.Entity.Type> removed = Collections.synchronizedList(new ArrayList<Session.Entity.Type>());
        EntityChangedObserver watcher = new EntityChangedObserver(false) {
            @Override
            public void onEntityChanged(Session.Entity.Type type, Session.Entity oldValue, Session.Entity newValue) {
                // Only removals are recorded, where the new value is null.
                if (newValue == null) {
                    removed.add(type);
                }
            }
        };
        Session.addEntityChangedObserver(watcher);
        assertEquals(Boolean.TRUE, call(r -> me().reset(r)));
        Session.removeOnEntityChangedObserver(watcher);
        assertTrue("the reset tells of the app and the user it clears: " + removed,
                removed.contains(Session.Entity.Type.APP) && removed.contains(Session.Entity.Type.USER));
        // After reset, a new anonymous user replaces Carol, and the stored guid and CurrentUser
        // agree.
        assertNotEquals("u-carol", currentUserGuid());
        assertEquals(currentUserGuid(), me().getGuid());
        assertTrue(me().isAnonymous());
    }

    @Test
    public void followByUserProviderAndGuidThenUnfollow() {
        startedHost();
        StandInServer server = StandInServer.running();
        String followers = "users/" + currentUserGuid() + "/followers";
        // Alice first follows the current user on the server, so isFollowedByUser and getFollowers
        // have one follower to find.
        server.act("u-alice", followers, "CREATE", null);
        // Alice's follower count before the follow, so the later check can expect exactly one
        // more.
        int aliceFollowers = fetch("u-alice").getRelationshipsSummary().getNumberOfFollowers();

        // Three routes to follow: a User object, a provider's user id, and a guid through
        // UnityHelper.
        assertEquals(Boolean.TRUE, call(r -> me().followUser(new User(fetch("u-bob")), r)));
        assertEquals(Boolean.TRUE, call(r -> me().followUser("facebook", "fb-carol-7", r)));
        assertEquals(Boolean.TRUE, call(r -> UnityHelper.followUserByGuid("u-alice", r)));
        for (String guid : new String[]{"u-bob", "u-carol", "u-alice"}) {
            // The boolean queries take a typed OperationCallback, hence the raw Result cast.
            assertEquals(guid, Boolean.TRUE, call(r -> UnityHelper.isFollowingUser(guid, (Result) r)));
        }
        assertEquals(Boolean.TRUE, call(r -> UnityHelper.isFollowedByUser("u-alice", (Result) r)));
        assertEquals(Boolean.FALSE, call(r -> UnityHelper.isFollowedByUser("u-bob", (Result) r)));
        assertEquals(3, me().getFollowingCount());
        assertEquals(aliceFollowers + 1, fetch("u-alice").getRelationshipsSummary().getNumberOfFollowers());

        // Two pages of two, at offsets 0 and 2, together hold all three users in reverse order of
        // following.
        List<String> following = guids(call(r -> me().getFollowing(0, 2, (Result) r)));
        following.addAll(guids(call(r -> me().getFollowing(2, 2, (Result) r))));
        assertEquals(List.of("u-alice", "u-carol", "u-bob"), following);
        assertEquals(List.of("u-alice"), guids(call(r -> me().getFollowers(0, 10, (Result) r))));

        assertEquals(Boolean.TRUE, call(r -> me().unfollowUser(new User(fetch("u-bob")), r)));
        assertEquals(Boolean.TRUE, call(r -> me().unfollowUser("facebook", "fb-carol-7", r)));
        assertEquals(Boolean.TRUE, call(r -> UnityHelper.unfollowUserByGuid("u-alice", r)));
        // Alice also stops following on the server, so isFollowedByUser turns false.
        server.act("u-alice", followers, "DELETE", null);
        for (String guid : new String[]{"u-bob", "u-carol", "u-alice"}) {
            assertEquals(guid, Boolean.FALSE, call(r -> UnityHelper.isFollowingUser(guid, (Result) r)));
        }
        assertEquals(Boolean.FALSE, call(r -> UnityHelper.isFollowedByUser("u-alice", (Result) r)));
        assertEquals(0, me().getFollowingCount());
        // Alice's follower count is back to its value from before the follow.
        assertEquals(aliceFollowers, fetch("u-alice").getRelationshipsSummary().getNumberOfFollowers());
    }

    @Test
    public void unknownUsersAndProvidersFailThroughTheCallback() {
        startedHost();
        // Removing an identity that was never added fails with a GetSocialApiException carrying
        // code 404.
        assertEquals(404, ((GetSocialApiException) call(r -> me().removeUserIdentity("custom", r))).getErrorCode());
        // For unknown guids and provider ids, the remaining calls only have to fail through the
        // callback with some Exception.
        assertTrue(call(r -> UnityHelper.followUserByGuid("u-nobody", r)) instanceof Exception);
        assertTrue(call(r -> UnityHelper.isFollowingUser("u-nobody", (Result) r)) instanceof Exception);
        assertTrue(call(r -> me().unfollowUser("custom", "nobody-1", r)) instanceof Exception);
        assertTrue(call(r -> me().followUser("custom", "nobody-1", r)) instanceof Exception);
        assertTrue(call(r -> me().isFollowingUserOnProvider("custom", "nobody-1", (Result) r)) instanceof Exception);
        assertTrue(call(r -> me().isFollowedByUserOnProvider("custom", "nobody-1", (Result) r)) instanceof Exception);
    }
}
