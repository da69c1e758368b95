package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.Set;

/**
 * Reads the leaderboards with the given ids as raw JSON.
 */
public class RawGetLeaderboardsByIds extends Operation {

    public Set<String> leaderboardIds;

    /** The request, holding the reply once it is in. */
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        JsonObject body = new JsonObject();
        body.add("ids", GsonHelper.createJsonArrayFromCollection(new ArrayList<>(leaderboardIds)));
        communication = new GetSocialCommunication("leaderboards");
        communication.setWAMPRequest(true);
        communication.setRequestBody(body.toString());
        send(communication, false);
    }
}
