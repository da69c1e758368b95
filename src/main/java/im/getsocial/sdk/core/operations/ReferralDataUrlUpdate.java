/*
 * Tells the server that a referral token was opened by sending a WAMP UPDATE to bundles/<token>,
 * then passes the returned data to GetSocial. If GetSocial is not initialized, execute queues the
 * operation instead of sending it. Only the token is serialized, so a restored operation carries
 * just that value. On response 200, the data object becomes a map and is appended to referralData,
 * and the whole list is handed to onReferralDataReceivedIntent before success is reported.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ReferralDataUrlUpdate
 * <p>
 * An Operation for informing the backend that a referral url was opened.
 * <p>
 * Should receive the new token's value to query the referral data attached to it.
 * Passes the received referralData on to GetSocial.
 * <p>
 * This operation is queued until GetSocial is initialized.
 */
public class ReferralDataUrlUpdate extends QueueableOperation {

    public String token;

    /**
     * Starts empty and grows by one map per successful response; it is not part of the serialized
     * state.
     */
    public List<Map<String, String>> referralData = new ArrayList<Map<String, String>>();

    @Override
    public int getOperationType() {
        return 12;
    }

    @Override
    public String serialize() {
        // The serialized form is a single-key object: token "abc" gives {"token":"abc"}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String operationData) throws ParsingException {
        JsonElement element = GsonHelper.parse(operationData);
        // Reverses serialize by reading the token key back into the field.
        token = element.getAsJsonObject().get("token").getAsString();
    }

    @Override
    public void execute() {

        if (!GetSocial.getInstance().isInitialized()) {
            Log.i("GetSocial is not initialized " +
                    ", referral data token update queued");
            // queue() is followed by return, so no request is built while GetSocial is
            // uninitialized and observers are not called on this path.
            queue();
            return;
        }

        GetSocialCommunication communication = new GetSocialCommunication("bundles/" + token);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);

        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                final int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                // Only 200 is accepted here, unlike the 201 expected when a bundle is created.
                if (responseCode == 200) {
                    try {
                        JsonObject object = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                        referralData.add(Utilities.jsonObjectToMap(object));
                        // The whole accumulated list is passed, not just the new entry.
                        GetSocial.getInstance().onReferralDataReceivedIntent(referralData);
                        callObserversOnSuccess();
                    } catch (ParsingException | NullPointerException e) {
                        Log.w("Unable to update the referral data token state");
                        callObserversOnFailure();
                    }
                } else {
                    Log.w("Bad response updating the referral data token state");
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                Log.w("Fail to update the referral data token state");
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }

}
