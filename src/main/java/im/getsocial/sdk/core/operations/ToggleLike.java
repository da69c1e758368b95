package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Likes an activity or comment, or takes the like back when it is liked.
 */
public class ToggleLike extends Operation {

    /** The activity or comment. */
    public String id;

    /** Whether it is liked now, before the toggle. */
    public boolean liked;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("activities/" + id + "/likes");
        communication.setWAMPRequest(true);
        communication.setOperation(liked ? GetSocialCommunication.Operation.DELETE : GetSocialCommunication.Operation.CREATE);
        send(communication, true);
    }
}
