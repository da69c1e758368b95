/*
 * Reads the saves of the app in session with a WAMP READ request. It hands the raw Communication
 * to observers through the communication field without parsing it. The request path is built from
 * the session's app entity.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class GetSave extends Operation {

    public Communication communication;
    public String id;
    public boolean notify = true;

    @Override
    public void execute() {

        Session session = Session.getInstance();
        // Fails early only when no user is in session and notify is true; with notify false, the
        // request is sent even without a user.
        if (!session.isUserInSession() && notify) {
            callObserversOnFailure();
            return;
        }

        GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.APP) + "/saves");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // GetSave.this is needed because the callback parameter shadows the field of the
                // same name; callers read the response from this field after success.
                GetSave.this.communication = communication;
                callObserversOnSuccess();
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
