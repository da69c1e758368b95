/*
 * Sends invites by starting the device's email app with an ACTION_SENDTO "mailto:" intent carrying
 * the subject and text. The same intent builder, called with no subject or text, decides
 * availability by asking the PackageManager whether any activity resolves it. The observer gets
 * onComplete with null arguments once the activity has been started, and gets onError when
 * starting fails.
 */
package im.getsocial.sdk.core.plugins.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

/**
 * Invites through the device's email app: an ACTION_SENDTO "mailto:" intent with the subject and the text
 * (which holds the invite URL).
 */
public class EmailInvitePlugin extends InvitePlugin {

    private static final String TAG = "EmailInvitePlugin";
    public static final String PROVIDER = "email";

    public EmailInvitePlugin() {
        setProvider(PROVIDER);
    }

    @Override
    protected String getDefaultTitle() {
        // The localised title shown when the server sets none.
        return Localisation.getLanguageStrings().EmailTitle;
    }

    @Override
    public boolean isAvailableForDevice(Context context) {
        try {
            // Any exception while resolving counts as unavailable instead of propagating.
            return createIntent(null, null).resolveActivity(context.getPackageManager()) != null;
        } catch (Exception e) {
            Log.w(TAG, "Could not resolve the email intent - " + e.toString());
            return false;
        }
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, String inviteUrl, Bitmap image,
                              InviteFriendsObserver observer) {
        try {
            // inviteUrl and image are not used; only the subject and the text, which holds the
            // URL, reach the mail app.
            context.startActivity(createIntent(subject, text));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app handles the email intent - " + e.toString());
            if (observer != null) {
                observer.onError(e);
            }
            return;
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not start the email intent - " + e.toString());
            if (observer != null) {
                observer.onError(e);
            }
            return;
        }

        if (observer != null) {
            observer.onComplete(null, null);
        }
    }

    private Intent createIntent(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // NEW_TASK lets startActivity work from a non-activity Context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Null values are left out, so the availability check resolves a bare mailto: intent.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return intent;
    }
}
