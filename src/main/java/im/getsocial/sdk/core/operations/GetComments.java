/*
 * Reads one page of comments for a target. The page is either the latest comments or a page
 * anchored before or after an existing comment. A 200 reply is parsed into a ResourceFactory of
 * activities, its order is reversed, and then success is reported. Any other status, or a parsing
 * error, reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetComments extends Operation {

    public ResourceFactory<Activity> comments;
    public Communication communication;
    /**
     * The ID of the item whose comments are read; it is sent as "target".
     */
    private String targetID;
    /**
     * The comment to page from. A null value requests the first page.
     */
    private String anchorID;
    /**
     * When true, the request asks for items after the anchor; when false, items before it.
     */
    private boolean newer;
    /**
     * The page size, used in both paging modes.
     */
    private static final int COUNT = 5;

    public GetComments(String targetID, String anchorID, boolean newer) {
        this.targetID = targetID;
        this.newer = newer;
        this.anchorID = anchorID;
    }

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication("activities");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);

        JsonObject jsonObject = new JsonObject();

        // The first page sends "limit", while an anchored page sends "count". For example,
        // anchorID "x" with newer false sends {"beforeID":"x","count":5,"target":...}.
        if (anchorID == null) {
            jsonObject.addProperty("limit", COUNT);
        } else {
            jsonObject.addProperty(newer ? "afterID" : "beforeID", anchorID);
            jsonObject.addProperty("count", COUNT);
        }
        jsonObject.addProperty("target", targetID);
        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {

                if (communication.getResponseCode() == 200) {
                    try {
                        JsonObject json = communication.getResponseBodyAsJSONObject();

                        comments = new ResourceFactory<Activity>(Activity.class, json);
                        // Reverses the list in place, so callers see the reverse of the server's
                        // order.
                        comments.reverse();

                        callObserversOnSuccess();
                    } catch (ParsingException e) {
                        Log.e(getClass().getSimpleName(), e, e.getMessage());
                        callObserversOnFailure();
                    }
                } else {
                    onFailure(communication);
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
