/*
 * Fetches the auth-provider IDs linked to a user in the current app and exposes them as a map from
 * provider to ID. If no user ID was set, it falls back to the session's user and fails at once
 * when no user is signed in. The session lock is held while the request is built and is released
 * in finally right after runOnMain returns. The "data" object of the reply is copied entry by
 * entry into a new map.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GetExternalIds extends Operation {

    /**
     * An optional input. When it is null, the session user's guid is written here.
     */
    public String getSocialUserId;
    public Map<String, String> externalIds;

    @Override
    public void execute() {
        // This lock is paired with the unlock in finally, so every path releases it, including the
        // early failure return.
        session.lock("GetExternalIds");
        try {
            if (getSocialUserId == null) {
                if (!session.isUserInSession()) {
                    callObserversOnFailure();
                    return;
                } else {
                    getSocialUserId = session.get(Session.Entity.Type.USER).getGuid();
                }
            }

            // The path takes the form users/<user id>/games/<app guid>/authproviders.
            GetSocialCommunication getExternalIdsComm = new GetSocialCommunication("users/" + getSocialUserId
                    + "/games/" + session.get(Session.Entity.Type.APP).getGuid() + "/authproviders");
            getExternalIdsComm.setWAMPRequest(true);
            getExternalIdsComm.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    // A new map is built on each call, and externalIds is replaced only after
                    // every entry has been copied, so a parsing failure leaves the previous value
                    // in place.
                    Map<String, String> ids = new HashMap<>();
                    try {
                        JsonObject response = communication.getResponseBodyAsJSONObject();
                        JsonObject dataResponse = response.getAsJsonObject("data");
                        Set<Map.Entry<String, JsonElement>> entries = dataResponse.entrySet();
                        for (Map.Entry<String, JsonElement> entry : entries) {
                            // Each value is read with getAsString, so it must be a JSON primitive.
                            ids.put(entry.getKey(), entry.getValue().getAsString());
                        }
                        externalIds = ids;
                        callObserversOnSuccess();
                    } catch (ParsingException e) {
                        callObserversOnFailure();
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });

            runOnMain(getExternalIdsComm);
        } finally {
            session.unlock("GetExternalIds");
        }
    }
}
