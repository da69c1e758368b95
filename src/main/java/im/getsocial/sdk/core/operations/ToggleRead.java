/*
 * Sends an UPDATE to notifications/{id} over WAMP with a body that holds only the status string.
 * send with needsSuccessCode true reports success only for a 2xx API code.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Sets a notification's read status ("1" is read).
 */
public class ToggleRead extends Operation {

    public String id;
    /**
     * Put into the body as given, with no check of its value.
     */
    public String status;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("notifications/" + id);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
