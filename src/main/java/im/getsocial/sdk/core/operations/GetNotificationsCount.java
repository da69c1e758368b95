/*
 * Reads the notification counter with a WAMP READ request and keeps the first parsed
 * NotificationsSummary in notificationsSummary. Whether the response may be cached follows
 * pollingEnabled. That flag must be set through setPollingEnabled before execute to affect the
 * request.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.NotificationsSummary;

public class GetNotificationsCount extends Operation {

    public NotificationsSummary notificationsSummary;

    /**
     * Defaults to false, so unless polling is enabled, setShouldCache is given false.
     */
    private boolean pollingEnabled = false;

    public void setPollingEnabled(boolean isPolling){
        this.pollingEnabled = isPolling;
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("notifications/counter");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setPreferCache(false);
        // Cache writing is tied to polling while setPreferCache stays false, so these are two
        // separate settings.
        communication.setShouldCache(pollingEnabled);

        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                try {
                    // The body is parsed as a resource list and only its first element is kept; a
                    // ParsingException ends as a failure.
                    notificationsSummary = (new ResourceFactory<>(NotificationsSummary.class, communication.getResponseBodyAsJSONObject()).get(0));
                    callObserversOnSuccess();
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
