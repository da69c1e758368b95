/*
 * Runs a generic request to a URL and keeps the completed communication on success. URLs that
 * start with GetSocial.API become a GetSocialCommunication with that prefix stripped off; any
 * other URL becomes a BasicCommunication that uses the full URL. Both are handed straight to
 * communicator.submit rather than runOnMain. Only an HTTP 200 reply stores the communication and
 * reports success.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.BasicCommunication;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class Get extends Operation {

    /**
     * Copied to whichever communication gets built, on both branches.
     */
    public boolean preferCache = true;
    /**
     * Applied only on the GetSocial.API branch; the basic branch ignores it.
     */
    public boolean useCacheRead = true;
    public String url;
    public String requestBody;
    /**
     * Assigned only on success, so that callers can read the response from it.
     */
    public Communication communication;

    @Override
    public void execute() {
        CommunicationObserver communicationObserver = new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                if (communication.getResponseCode() == 200) {
                    Get.this.communication = communication;
                    callObserversOnSuccess();
                } else {
                    onFailure(communication);
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        };

        if (url.startsWith(GetSocial.API)) {
            // Strips the API prefix so the path is relative. For example, GetSocial.API +
            // "users/1" becomes "users/1".
            GetSocialCommunication getSocialCommunication = new GetSocialCommunication(url.substring(GetSocial.API.length()));
            getSocialCommunication.setPreferCache(preferCache);
            getSocialCommunication.setUseCacheRead(useCacheRead);
            getSocialCommunication.setRequestBody(requestBody);
            getSocialCommunication.setObserver(communicationObserver);
            communicator.submit(getSocialCommunication);
        } else {
            BasicCommunication basicCommunication = new BasicCommunication(url);
            basicCommunication.setPreferCache(preferCache);
            basicCommunication.setRequestBody(requestBody);
            basicCommunication.setObserver(communicationObserver);
            communicator.submit(basicCommunication);
        }
    }
}
