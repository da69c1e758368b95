/*
 * Loads one user by guid with a WAMP request marked to prefer the cache. It parses the response
 * and keeps the first InternalUser in user, and observers are told of success only after that
 * assignment.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

/**
 * GetUser
 * <p>
 * Get user details.
 */
public class GetUser extends Operation {

    public InternalUser user;
    /**
     * Must be set before execute; it is appended to the users/ path as is, so guid "abc" reads
     * users/abc.
     */
    public String guid;

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication("users/" + guid);
        communication.setWAMPRequest(true);
        communication.setPreferCache(true);
        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                try {
                    // Only element 0 of the parsed list is kept; a ParsingException is logged and
                    // reported as a failure.
                    user = (new ResourceFactory<>(InternalUser.class, communication.getResponseBodyAsJSONObject()).get(0));
                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
