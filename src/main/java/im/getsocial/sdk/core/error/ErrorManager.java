/*
 * Logs each error, fires an ERROR bus event on the calling thread and then shows a localised alert
 * on the main thread. Calls from other threads are posted to the main looper. The alert needs an
 * activity: the given context if it is one, otherwise the controller's activity. It is skipped
 * when there is none or it is finishing. A static field holds the alert on screen so that only one
 * is shown, and it is cleared when that alert is dismissed.
 */
package im.getsocial.sdk.core.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.strings.LanguageStrings;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

/**
 * Tells the person about an error (an alert with a localised title and message) and reports it to analytics
 * (Bus event {@link Event.Type#ERROR} with an {@link AnalyticsBundle}).
 */
public class ErrorManager {

    private static final String TAG = "ErrorManager";

    public enum Error {
        GenericErrorOccurred,
        NoInternetConnection
    }

    /**
     * What the {@link Event.Type#ERROR} event carries: the error's name and where it was raised.
     */
    public static class AnalyticsBundle {
        /**
         * Holds the error enum's name, for example "NoInternetConnection".
         */
        public String error;
        /**
         * The caller's stack frames, one per line, built by getCallerStackTrace.
         */
        public String stackTrace;

        AnalyticsBundle(String error, String stackTrace) {
            this.error = error;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Read and written only from showErrorDialog, which always runs on the main thread.
     */
    private static AlertDialog errorDialog;

    private ErrorManager() {

    }

    public static void error(final Context context, final Error error) {
        Log.w(TAG, "Error: %s", error.name());

        // The event fires before any dialog work, so analytics receives the error even when no
        // alert can be shown.
        Bus.getInstance().fireEvent(Event.Type.ERROR, new AnalyticsBundle(error.name(), getCallerStackTrace()));

        // Dialogs must be built on the main thread; a thread without a looper gets null here and
        // takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showErrorDialog(context, error);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(context, error);
                }
            });
        }
    }

    private static void showErrorDialog(Context context, Error error) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null && GetSocial.getController() != null) {
            activity = GetSocial.getController().getActivity();
        }
        // A finishing activity cannot host a new window, so the alert is dropped and only the log
        // remains.
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "No activity to show the error %s in", error.name());
            return;
        }

        // one error alert at a time
        if (errorDialog != null && errorDialog.isShowing()) {
            // A second error while an alert is up is still logged and reported, but it shows no
            // new alert.
            return;
        }

        LanguageStrings strings = Localisation.getLanguageStrings();
        String title;
        String message;
        switch (error) {
            // Only a lost connection has its own text; every other error uses the generic title
            // and message.
            case NoInternetConnection:
                title = strings.ConnectionLostTitle;
                message = strings.ConnectionLostMessage;
                break;
            case GenericErrorOccurred:
            default:
                title = strings.ErrorAlertMessageTitle;
                message = strings.ErrorAlertMessage;
                break;
        }

        errorDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(strings.OkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only when it still refers to this dialog.
                if (errorDialog == dialog) {
                    errorDialog = null;
                }
            }
        });
        errorDialog.show();
    }

    /**
     * @return the stack of the code that called {@link #error(Context, Error)}, one frame a line
     */
    private static String getCallerStackTrace() {
        // Frame 0 is this method and frame 1 is error(), so the loop starts at the caller.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        StringBuilder builder = new StringBuilder();
        // skip this method and error()
        for (int i = 2; i < stackTrace.length; i++) {
            builder.append(stackTrace[i].toString()).append('\n');
        }
        // Each frame ends with a newline, and a stack shorter than three frames gives an empty
        // string.
        return builder.toString();
    }
}
