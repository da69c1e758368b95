/*
 * Fetches a single activity by its guid, bypassing the preferred cache. The reply body is parsed
 * by a ResourceFactory, and only its first element is kept as the activity. The HTTP status is not
 * checked, and any parsing error is logged and reported as failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetActivity extends Operation {

    /**
     * Appended directly to the path, which gives "activities/<guid>".
     */
    public String guid;
    public Activity activity;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("activities/" + guid);
        communication.setWAMPRequest(true);
        // Turns off preferring the cache so that a fresh copy is requested.
        communication.setPreferCache(false);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {

                try {
                    ResourceFactory<Activity> resourceFactory = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject());
                    // Only the first parsed element is stored; any further elements are dropped.
                    activity = resourceFactory.get(0);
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
