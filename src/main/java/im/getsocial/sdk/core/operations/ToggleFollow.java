package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Follows a user, or unfollows them when followed.
 */
public class ToggleFollow extends Operation {

    /** The user's guid. */
    public String entity;

    /** Whether the user is followed now, before the toggle. */
    public boolean isFollowed;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("users/" + entity + "/followers");
        communication.setWAMPRequest(true);
        communication.setOperation(isFollowed ? GetSocialCommunication.Operation.DELETE : GetSocialCommunication.Operation.CREATE);
        send(communication, true);
    }

    @Override
    protected void callObserversOnSuccess() {
        // the user's follow status and counts changed: the next read of the user asks the server
        Cache.getInstance().purge(GetSocial.API + "users/" + entity, null);
        super.callObserversOnSuccess();
    }
}
