/*
 * Collects one invite request and sends it through the invite plugin registered for its provider,
 * as an asynchronous chain. First an image is chosen: the caller's bitmap, else the plugin's
 * invite image URL, else the game's invite image, else none. Any download happens through Picasso
 * on a worker thread. Next a referral URL operation runs. Whether it succeeds or fails, the
 * plugin's inviteFriends is called with subject and text resolved from the caller, the plugin or
 * the game, and placeholders filled. The observer passed in records analytics and notifies the
 * app's invite listener. Builder fields are read when each step runs, not when send is called.
 */
package im.getsocial.sdk.core.plugins.utils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ReferralDataUrlCreate;
import im.getsocial.sdk.core.operations.TrackInvitesSent;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteBuilder {
    private String provider;
    private String subject;
    private String text;
    private Bitmap image;
    private Map<String, String> referralData;
    private Context context;
    private PluginUtils.Source source;

    public static InviteBuilder construct(Context context, String provider) {
        return new InviteBuilder(context, provider);
    }

    /**
     * The provider is lower-cased to match PluginManager's keys. The source defaults to Developer
     * unless setSource changes it.
     */
    private InviteBuilder(Context context, String provider) {
        this.context = context;
        this.provider = provider.toLowerCase();
        source = PluginUtils.Source.Developer;
    }

    public InviteBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public InviteBuilder setText(String text) {
        this.text = text;
        return this;

    }

    public InviteBuilder setImage(Bitmap image) {
        this.image = image;
        return this;

    }

    public InviteBuilder setReferralData(Map<String, String> referralData) {
        this.referralData = referralData;
        return this;

    }

    public InviteBuilder setSource(PluginUtils.Source source) {
        this.source = source;
        return this;

    }

    /**
     * The AuthGame is read from the session's app entity, so this expects a session with the app
     * loaded. If no invite plugin is registered for the provider, nothing is sent and only a
     * warning is logged.
     */
    public void send() {
        InvitePlugin invitePlugin = PluginManager.getInstance().findPluginForProvider(provider, InvitePlugin.class);
        if (invitePlugin != null) {
            AuthGame authGame = (AuthGame) Session.getInstance().
                    get(Session.Entity.Type.APP).getResource();
            if (image != null) {
                getReferralDataUrlAndContinue(context, invitePlugin, image, authGame);
            } else if (!TextUtils.isEmpty(invitePlugin.getInviteImageUrl())) {
                getImageAndContinue(context, invitePlugin, invitePlugin.getInviteImageUrl(), authGame);
            } else if (!TextUtils.isEmpty(authGame.getInviteImage())) {
                getImageAndContinue(context, invitePlugin, authGame.getInviteImage(), authGame);
            } else {
                getReferralDataUrlAndContinue(context, invitePlugin, null, authGame);
            }
        } else {
            Log.w("InviteBuilder", "Plugin '%s' is not registered with GetSocial. Did you call getSocial.registerPlugin(...)?", provider);
        }
    }

    /**
     * Every outcome continues to the referral step: an empty URL, a failed download or an
     * unreadable image all proceed with a null image.
     */
    private void getImageAndContinue(final Context context, final InvitePlugin invitePlugin, final String imageUrl, final AuthGame game) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            getReferralDataUrlAndContinue(context, invitePlugin, null, game);
            return;
        }

        Picasso.with(context).load(imageUrl).fetch(
                new Callback() {

                    @Override
                    public void onSuccess() {
                        // Picasso's get is synchronous and may not run on the main thread, so the
                        // bitmap is loaded on a new thread after fetch has cached it.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Bitmap image = null;
                                try {
                                    // the image has just been fetched, load it as a bitmap off the main thread
                                    image = Picasso.with(context).load(imageUrl).get();
                                } catch (IOException e) {
                                    // leave it blank
                                }

                                getReferralDataUrlAndContinue(context, invitePlugin, image, game);
                            }
                        }).start();

                    }

                    @Override
                    public void onError() {
                        getReferralDataUrlAndContinue(context, invitePlugin, null, game);
                    }
                });
    }

    private void getReferralDataUrlAndContinue(final Context context, final InvitePlugin invitePlugin,
                                               final Bitmap image, final AuthGame game) {

        // The referral URL is requested for this builder's provider and referral data. On failure
        // the invite still goes out with a null URL, which formatInviteString turns into an empty
        // string.
        ReferralDataUrlCreate op = new ReferralDataUrlCreate();
        op.referralData = this.referralData;
        op.provider = provider;

        op.setObserver(new OperationObserver(false) {

            @Override
            protected void onSuccess(OperationBase operation) {
                inviteFriendsAndFinish(context, invitePlugin, image, game, ((ReferralDataUrlCreate) operation).url);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                inviteFriendsAndFinish(context, invitePlugin, image, game, null);
            }

        });

        OperationHandler.getInstance().execute(op);
    }

    private void inviteFriendsAndFinish(final Context context,
                                        final InvitePlugin invitePlugin, final Bitmap image, final AuthGame game, String url) {
        // Arguments are evaluated before the call, so createInviteFriendsObserver fires the
        // invite_clicked event and the intent listener before the plugin starts. Texts are not
        // URL-encoded here because they are plain text, not URI data.
        invitePlugin.inviteFriends(context,
                formatInviteString(context, game, url, this.subject,
                        invitePlugin.getInviteSubject(), game.getInviteSubject(), false),
                formatInviteString(context, game, url, this.text,
                        invitePlugin.getInviteText(), game.getInviteText(), false), url, image,
                createInviteFriendsObserver(invitePlugin, this.source));
    }

    /**
     * Uses the first non-empty text among the caller's, the plugin's and the game's, then
     * localises it before filling placeholders.
     */
    private static String formatInviteString(final Context context, final AuthGame game, final String inviteUrl,
                                             final String inviteUserText, final String pluginInviteText,
                                             final String gameInviteText, boolean urlEncode) {

        String inviteText;

        if (!TextUtils.isEmpty(inviteUserText)) {
            inviteText = inviteUserText;
        } else if (!TextUtils.isEmpty(pluginInviteText)) {
            inviteText = pluginInviteText;
        } else {
            inviteText = gameInviteText;
        }

        inviteText = Localisation.getLocalisedString(inviteText);

        return formatInviteString(context, game, inviteUrl, inviteText, urlEncode);
    }

    /**
     * App placeholders are always replaced. For example, "Join [APP_NAME]: [APP_INVITE_URL]" with
     * display name Quest and a null URL logs an error and becomes "Join Quest:" after the trim.
     * With urlEncode true, every substituted value is URL-encoded for use inside a URI.
     */
    public static String formatInviteString(final Context context, final AuthGame game, final String inviteUrl, String inviteText, boolean urlEncode) {
        inviteText = inviteText
                .replace("[APP_ICON_URL]", (urlEncode ? Utilities.urlEncode(game.getAvatarUrl()) : game.getAvatarUrl()))
                .replace("[APP_NAME]", (urlEncode ? Utilities.urlEncode(game.getDisplayName()) : game.getDisplayName()))
                .replace("[APP_PACKAGE_NAME]", (urlEncode ? Utilities.urlEncode(context.getPackageName()) : context.getPackageName()));

        if (inviteText.contains("[APP_INVITE_URL]")) {
            String validatedInviteUrl = inviteUrl;
            if (validatedInviteUrl == null || validatedInviteUrl.equals("")) {
                Log.e("Cannot get the inviteUrl from the API ");
                validatedInviteUrl = "";
            }
            inviteText = inviteText.replace("[APP_INVITE_URL]", (urlEncode ? Utilities.urlEncode(validatedInviteUrl) : validatedInviteUrl));
        }

        // If there is no user entity in the session, [USER_NAME] is left in the text. If the
        // entity has no user, it is replaced with an empty string.
        if (inviteText.contains("[USER_NAME]")) {
            final Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
            if (entity != null) {
                InternalUser user = (InternalUser) entity.getResource();
                String username = (user == null) ? "" : user.getDisplayName();
                inviteText = inviteText.replace("[USER_NAME]", (urlEncode ? Utilities.urlEncode(username) : username));
            }
        }

        inviteText = inviteText.trim();

        return inviteText;
    }

    /**
     * The source is lower-cased with an English locale, so ChatRoomList is reported as
     * "chatroomlist" on any device. The same properties map is shared by every event from this
     * invite, and later callbacks add "total" or "error" to it.
     */
    private static InvitePlugin.InviteFriendsObserver createInviteFriendsObserver(final InvitePlugin invitePlugin, final PluginUtils.Source source) {
        final String src = source.name().toLowerCase(Locale.ENGLISH);
        final Map<String, Object> properties = new HashMap<>();
        properties.put("provider", invitePlugin.getProvider());
        properties.put("source", src);

        invokeOnInviteFriendsIntentCallback();
        Analytics.getInstance().track("invite_clicked", properties);

        return new InvitePlugin.InviteFriendsObserver() {

            @Override
            public final void onComplete(String intentRequestId, List<String> invitedUserIds) {

                // A null user list, which the intent-based plugin always sends, is reported to the
                // listener as -1 and leaves "total" out of the event.
                int invitedFriendsCount = -1;
                if (invitedUserIds != null) {
                    invitedFriendsCount = invitedUserIds.size();
                    properties.put("total", invitedFriendsCount);
                }

                // A request id together with a non-empty list of user ids is treated as a Facebook
                // SDK 3 invite, and the invited ids are reported to the backend.
                if (isInviteFromFacebookSdk3(intentRequestId, invitedUserIds)) {
                    trackInviteForFacebookSdk3(intentRequestId, invitedUserIds);
                }

                invokeOnInvitedFriendsListenerCallback(invitedFriendsCount);
                Analytics.getInstance().track("invite_sent", properties);
            }

            @Override
            public final void onCancel() {
                Analytics.getInstance().track("invite_canceled", properties);
            }

            @Override
            public final void onError(Exception e) {
                if (e != null) {
                    properties.put("error", e.getMessage());
                }

                Analytics.getInstance().track("invite_failed", properties);
            }

            private boolean isInviteFromFacebookSdk3(String intentRequestId, List<String> invitedUserIds) {
                return intentRequestId != null && invitedUserIds != null && !invitedUserIds.isEmpty();
            }

            private void trackInviteForFacebookSdk3(String inviteId, List<String> invitedUsersIds) {
                TrackInvitesSent op = new TrackInvitesSent();
                op.provider = invitePlugin.getProvider();
                op.inviteId = inviteId;
                op.inviteUserProviderIds = GsonHelper.createJsonArrayFromCollection(invitedUsersIds);
                OperationHandler.getInstance().execute(op);
            }
        };
    }

    /**
     * Exceptions thrown by the app's listener are caught and logged, so invite_sent is still
     * tracked afterwards.
     */
    private static void invokeOnInvitedFriendsListenerCallback(int invitedFriendsCount) {
        if (GetSocial.getInstance().getInviteFriendsListener() != null) {
            try {
                GetSocial.getInstance().getInviteFriendsListener().onInvitedFriends(invitedFriendsCount);
            } catch (Exception e) {
                Log.e(e, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", e.getMessage());
            }
        }
    }

    /**
     * Runs before invite_clicked is tracked. A throwing listener is logged and does not stop the
     * invite.
     */
    private static void invokeOnInviteFriendsIntentCallback() {
        if (GetSocial.getInstance().getInviteFriendsListener() != null) {
            try {
                GetSocial.getInstance().getInviteFriendsListener().onInviteFriendsIntent();
            } catch (Exception e) {
                Log.e(e, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", e.getMessage());
            }
        }
    }
}
