/*
 * Registers the device's push token with a CREATE over WAMP on users/<guid>/pushnotifications,
 * sending the token, the platform and the user's language. As a queueable operation it serializes
 * to JSON holding only the token and is rebuilt by deserialize. execute puts the operation back in
 * the queue while GetSocial is not initialised and sends the request only afterwards.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Registers the device's push token for the user. Queued until GetSocial is initialised.
 */
public class UserPushNotificationsCreate extends QueueableOperation {

    public String token;

    @Override
    public int getOperationType() {
        return 13;
    }

    @Override
    public String serialize() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String operationData) throws ParsingException {
        // Reads back what serialize wrote; the language is not stored, so it is read again when
        // execute runs.
        token = GsonHelper.parseToJsonObject(operationData).get("token").getAsString();
    }

    @Override
    public void execute() {
        if (!GetSocial.getInstance().isInitialized()) {
            // queue() defers the work, and nothing below runs yet; the request below reads the
            // user's guid from the session.
            queue();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("platform", "android");
        body.addProperty("language", Localisation.getUserLanguageCode());
        GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
