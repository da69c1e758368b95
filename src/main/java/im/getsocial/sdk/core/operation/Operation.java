package im.getsocial.sdk.core.operation;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;

import java.util.concurrent.ExecutorService;

/**
 * A unit of work against the GetSocial server, run by the {@link OperationHandler}.
 */
public abstract class Operation extends OperationBase {

    /** The session, set by the {@link OperationHandler} before {@link #execute()}. */
    protected Session session;

    /** Runs communications off the main thread. */
    protected ExecutorService communicator;

    public abstract void execute();

    protected void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sends the request (WAMP calls from the main thread) and reports success when a response arrives with,
     * if asked, a 2xx API response code; otherwise failure.
     */
    protected void send(final GetSocialCommunication communication, final boolean needsSuccessCode) {
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication response) {
                if (!needsSuccessCode || communication.getApiResponseCode() / 100 == 2) {
                    callObserversOnSuccess();
                } else {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication response) {
                callObserversOnFailure();
            }
        });
        if (communication.isWAMPRequest()) {
            runOnMain(communication);
        } else {
            communication.run();
        }
    }
}
