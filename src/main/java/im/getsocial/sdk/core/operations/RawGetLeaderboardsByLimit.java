package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Reads a page of the app's leaderboards as raw JSON.
 */
public class RawGetLeaderboardsByLimit extends Operation {

    public int offset;
    public int count;

    /** The request, holding the reply once it is in. */
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        JsonArray limit = new JsonArray();
        limit.add(offset);
        limit.add(count);
        JsonObject body = new JsonObject();
        body.add("limit", limit);
        communication = new GetSocialCommunication("leaderboards");
        communication.setWAMPRequest(true);
        communication.setRequestBody(body.toString());
        send(communication, false);
    }
}
