/*
 * Reads the session user's record with a WAMP READ request with cache reads turned off. The
 * response body is never parsed, so success only means the request completed.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Refreshes the cached data of the user currently in session by reading it without using the cache.
 */
public class ManageUserCache extends Operation {

    @Override
    public void execute() {

        // Both an app and a user must be in session, because the user entity supplies the guid for
        // the request path.
        if (!session.isAppInSession() || !session.isUserInSession()) {
            callObserversOnFailure();
            return;
        }

        // The guid is taken from Session.getInstance(), while the checks above use the inherited
        // session field.
        GetSocialCommunication communication = new GetSocialCommunication("users/" + Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setUseCacheRead(false);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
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
