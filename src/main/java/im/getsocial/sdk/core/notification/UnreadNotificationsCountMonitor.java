package im.getsocial.sdk.core.notification;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetNotificationsCount;
import im.getsocial.sdk.core.resources.NotificationsSummary;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.NumberMonitor;

import java.util.List;

/**
 * The number of unread notifications of the current user.
 * It is set by pushes (with the push timestamp), by {@link #refresh()} (GetNotificationsCount, with the server
 * timestamp) and to 0 when the notifications screen is opened. A number only replaces one with an older timestamp.
 * Listeners are called on the thread that set the number.
 */
public class UnreadNotificationsCountMonitor extends NumberMonitor<UnreadNotificationsCountMonitor.OnUnreadNotificationsCountChangedListener> {

    private static final String TAG = "UnreadNotificationsCountMonitor";

    public interface OnUnreadNotificationsCountChangedListener {
        void onUnreadNotificationsCountChanged(int count);
    }

    private static UnreadNotificationsCountMonitor instance;

    public static synchronized UnreadNotificationsCountMonitor getInstance() {
        if (instance == null) {
            instance = new UnreadNotificationsCountMonitor();
        }
        return instance;
    }

    protected UnreadNotificationsCountMonitor() {
    }

    @Override
    protected void callListeners(List<OnUnreadNotificationsCountChangedListener> list, int newNumber) {
        for (OnUnreadNotificationsCountChangedListener listener : list) {
            try {
                listener.onUnreadNotificationsCountChanged(newNumber);
            } catch (Exception e) {
                Log.e(TAG, e, "Listener failed: %s", e.getMessage());
            }
        }
    }

    /**
     * Reads the unread count from the server (GetNotificationsCount) and sets it with the server timestamp.
     */
    public void refresh() {
        GetNotificationsCount getNotificationsCount = new GetNotificationsCount();
        getNotificationsCount.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                NotificationsSummary summary = ((GetNotificationsCount) operation).notificationsSummary;
                if (summary != null) {
                    setNumber(summary.getUnreadNotificationsCount(), summary.getTimestamp());
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.d(TAG, "Could not read the unread notifications count");
            }
        });
        OperationHandler.getInstance().execute(getNotificationsCount);
    }
}
