package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Reads a page of a leaderboard's scores, in rank order, as raw JSON.
 */
public class RawGetLeaderboardScores extends Operation {

    public String leaderboardId;
    public int offset;
    public int count;
    public int scoreType;

    /** The request, holding the reply once it is in. */
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        JsonArray limit = new JsonArray();
        limit.add(offset);
        limit.add(count);
        JsonObject body = new JsonObject();
        body.add("limit", limit);
        body.addProperty("score_type", scoreType);
        communication = new GetSocialCommunication("leaderboards/" + leaderboardId + "/scores");
        communication.setWAMPRequest(true);
        communication.setRequestBody(body.toString());
        send(communication, false);
    }
}
