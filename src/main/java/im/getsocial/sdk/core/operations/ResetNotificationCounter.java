/*
 * Clears the notification counter by sending a DELETE to notifications/counter, reporting success
 * for response code 200 or 201 and failure otherwise.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class ResetNotificationCounter extends Operation {

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication("notifications/counter");
        // Unlike the other notification requests, no WAMP flag is set here.
        communication.setOperation(GetSocialCommunication.Operation.DELETE);
        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                if (communication.getResponseCode() == 200 || communication.getResponseCode() == 201) {
                    callObserversOnSuccess();
                } else {
                    // Other codes go through onFailure, so observers get a single failure call.
                    onFailure(communication);
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        // The communication is started with run() directly rather than through runOnMain.
        communication.run();
    }
}
