/*
 * Looks up the SDK user guid linked to a provider's user ID, preferring the cache. The
 * "responseCode" field in the reply body decides the result. A value of 200 reads guid_user from
 * "data", and a value of 404 reports success with a null guid. Any other code, or a parsing error,
 * reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class GetGuid extends Operation {

    public String provider;
    public String id;

    /**
     * The result. A null value after success means no user is linked to that provider ID.
     */
    public String guid;

    @Override
    public void execute() {
        // The path takes the form users/authprovider/<provider>/<id>.
        GetSocialCommunication communication = new GetSocialCommunication("users/authprovider/" + provider + "/" + id);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setPreferCache(true);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    JsonObject response = communication.getResponseBodyAsJSONObject();
                    int responseCode = response.get("responseCode").getAsInt();
                    if(responseCode == 200) {
                        guid = response.getAsJsonObject("data").get("guid_user").getAsString();
                        callObserversOnSuccess();
                    } else {
                        // not found? -> null
                        if(responseCode == 404) {
                            guid = null;
                            callObserversOnSuccess();
                        } else { // other cases
                            callObserversOnFailure();
                        }
                    }
                } catch (ParsingException e) {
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
