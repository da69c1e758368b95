package im.getsocial.sdk.core.plugins;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * A channel to invite friends through (email, SMS, an app set up on the server, ...).
 * The invite subject, text and image set here (from the server) are used when the developer gives none.
 */
public abstract class InvitePlugin extends Plugin {

    /**
     * Told how an invite ended.
     */
    public interface InviteFriendsObserver {

        /**
         * The invite was sent (or handed to the app that sends it).
         *
         * @param requestId    the request id reported by the channel, or null
         * @param invitedIds   the ids of the invited users reported by the channel, or null when unknown
         */
        void onComplete(String requestId, List<String> invitedIds);

        void onCancel();

        void onError(Exception exception);
    }

    private String inviteSubject;
    private String inviteText;
    private String inviteImageUrl;

    /**
     * Sends an invite through this channel.
     *
     * @param context   a Context
     * @param subject   the formatted invite subject
     * @param text      the formatted invite text (already holds the invite URL when the template asks for it)
     * @param inviteUrl the personal referral URL (may be null when it could not be created)
     * @param image     the invite image, or null
     * @param observer  told how the invite ended
     */
    public abstract void inviteFriends(Context context, String subject, String text, String inviteUrl, Bitmap image,
                                       InviteFriendsObserver observer);

    public String getInviteSubject() {
        return inviteSubject;
    }

    public void setInviteSubject(String inviteSubject) {
        this.inviteSubject = inviteSubject;
    }

    public String getInviteText() {
        return inviteText;
    }

    public void setInviteText(String inviteText) {
        this.inviteText = inviteText;
    }

    public String getInviteImageUrl() {
        return inviteImageUrl;
    }

    public void setInviteImageUrl(String inviteImageUrl) {
        this.inviteImageUrl = inviteImageUrl;
    }
}
