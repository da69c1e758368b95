/*
 * Sends an UPDATE over WAMP to users/<guid>/pushnotifications whose body holds only the user's
 * current language code. When there is no session or no user in it, the operation reports failure
 * to its observers at once and sends nothing.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.strings.Localisation;

/**
 * Tells the server the user's language, for the push messages it sends them.
 */
public class UserPushNotificationsUpdate extends Operation {

    @Override
    public void execute() {
        if (session == null || !session.isUserInSession()) {
            callObserversOnFailure();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("language", Localisation.getUserLanguageCode());
        GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
