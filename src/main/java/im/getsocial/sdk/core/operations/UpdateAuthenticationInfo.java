/*
 * Sends one WAMP request to the user's authproviders/<provider> resource. When built from a
 * UserIdentity it sends an UPDATE carrying the identity's info; when built from a provider name
 * only it sends a DELETE. execute checks that a user is in the session, then calls request with no
 * resolution. onResponse then succeeds or fails, or, on a first 409 with an observer set, hands
 * the conflict to that observer, whose resolver calls request again with the chosen strategy.
 * addIdentityResult, or errorMessage and errorCode, are set before the base class observers are
 * called.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Adds an identity to the current user (with conflict resolution when another user holds it), updates the
 * user's profile through the "user_info" provider, or removes a provider. The session's user reflects the result.
 */
public class UpdateAuthenticationInfo extends Operation {

    /**
     * HTTP status used for another user already holding the identity; only the first attempt
     * treats it as a conflict to offer for resolution.
     */
    private static final int CONFLICT = 409;

    /**
     * Null when built with the provider-only constructor, which makes request send a DELETE
     * instead of an UPDATE.
     */
    private UserIdentity userIdentity;
    private String provider;
    /**
     * Optional; without it a 409 is not offered for resolution and ends as a failure with code
     * 409.
     */
    private AddUserIdentityObserver addUserIdentityObserver;
    /**
     * Stays null until a successful response sets it.
     */
    private AddUserIdentityObserver.AddIdentityResult addIdentityResult;
    private String errorMessage = "";
    /**
     * The HTTP status of a refused request, or 0 for failures with no response: no session user, a
     * transport failure or a failed WAMP reconnect.
     */
    private int errorCode;

    public UpdateAuthenticationInfo(UserIdentity userIdentity) {
        this.userIdentity = userIdentity;
        this.provider = userIdentity.getProvider();
    }

    public UpdateAuthenticationInfo(String provider) {
        this.provider = provider;
    }

    public void setAddUserIdentityObserver(AddUserIdentityObserver addUserIdentityObserver) {
        this.addUserIdentityObserver = addUserIdentityObserver;
    }

    public AddUserIdentityObserver.AddIdentityResult getAddIdentityResult() {
        return addIdentityResult;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void execute() {
        if (session == null || !session.isUserInSession()) {
            fail("No user in the session", 0);
            return;
        }
        // The resolution is null on the first attempt so that a 409 can reach the conflict
        // observer.
        request(null);
    }

    private void request(final AddUserIdentityObserver.AddIdentityConflictResolutionStrategy resolution) {
        // The provider is URL-encoded because it forms a path segment; the user guid is read from
        // the session on each attempt, including the retry.
        final GetSocialCommunication communication = new GetSocialCommunication(
                "users/" + session.get(Session.Entity.Type.USER).getGuid() + "/authproviders/" + Utilities.urlEncode(provider));
        communication.setWAMPRequest(true);
        if (userIdentity != null) {
            JsonObject body = new JsonObject();
            body.add("info", Utilities.mapToJsonObject(userIdentity.getInfo()));
            // The resolution is only sent on the retry made through the resolver, carrying the
            // strategy's int value.
            if (resolution != null) {
                body.addProperty("resolution", resolution.getIntValue());
            }
            communication.setOperation(GetSocialCommunication.Operation.UPDATE);
            communication.setRequestBody(body.toString());
        } else {
            communication.setOperation(GetSocialCommunication.Operation.DELETE);
        }
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication response) {
                try {
                    // The status comes from the communication object and the body from the
                    // response; resolution is passed along so onResponse knows whether this is the
                    // retry.
                    onResponse(communication.getApiResponseCode(), response.getResponseBodyAsJSONObject(), resolution);
                } catch (ParsingException | RuntimeException e) {
                    // Exceptions while reading or handling the body end as a failure carrying the
                    // HTTP code, for example a 409 body with no data object.
                    fail("Unreadable response: " + e.getMessage(), communication.getApiResponseCode());
                }
            }

            @Override
            protected void onFailure(Communication response) {
                fail("Communication failed", 0);
            }
        });
        runOnMain(communication);
    }

    private void onResponse(int code, JsonObject body, AddUserIdentityObserver.AddIdentityConflictResolutionStrategy resolution) {
        // A 409 on the retry, or with no observer set, falls through to the non-2xx branch below
        // because 409 / 100 is 4.
        if (code == CONFLICT && resolution == null && addUserIdentityObserver != null) {
            final InternalUser remoteUser = new ResourceFactory<>(InternalUser.class, body.getAsJsonObject("data").getAsJsonObject("user")).get(0);
            // The observer is called via runOnMain. Its resolver restarts the request with the
            // chosen strategy, so this operation's own observers are only told after that second
            // response.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    addUserIdentityObserver.onConflict(GetSocial.getInstance().getCurrentUser(), new User(remoteUser),
                            new AddUserIdentityObserver.UserIdentityResolver() {
                                @Override
                                public void resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy strategy) {
                                    request(strategy);
                                }
                            });
                }
            });
            return;
        }
        // Integer division accepts any 2xx: 200 and 204 give 2, while 404 gives 4. The message is
        // error.message from the body, else "Request refused".
        if (code / 100 != 2) {
            fail(GsonHelper.asString(GsonHelper.asJsonObject(body.get("error"), new JsonObject()).get("message"), "Request refused"), code);
            return;
        }
        // With REMOTE the session takes the user returned in data, so the WAMP connection is
        // dropped and opened again before success is reported. A failed reconnect reports failure
        // with code 0.
        if (resolution == AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.REMOTE) {
            AuthenticateWAMP.putUser(session, body.getAsJsonObject("data"));
            addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
            GSWAMPClient.getInstance().disconnect();
            GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
                @Override
                public void onSuccess() {
                    callObserversOnSuccess();
                }

                @Override
                public void onFailure(String error) {
                    fail(error, 0);
                }
            });
            return;
        }
        new ResourceFactory<>(InternalUser.class, body);
        // the user changed: the next read of the user asks the server, not the cache
        Cache.getInstance().purge(GetSocial.API + "users/" + session.get(Session.Entity.Type.USER).getGuid(), null);
        // With no resolution the result is SUCCESSFULLY_ADDED_IDENTITY, and a DELETE also ends on
        // this path.
        addIdentityResult = resolution == AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.CURRENT
                ? AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT
                : AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY;
        callObserversOnSuccess();
    }

    /**
     * Stores the reason and status before the base class failure observers run, so getErrorMessage
     * and getErrorCode already hold them.
     */
    private void fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        callObserversOnFailure();
    }
}
