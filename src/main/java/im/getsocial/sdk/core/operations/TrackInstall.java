package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.SystemInfo;

/**
 * Reports the app's install with its referrer and the advertising id.
 */
public class TrackInstall extends Operation {

    public String referrer;

    @Override
    public void execute() {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo();
        JsonObject body = new JsonObject();
        body.addProperty("referrer", referrer);
        body.addProperty("advertising_id", SystemInfo.getIdfa());
        body.addProperty("limit_ad_tracking", info != null && info.isLimitAdTrackingEnabled());
        GetSocialCommunication communication = new GetSocialCommunication("installs");
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
