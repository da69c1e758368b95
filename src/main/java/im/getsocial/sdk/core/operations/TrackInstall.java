/*
 * Reports an install with its referrer and advertising data, taking one step per pass through
 * execute. While GetSocial is not initialised it queues itself. Next it waits for
 * AdvertisingIdClient and resubmits itself to the OperationHandler. Only once advertisingIdReady
 * is set does it send a CREATE to installs. serialize and deserialize keep only the referrer, so
 * advertisingIdReady is lost in that round trip.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

/**
 * Reports the app's install with its referrer and the advertising id.
 * <p>
 * This operation is queued until GetSocial is initialized, then waits for the advertising id.
 */
public class TrackInstall extends QueueableOperation {

    public String referrer;

    /**
     * Set only by the ready callback. It lets the resubmitted run skip the wait and send.
     */
    private boolean advertisingIdReady;

    @Override
    public int getOperationType() {
        return 14;
    }

    @Override
    public String serialize() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("referrer", referrer);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String operationData) throws ParsingException {
        referrer = GsonHelper.parseToJsonObject(operationData).get("referrer").getAsString();
    }

    @Override
    public void execute() {
        if (!GetSocial.getInstance().isInitialized()) {
            Log.i("GetSocial is not initialized, install tracking queued");
            // queue adds this object to the handler's list and tells a QueueableOperationObserver.
            // The install is sent only after runQueuedOperations executes it again.
            queue();
            return;
        }
        if (!advertisingIdReady) {
            AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
                @Override
                public void onReady(AdvertisingIdClient.Info info) {
                    advertisingIdReady = true;
                    OperationHandler.getInstance().execute(TrackInstall.this);
                }
            });
            return;
        }
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo();
        JsonObject body = new JsonObject();
        body.addProperty("referrer", referrer);
        // advertising_id comes from SystemInfo.getIdfa, while limit_ad_tracking comes from info
        // and counts as false when info is null.
        body.addProperty("advertising_id", SystemInfo.getIdfa());
        body.addProperty("limit_ad_tracking", info != null && info.isLimitAdTrackingEnabled());
        GetSocialCommunication communication = new GetSocialCommunication("installs");
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
