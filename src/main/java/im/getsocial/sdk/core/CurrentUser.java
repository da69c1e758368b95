/*
 * Operations for the signed-in user: profile edits, identity management, session reset and the
 * follow graph. State comes from the shared Session's USER entity, read fresh on each access, and
 * requests are built as operation objects handed to OperationHandler, whose OperationObserver
 * turns success or failure into the caller's callback. Profile, identity and reset methods first
 * check that a session user exists and report IllegalStateException otherwise. Follow methods
 * consult cached relationship status before sending ToggleFollow, then patch local counts on
 * success. Lookups by provider and id go through UserHelper and answer "User not found" when
 * nothing matches.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;
import im.getsocial.sdk.core.util.UserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentUser extends User {

    protected CurrentUser(InternalUser internalUser) {
        super(internalUser);
    }

    @Override
    protected InternalUser getInternalUser() {
        // Reads the USER entity from the Session singleton on each call instead of from a field,
        // so once Session.clear() runs in reset it returns null.
        Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
        if (entity == null) {
            return null;
        }

        return (InternalUser) entity.getResource();
    }

    private boolean isInternalUserValid() {
        // Guard shared by the profile, identity and reset methods; the follow methods do not call
        // it.
        return getInternalUser() != null;
    }

    /**
     * Sets the avatar url of the user's profile.
     *
     * @param avatarUrl avatar url which to be set for the user's profile
     */
    public void setAvatarUrl(final String avatarUrl, final OperationVoidCallback callback) {
        // Failing early also keeps the secret lookup below from dereferencing a missing USER
        // entity.
        if (!isInternalUserValid()) { // unable to set avatar url for something that's not set
            if (callback != null) {
                // Failures found before any request go straight to the callback, synchronously on
                // the caller's thread.
                callback.onFailure(new IllegalStateException("User missing for setting avatar"));
            }
            return;
        }

        // Profile changes are sent as an identity with provider "user_info" whose map carries the
        // changed field plus the session secret as token; addUserIdentity rejects that provider
        // name from callers.
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("avatar", avatarUrl);
        userInfo.put("token", Session.getInstance().get(Session.Entity.Type.USER).getSecret());

        UserIdentity userInfoIdentity = UserIdentity.create("user_info", userInfo);

        final UpdateAuthenticationInfo op = new UpdateAuthenticationInfo(userInfoIdentity);
        op.setObserver(new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase baseOperation) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                if (callback != null) {
                    // Server failures arrive through the operation's error message and code,
                    // wrapped into a GetSocialApiException.
                    callback.onFailure(new GetSocialApiException(((UpdateAuthenticationInfo) baseOperation).getErrorMessage(),
                            ((UpdateAuthenticationInfo) baseOperation).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().execute(op);
    }

    /**
     * Sets the display name of the user's profile.
     *
     * @param displayName display name which to be set for the user's profile
     */
    public void setDisplayName(final String displayName, final OperationVoidCallback callback) {
        if (!isInternalUserValid()) { // unable to set display name if not created
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for setting display name"));
            }
            return;
        }

        Map<String, String> userInfo = new HashMap<>();
        // Same shape as setAvatarUrl, with "display_name" in place of "avatar".
        userInfo.put("display_name", displayName);
        userInfo.put("token", Session.getInstance().get(Session.Entity.Type.USER).getSecret());

        UserIdentity userInfoIdentity = UserIdentity.create("user_info", userInfo);
        final UpdateAuthenticationInfo op = new UpdateAuthenticationInfo(userInfoIdentity);
        op.setObserver(new OperationObserver(false) {

            @Override
            protected void onSuccess(OperationBase baseOperation) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                if (callback != null) {
                    callback.onFailure(new GetSocialApiException(((UpdateAuthenticationInfo) baseOperation).getErrorMessage(),
                            ((UpdateAuthenticationInfo) baseOperation).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().execute(op);
    }

    /**
     * Adds a user identity to the user.
     *
     * @param userIdentity a UserIdentity representing the new provider
     */
    public void addUserIdentity(UserIdentity userIdentity, final AddUserIdentityObserver callback) {
        // Checked before the provider test, so a missing user is reported ahead of a disallowed
        // provider.
        if (!isInternalUserValid()) { // unable to add identity if not created
            if (callback != null) {
                callback.onError(new IllegalStateException("User missing for adding user identity"));
            }
            return;
        }

        // Compared case-sensitively, so only the exact string "user_info" is refused.
        if (userIdentity.getProvider().equals("user_info")) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Provider user_info" + "not allowed"));
            }
            return;
        }

        final UpdateAuthenticationInfo op = new UpdateAuthenticationInfo(userIdentity);
        // The caller's observer is given to the operation itself as well as being called from the
        // completion observer below.
        op.setAddUserIdentityObserver(callback);
        op.setObserver(new OperationObserver(false) {

            @Override
            protected void onSuccess(OperationBase baseOperation) {
                if (callback != null) {
                    // The result variant, a plain add or which side won a conflict, is whatever
                    // the operation recorded; it is read only after success.
                    AddUserIdentityObserver.AddIdentityResult result = ((UpdateAuthenticationInfo) baseOperation)
                            .getAddIdentityResult();
                    callback.onComplete(result);
                }
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                if (callback != null) {
                    callback.onError(new GetSocialApiException(((UpdateAuthenticationInfo) baseOperation).getErrorMessage(),
                            ((UpdateAuthenticationInfo) baseOperation).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().execute(op);
    }

    /**
     * Removes a provider from the user.
     */
    public void removeUserIdentity(String identityProvider, final OperationVoidCallback callback) {
        if (!isInternalUserValid()) { // unable to remove identity if not created
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for removing user identity"));
            }
            return;
        }

        final UpdateAuthenticationInfo op = new UpdateAuthenticationInfo(identityProvider);
        op.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase baseOperation) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                // Unlike the other profile methods, the API exception is passed through
                // CommunicationExceptionUtil.guessException before reaching the caller; it is
                // built even when there is no callback.
                Exception exception = new GetSocialApiException(((UpdateAuthenticationInfo) baseOperation).getErrorMessage(),
                        ((UpdateAuthenticationInfo) baseOperation).getErrorCode());
                if (callback != null) {
                    callback.onFailure(CommunicationExceptionUtil.guessException(exception));
                }
            }
        });
        OperationHandler.getInstance().execute(op);
    }

    /**
     * Resets the user: clears the session, disconnects and authenticates again.
     *
     * @param callback Callback
     */
    public void reset(final OperationVoidCallback callback) {
        // The user check comes before the connection check, so a missing user is reported even
        // when disconnected.
        if (!isInternalUserValid()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for reset"));
            }
            return;
        }

        // Checked before anything is torn down, so a failed precondition leaves the session and
        // connection untouched.
        if (!GSWAMPClient.getInstance().isConnected()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("Cannot reset user if not currently connected"));
            }
            return;
        }

        // Order matters: the session is cleared and the socket closed before AuthenticateWAMP
        // runs, so the new authentication starts with no stored user.
        Session.getInstance().clear();
        GSWAMPClient.getInstance().disconnect();

        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        authenticateWAMP.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase baseOperation) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                if (callback != null) {
                    // The operation's own error details are not read here; callers get a generic
                    // message filtered through guessException.
                    Exception error = new Exception("Operation failed");
                    callback.onFailure(CommunicationExceptionUtil.guessException(error));
                }
            }
        });
        // Sent with sendOperation, as are the follow and lookup requests, while the profile and
        // identity updates use execute.
        OperationHandler.getInstance().sendOperation(authenticateWAMP);
    }


    /**
     * @deprecated use {@link OperationVoidCallback}
     */
    @Deprecated
    public static abstract class UpdateUserInfoObserver implements OperationVoidCallback {

        /**
         * Adapter: the OperationVoidCallback methods below forward to these two, so old subclasses
         * can be passed wherever an OperationVoidCallback is taken.
         */
        public abstract void onComplete();

        public abstract void onError(Exception exception);

        @Override
        public void onSuccess() {
            onComplete();
        }

        @Override
        public void onFailure(Exception exception) {
            onError(exception);
        }
    }

    /**
     * Follow another user specified by the User object
     *
     * @param user     User to follow
     * @param callback result to represent success or failure of the call
     */
    public void followUser(final User user, final OperationVoidCallback callback) {
        // Uses the target's cached relationship status; when it already says following, no request
        // is sent and success is reported at once. The callback is invoked without a null check,
        // so it must be non-null.
        if (!user.getInternalUser().getRelationshipStatus().isFollowing()) {
            setFollowUser(user.getGuid(), true, new OperationVoidCallback() {

                @Override
                public void onSuccess() {
                    // Patches the target's cached status after the server confirms; setFollowUser
                    // has already bumped the current user's following count.
                    user.getInternalUser().updateAfterFollow();
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception exception) {
                    callback.onFailure(exception);
                }
            });
        } else {
            // Already following counts as success, so calling followUser twice sends only one
            // request.
            callback.onSuccess();
        }
    }

    /**
     * Follow another user specified by the provider and human-readable user id.
     *
     * @param identityProvider the user identity provider
     * @param identityId       the user identity id
     * @param callback         result to represent success or failure of the call
     */
    public void followUser(final String identityProvider, final String identityId, final OperationVoidCallback callback) {
        // Resolves provider and id to a user first; a null result means no match and fails with
        // "User not found", otherwise the User overload repeats the cached-status check.
        UserHelper.getInternalUser(identityProvider, identityId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                if (internalUser != null) {
                    CurrentUser.this.followUser(User.userWithInternalUser(internalUser), callback);
                } else {
                    callback.onFailure(new Exception("User not found"));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Unfollow another user specified by the User object
     *
     * @param user     User to unfollow
     * @param callback result to represent success or failure of the call
     */
    public void unfollowUser(final User user, final OperationVoidCallback callback) {
        // Mirror of followUser: a request is made only when the cache says following.
        if (user.getInternalUser().getRelationshipStatus().isFollowing()) {
            setFollowUser(user.getGuid(), false, new OperationVoidCallback() {
                @Override
                public void onSuccess() {
                    user.getInternalUser().updateAfterUnfollow();
                    callback.onSuccess();

                }

                @Override
                public void onFailure(Exception exception) {
                    callback.onFailure(exception);
                }
            });
        } else {
            // Not following is treated as already unfollowed and reported as success.
            callback.onSuccess();
        }
    }

    /**
     * Unfollow another user specified by the provider and human-readable user id.
     *
     * @param identityProvider the user identity provider
     * @param identityId       the user identity id
     * @param callback         result to represent success or failure of the call
     */
    public void unfollowUser(final String identityProvider, final String identityId, final OperationVoidCallback callback) {
        // Same resolution flow as the provider-based followUser.
        UserHelper.getInternalUser(identityProvider, identityId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser user) {
                if (user != null) {
                    CurrentUser.this.unfollowUser(User.userWithInternalUser(user), callback);
                } else {
                    callback.onFailure(new Exception("User not found"));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * List all users that the current user is following. Paginated.
     *
     * @param offset the offset in the full paginated list
     * @param limit  the page size
     * @param callback  callback for the resulting list
     */
    public void getFollowing(final int offset, final int limit, final OperationCallback<List<User>> callback) {
        // Both list methods share getUsers and differ only in the entity list type.
        getUsers(offset, limit, GetCoreEntityList.EntityListType.FOLLOWING, callback);
    }

    /**
     * List all users that are following the current user. Paginated.
     *
     * @param offset the offset in the full paginated list
     * @param limit the page size
     * @param callback callback for the resulting list
     */
    public void getFollowers(final int offset, final int limit, final OperationCallback<List<User>> callback) {
        getUsers(offset, limit, GetCoreEntityList.EntityListType.FOLLOWERS, callback);
    }

    /**
     * Reads the cached relationship summary of the session user; no request is made, and a session
     * user must exist.
     */
    int getFollowersCount() {
        InternalUser internalUser = getInternalUser();
        return internalUser.getRelationshipsSummary().getNumberOfFollowers();
    }

    int getFollowingCount() {
        InternalUser internalUser = getInternalUser();
        // Backed by the same counter that updateFollowingCountLocally adjusts after each follow or
        // unfollow.
        return internalUser.getRelationshipsSummary().getNumberOfFollowed();
    }

    void isFollowingUser(User user, OperationCallback<Boolean> callback) {
        // Answers synchronously from the target's cached status, though through a callback.
        callback.onSuccess(user.getInternalUser().getRelationshipStatus().isFollowing());
    }

    void isFollowingUserInternal(String guid, final OperationCallback<Boolean> callback) {
        // Fetches the user by guid from the server, so the answer reflects fresh data rather than
        // the cache.
        getUser(guid, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser result) {
                // Only the fetched result is used; the target's cached status is not updated here.
                callback.onSuccess(result.getRelationshipStatus().isFollowing());
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    void isFollowingUserOnProvider(String identityProvider, String identityId, final OperationCallback<Boolean> callback) {
        UserHelper.getInternalUser(identityProvider, identityId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser user) {
                if (user != null) {
                    callback.onSuccess(user.getRelationshipStatus().isFollowing());
                } else {
                    callback.onFailure(new Exception("User not found"));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Returns directly from the target's cached isFollower flag, with no callback and no request.
     */
    boolean isFollowedByUser(User user) {
        return user.getInternalUser().getRelationshipStatus().isFollower();
    }

    void isFollowedByUserInternal(String guid, final OperationCallback<Boolean> callback) {
        getUser(guid, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser result) {
                callback.onSuccess(result.getRelationshipStatus().isFollower());
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    void isFollowedByUserOnProvider(String identityProvider, String identityId, final OperationCallback<Boolean> callback) {
        // Same lookup as isFollowingUserOnProvider, reporting isFollower instead.
        UserHelper.getInternalUser(identityProvider, identityId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser user) {
                if (user != null) {
                    callback.onSuccess(user.getRelationshipStatus().isFollower());
                } else {
                    callback.onFailure(new Exception("User not found"));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Two chained requests: GetGuid maps the id and provider to a guid, and on success the guid
     * overload fetches the user. Both failures report the same message, so the caller cannot tell
     * which step failed. Parameters come id first, unlike the provider-first order used elsewhere.
     */
    private void getUser(String identityId, String identityProvider, final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.id = identityId;
        getGuid.provider = identityProvider;

        getGuid.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase baseOperation) {
                // Reads the guid the GetGuid operation holds and chains into the guid overload.
                CurrentUser.this.getUser(getGuid.guid, callback);
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });
        OperationHandler.getInstance().sendOperation(getGuid);
    }

    private void getUser(String userId, final OperationCallback<InternalUser> callback) {
        final GetUser getUser = new GetUser();
        // The observer reads the result from this captured final operation instance rather than
        // from baseOperation.
        getUser.guid = userId;

        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase baseOperation) {
                callback.onSuccess(getUser.user);
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });

        OperationHandler.getInstance().sendOperation(getUser);
    }

    void setFollowUser(String userId, boolean follow, final OperationVoidCallback callback) {
        final ToggleFollow toggleFollow = new ToggleFollow();
        toggleFollow.entity = userId;
        // The flag is the opposite of the requested action: follow = true sends isFollowed =
        // false, and an unfollow sends true.
        toggleFollow.isFollowed = !follow;

        toggleFollow.setObserver(new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase baseOperation) {
                // The local count is adjusted before the caller hears of success, so a callback
                // reading getFollowingCount already sees the new value.
                CurrentUser.this.updateFollowingCountLocally(follow);
                callback.onSuccess();
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                // Server error details are dropped; only which direction failed reaches the
                // caller.
                String errorMessage = follow ? "Could not follow user" : "Could not unfollow user";
                callback.onFailure(new Exception(errorMessage));
            }

        });
        OperationHandler.getInstance().sendOperation(toggleFollow);
    }

    private void updateFollowingCountLocally(boolean increment) {
        // Read-modify-write on the session user's summary: e.g. 5 becomes 6 on follow and 4 on
        // unfollow. Each getInternalUser call re-reads the session.
        int numberOfFollowing = getInternalUser().getRelationshipsSummary().getNumberOfFollowed();

        if (increment) {
            numberOfFollowing++;
        } else {
            numberOfFollowing--;
        }

        getInternalUser().getRelationshipsSummary().setNumberOfFollowing(numberOfFollowing);
    }

    private void getUsers(final int offset, final int limit, GetCoreEntityList.EntityListType type, final OperationCallback<List<User>> callback) {
        final GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
        getCoreEntityList.list = type;
        // Lists are always requested for the current session user's guid; limit is sent as the
        // count field.
        getCoreEntityList.guid = getInternalUser().getGuid();
        getCoreEntityList.offset = offset;
        getCoreEntityList.count = limit;

        getCoreEntityList.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase baseOperation) {
                List<User> users = new ArrayList<User>();
                // Each entity is cast to InternalUser and wrapped, keeping the order of
                // coreEntities; an empty page yields an empty list, not a failure.
                for (CoreEntity internalUser : getCoreEntityList.coreEntities) {
                    users.add(User.userWithInternalUser((InternalUser) internalUser));
                }

                callback.onSuccess(users);
            }

            @Override
            protected void onFailure(OperationBase baseOperation) {
                callback.onFailure(new Exception("Cannot retrieve user"));
            }
        });
        OperationHandler.getInstance().sendOperation(getCoreEntityList);
    }
}
