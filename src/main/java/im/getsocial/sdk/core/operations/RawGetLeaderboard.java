package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Reads a leaderboard, with the current user's score, as raw JSON.
 */
public class RawGetLeaderboard extends Operation {

    public String leaderboardId;

    /** The request, holding the reply once it is in. */
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        communication = new GetSocialCommunication("leaderboards/" + leaderboardId);
        communication.setWAMPRequest(true);
        send(communication, false);
    }
}
