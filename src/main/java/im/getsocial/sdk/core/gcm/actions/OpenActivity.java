/*
 * Handles a push-notification action that opens one activity item, given the activity guid as its
 * single argument. perform connects the WAMP client first; only after a successful connection, and
 * only if the signed-in session user matches the action's user guid, does it run a GetActivity
 * operation for the stored guid. The operation's result is handed back through the controller's
 * post, which either shows the activity in a content view or restores the previous view on
 * failure.
 */
package im.getsocial.sdk.core.gcm.actions;

import android.app.Activity;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.gcm.NotificationAction;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetActivity;
import im.getsocial.sdk.core.util.Log;

public class OpenActivity extends NotificationAction {

    /**
     * Set from the single argument by readArgs and read later by perform when building the
     * GetActivity request.
     */
    private String activityGuid;

    public OpenActivity(String userGuid, String... args) {
        super(userGuid, args);
    }

    @Override
    protected void readArgs(String... args) {
        // Exactly one argument is accepted; zero or several arguments throw instead of picking
        // one.
        if (args.length != 1) {
            throw new IllegalArgumentException("Activity Guid expected.");
        }

        activityGuid = args[0];
    }

    @Override
    public void perform() {
        // The fetch needs a live connection, so everything else runs inside the connection
        // callback; if connecting fails, nothing is fetched or shown.
        GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
            @Override
            public void onSuccess() {
                // The comparison ignores case, so guids differing only in letter case still count
                // as the same user; any other mismatch drops the notification.
                if (Session.getInstance().get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(userGuid)) {
                    GetActivity getActivityOperation = new GetActivity();
                    getActivityOperation.guid = activityGuid;
                    getActivityOperation.setObserver(new OperationObserver(false) {
                        @Override
                        protected void onSuccess(final OperationBase operation) {
                            // The operation callback is not assumed to be on the UI thread, so
                            // showing the view is passed to the controller's post.
                            GetSocial.getController().post(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = GetSocial.getController().getActivity();
                                    GetSocial.getController().showContentView(new im.getsocial.sdk.core.UI.content.Activity(activity, ((GetActivity) operation)
                                            .activity, false));
                                }
                            });
                        }

                        @Override
                        protected void onFailure(OperationBase operation) {
                            // On a failed fetch the previous view is restored, also through post,
                            // rather than leaving whatever was on screen.
                            GetSocial.getController().post(new Runnable() {
                                @Override
                                public void run() {
                                    GetSocial.getInstance().restoreView();
                                }
                            });
                        }
                    });
                    OperationHandler.getInstance().execute(getActivityOperation);
                } else {
                    Log.d(TAG, "User mismatch, notification object ignored.");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                    Log.d(TAG, "User not connected, notification object ignored.");
            }
        });
    }
}
