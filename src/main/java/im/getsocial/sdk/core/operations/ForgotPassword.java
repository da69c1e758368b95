/*
 * Asks the server to start a password reset for an email address by sending a create request to
 * the reset-password endpoint. The result is judged by the "responseCode" field inside the JSON
 * reply, not by the HTTP status. Only a value of 201 reports success. Any other code, a body that
 * fails to parse, or a transport failure reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class ForgotPassword extends Operation {

    /**
     * The email is sent exactly as given, under the "email" key.
     */
    public String email;

    @Override
    public void execute() {
        GetSocialCommunication resetPasswordCommunication = new GetSocialCommunication("resetpassword");
        resetPasswordCommunication.setWAMPRequest(true);
        resetPasswordCommunication.setOperation(GetSocialCommunication.Operation.CREATE);
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("email", email);
        resetPasswordCommunication.setRequestBody(requestBody.toString());
        resetPasswordCommunication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    JsonObject response = communication.getResponseBodyAsJSONObject ();
                    // Because the code is read from the body, a 201 inside the body decides
                    // success whatever the HTTP status of the reply was.
                    int responseCode = response.get("responseCode").getAsInt();

                    if(responseCode == 201) {
                        callObserversOnSuccess();
                    } else {
                        callObserversOnFailure();
                    }
                } catch (ParsingException e) {
                    e.printStackTrace();
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(resetPasswordCommunication);
    }
}
