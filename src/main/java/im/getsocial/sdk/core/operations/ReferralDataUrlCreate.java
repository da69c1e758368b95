/*
 * Creates a referral URL from referralData and stores it in url. It fails at once when no app is
 * in session. Otherwise it waits for AdvertisingIdClient to be ready, builds its own copy of the
 * map, and adds the provider and IDFA under $ keys. It then posts the map as JSON to bundles with
 * a WAMP CREATE. Observers hear success only after url has been set from the response.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * ReferralDataUrlCreate
 * <p>
 * An Operation, making a request to create a referral data URL with the referralData attached to it.
 * The created URL is written back to the <code>url</code> variable.
 * <p>
 */
public class ReferralDataUrlCreate extends Operation {

    /**
     * May be null; execute replaces it with its own mutable copy, so after execute the field no
     * longer refers to the caller's map.
     */
    public Map<String, String> referralData;
    /**
     * Sent under $provider, overwriting any $provider entry the caller put in referralData.
     */
    public String provider;
    public String url;

    @Override
    public void execute() {

        if (!session.isAppInSession()) {
            Log.w("No game found in session, referral data URL creation failed");
            callObserversOnFailure();
            return;
        }

        AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
            @Override
            public void onReady(AdvertisingIdClient.Info info) {
                // The copy must come first, because enrichReferralData writes into the map and the
                // copy guarantees a non-null, mutable HashMap.
                ensureReferralData();
                enrichReferralData(SystemInfo.getIdfa());
                
                GetSocialCommunication communication = new GetSocialCommunication("bundles");
                communication.setWAMPRequest(true);
                communication.setOperation(GetSocialCommunication.Operation.CREATE);
                communication.setRequestBody(GsonHelper.createJsonObjectFromGenericMap(referralData).toString());

                communication.setObserver(new CommunicationObserver(false) {

                    @Override
                    protected void onComplete(Communication communication) {
                        // The API response code is read through a cast to GetSocialCommunication;
                        // only 201 leads to parsing, and every other code is a failure.
                        final int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                        if (responseCode == 201) {
                            try {
                                JsonObject object = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                                url = object.get("url").getAsString();
                                callObserversOnSuccess();
                            } catch (ParsingException | NullPointerException e) {
                                Log.w("Unable to create the referral data URL");
                                callObserversOnFailure();
                            }
                        } else {
                            Log.w("Bad response creating the referral data URL");
                            callObserversOnFailure();
                        }
                    }

                    @Override
                    protected void onFailure(Communication communication) {
                        Log.w("Fail to create referral data URL");
                        callObserversOnFailure();
                    }
                });
                runOnMain(communication);
            }
        });
    }

    private void ensureReferralData() {
        // a copy: the caller's map may be unmodifiable (and is not ours to change)
        this.referralData = this.referralData == null ? new HashMap<String, String>() : new HashMap<String, String>(this.referralData);
    }

    private void enrichReferralData(String idfa) {
        // Both keys are put after copying, so they replace any caller values under the same keys;
        // a null provider is stored as a null value.
        this.referralData.put("$provider", this.provider);
        this.referralData.put("$idfa", idfa);
    }
}
