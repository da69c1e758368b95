/*
 * Sends one push notification request for the listed users with a WAMP CREATE request. The fields
 * are copied into the JSON body when execute runs, so they must be set beforehand. With the
 * defaults, the body holds an empty user list and empty strings.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

import java.util.ArrayList;
import java.util.List;

public class PushNotifications extends Operation {

    public List<String> users = new ArrayList<>(0);
    public String message = "";
    public String dialogId = "";
    
    @Override
    public void execute() {

        final GetSocialCommunication communication = new GetSocialCommunication("pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        JsonArray requestArray = new JsonArray();
        for (String userId : users) {
            requestArray.add(userId);
        }

        // With users ["u1","u2"] and message "hi", the body is
        // {"guid_users":["u1","u2"],"message":"hi","dialog_id":""}.
        JsonObject requestObject = new JsonObject();
        requestObject.add("guid_users", requestArray);
        requestObject.addProperty("message", message);
        requestObject.addProperty("dialog_id", dialogId);
        communication.setRequestBody(requestObject.toString());

        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                // Only response code 201 counts as success; any other completed response is routed
                // to onFailure, so observers get a single failure call.
                if (communication.getResponseCode() == 201) {
                    callObserversOnSuccess();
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
