/*
 * Sends invites through the device's messaging app, with the text as the message body. findIntent
 * builds an ACTION_SENDTO "smsto:" intent first and falls back to an ACTION_VIEW "sms:" intent
 * when nothing resolves the first. That same search decides availability and picks the intent to
 * start. The observer gets onComplete with null arguments once the app starts, or onError when no
 * app handles the intent or starting fails.
 */
package im.getsocial.sdk.core.plugins.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.util.Log;

/**
 * Invites through the device's messaging app: an ACTION_SENDTO "smsto:" intent, or an ACTION_VIEW "sms:" intent
 * when nothing handles the first, with the text (which holds the invite URL) as the message body.
 */
public class SMSInvitePlugin extends InvitePlugin {

    private static final String TAG = "SMSInvitePlugin";
    public static final String PROVIDER = "sms";
    /**
     * The extra name for the message body; fill puts the text under both this name and EXTRA_TEXT.
     */
    private static final String EXTRA_SMS_BODY = "sms_body";

    public SMSInvitePlugin() {
        setProvider(PROVIDER);
    }

    @Override
    protected String getDefaultTitle() {
        return "SMS";
    }

    @Override
    public boolean isAvailableForDevice(Context context) {
        try {
            // The plugin is available when either of the two intents resolves; empty values are
            // enough for this check.
            return findIntent(context, null, null) != null;
        } catch (Exception e) {
            Log.w(TAG, "Could not resolve the sms intent - " + e.toString());
            return false;
        }
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, String inviteUrl, Bitmap image,
                              InviteFriendsObserver observer) {
        try {
            // The search runs again with the real subject and text, so the intent that is started
            // carries them.
            Intent intent = findIntent(context, subject, text);
            if (intent == null) {
                // let the system say that nothing handles it
                intent = createSendToIntent(subject, text);
            }
            // When neither intent resolves, the SENDTO intent is started anyway, and its
            // ActivityNotFoundException reaches onError below.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app handles the sms intent - " + e.toString());
            if (observer != null) {
                observer.onError(e);
            }
            return;
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not start the sms intent - " + e.toString());
            if (observer != null) {
                observer.onError(e);
            }
            return;
        }

        if (observer != null) {
            // Completion only means the messaging app was opened, and the invited ids are unknown,
            // so both arguments are null.
            observer.onComplete(null, null);
        }
    }

    /**
     * @return the first of the SENDTO smsto: / VIEW sms: intents that an app on this device resolves, or null
     */
    private Intent findIntent(Context context, String subject, String text) {
        PackageManager packageManager = context.getPackageManager();

        // The order matters: the SENDTO smsto: intent wins whenever it resolves, and the VIEW sms:
        // intent is tried only otherwise.
        Intent sendTo = createSendToIntent(subject, text);
        if (sendTo.resolveActivity(packageManager) != null) {
            return sendTo;
        }

        Intent view = createViewIntent(subject, text);
        if (view.resolveActivity(packageManager) != null) {
            return view;
        }

        return null;
    }

    private Intent createSendToIntent(String subject, String text) {
        return fill(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), subject, text);
    }

    private Intent createViewIntent(String subject, String text) {
        return fill(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), subject, text);
    }

    /**
     * Shared by both builders: it adds NEW_TASK for a non-activity Context and omits a null
     * subject or text.
     */
    private Intent fill(Intent intent, String subject, String text) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(EXTRA_SMS_BODY, text);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return intent;
    }
}
