/*
 * Reads a page of notifications with a WAMP READ request and parses the response into
 * notifications. The constructor fixes the paging mode. With no anchor, the first count
 * notifications are requested; otherwise count notifications on one side of the anchor are
 * requested. The response is handled in the observer, which reports success only after the list
 * has been parsed.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.Log;

public class GetNotifications extends Operation {

    public ResourceFactory<Notification> notifications;
    private boolean newer;
    private String anchorID;
    private int count;

    /**
     * anchorID may be null to start from the beginning; newer is consulted only when an anchor is
     * given.
     */
    public GetNotifications(String anchorID, boolean newer, int count) {
        this.anchorID = anchorID;
        this.newer = newer;
        this.count = count;
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("notifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setUseCacheRead(false);
        JsonObject requestBody = new JsonObject();
        // Without an anchor, the body is a range pair: count 20 gives {"limit":[0,20]}. With
        // anchor "n5", newer true and count 10, the body is {"afterID":"n5","count":10}, and newer
        // false sends beforeID instead.
        if (anchorID == null) {
            JsonArray limitArray = new JsonArray();
            limitArray.add(0);
            limitArray.add(count);
            requestBody.add("limit", limitArray);
        } else {
            //query by before or after anchor id
            requestBody.addProperty(newer ? "afterID" : "beforeID", anchorID);
            requestBody.addProperty("count", count);
        }

        communication.setRequestBody(requestBody.toString());

        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                try {
                    notifications = new ResourceFactory<Notification>(Notification.class, communication.getResponseBodyAsJSONObject());
                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    // Parse errors are logged before observers are told of the failure.
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        // runOnMain hands off the prepared communication, and results arrive later through the
        // observer above.
        runOnMain(communication);
    }
}
