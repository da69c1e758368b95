/*
 * Authenticates the app and, when one is stored, the current user with a CREATE request to auth.
 * It then stores the returned app and user in the Session and connects the WAMP client. Observers
 * hear of success only once the WAMP connection succeeds. A non-2xx code, an unreadable reply, a
 * failed request or a WAMP connection error each end in failure. When no user was stored, or the
 * reply names a different guid, the client is disconnected before connect is called.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

/**
 * Authenticates the app and the device's user with the server, puts both in the {@link Session} (a new
 * anonymous user when the session has none) and then connects and authenticates the WAMP connection.
 */
public class AuthenticateWAMP extends Operation {

    private static final String TAG = "AuthenticateWAMP";

    @Override
    public void execute() {
        JsonObject body = new JsonObject();
        body.addProperty("app_id", GetSocial.getInstance().getAppId());
        // Read before the request and kept, so that it can be compared with the user the reply
        // puts in the session.
        final Session.Entity user = session.get(Session.Entity.Type.USER);
        if (user != null) {
            body.addProperty("user_guid", user.getGuid());
            body.addProperty("user_secret", user.getSecret());
        }

        final GetSocialCommunication communication = new GetSocialCommunication("auth");
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(body.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication response) {
                // The integer division keeps the hundreds digit: 201 / 100 is 2 and goes on, while
                // 401 / 100 is 4 and ends in failure.
                if (communication.getApiResponseCode() / 100 != 2) {
                    Log.e(TAG, "Authentication refused (%d)", communication.getApiResponseCode());
                    callObserversOnFailure();
                    return;
                }
                try {
                    JsonObject data = response.getResponseBodyAsJSONObject().getAsJsonObject("data");
                    // Each ResourceFactory builds from one JSON object, and get(0) takes the first
                    // result. A reply that throws ParsingException or a RuntimeException while
                    // being read is caught below and reported as a failure.
                    AuthGame app = new ResourceFactory<>(AuthGame.class, data.getAsJsonObject("app")).get(0);
                    session.put(Session.Entity.Type.APP, app.getGuid(), GetSocial.getInstance().getAppId(), app);
                    putUser(session, data);
                    // Example: a stored guid a and a reply guid a keep the connection. A reply
                    // guid b, or no stored user, disconnects first, so the following connect is
                    // made for the user now in the session.
                    if (user == null || !user.getGuid().equals(session.get(Session.Entity.Type.USER).getGuid())) {
                        GSWAMPClient.getInstance().disconnect();
                    }
                } catch (ParsingException | RuntimeException e) {
                    Log.e(TAG, e, "Unreadable authentication reply");
                    callObserversOnFailure();
                    return;
                }
                // Success waits for this listener, so the operation completes only when the
                // connection callback fires.
                GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
                    @Override
                    public void onSuccess() {
                        callObserversOnSuccess();
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.e(TAG, "WAMP connection failed: %s", error);
                        callObserversOnFailure();
                    }
                });
            }

            @Override
            protected void onFailure(Communication response) {
                callObserversOnFailure();
            }
        });
        // Run directly on the executor thread, not through send. send would report success on any
        // 2xx without storing the app and user or connecting WAMP.
        communication.run();
    }

    /**
     * Puts the user of a reply's data ({"session": {id, secret}, "user": user envelope}) in the session.
     */
    static void putUser(Session session, JsonObject data) {
        im.getsocial.sdk.core.resources.Session userSession =
                new ResourceFactory<>(im.getsocial.sdk.core.resources.Session.class, data.getAsJsonObject("session")).get(0);
        InternalUser internalUser = new ResourceFactory<>(InternalUser.class, data.getAsJsonObject("user")).get(0);
        // The guid and secret come from the session object, not from the user envelope; the
        // InternalUser is stored as the entity's resource.
        session.put(Session.Entity.Type.USER, userSession.getGuid(), userSession.getSecret(), internalUser);
    }
}
