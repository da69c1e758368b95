/*
 * Sends a CREATE to invites over WAMP with the provider, the invite id and the array of invited
 * users' provider ids. send with needsSuccessCode true turns a non-2xx API code into failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Reports an invite sent through a channel that gives its request id and the invited users' ids.
 */
public class TrackInvitesSent extends Operation {

    public String provider;
    public String inviteId;
    /**
     * Added to the body as this same JsonArray object, so changes made to it before execute runs
     * are included in the request.
     */
    public JsonArray inviteUserProviderIds;

    @Override
    public void execute() {
        JsonObject body = new JsonObject();
        body.addProperty("provider", provider);
        body.addProperty("invite_id", inviteId);
        body.add("invite_user_provider_ids", inviteUserProviderIds);
        GetSocialCommunication communication = new GetSocialCommunication("invites");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
