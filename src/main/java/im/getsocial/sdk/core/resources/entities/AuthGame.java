/*
 * Extends Game with the developer, the push notification summary and the invite providers. Its
 * getters read settings from the properties object on each call. parse lets Game read the game and
 * its relationship status first, then reads the three extra objects from the same top-level JSON.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.InviteProvider;
import im.getsocial.sdk.core.resources.PushNotificationsSummary;
import im.getsocial.sdk.core.util.GsonHelper;

public class AuthGame extends Game {

    private Developer developer;
    private PushNotificationsSummary pushNotificationsSummary;
    private ResourceFactory<InviteProvider> inviteProviders;

    public Developer getDeveloper() {
        return developer;
    }

    public PushNotificationsSummary getPushNotificationsSummary() {
        return pushNotificationsSummary;
    }

    /**
     * Returns the whole factory, so every parsed invite provider is available, not just the first.
     */
    public ResourceFactory<InviteProvider> getInviteProviders() {
        return inviteProviders;
    }

    public String getInviteSubject() {
        return GsonHelper.getLocalisableString(getProperties(), "invite_subject", "");
    }

    public String getInviteText() {
        return GsonHelper.getLocalisableString(getProperties(), "invite_text", "");
    }

    public String getInviteImage() {
        return GsonHelper.asString(getProperties().get("invite_image"), "");
    }

    public boolean isSdkDisabled() {
        return GsonHelper.asBoolean(getProperties().get("sdk_disabled"), false);
    }

    public boolean isChatEnabled() {
        // Chat counts as enabled unless chat_disabled is true; a missing key leaves it enabled.
        return !GsonHelper.asBoolean(getProperties().get("chat_disabled"), false);
    }

    public JsonArray getAnalyticsDisabledEvents() {
        // null is passed as the fallback, so callers must handle a null array.
        return GsonHelper.asJsonArray(getProperties().get("analytics_disabled_events"), null);
    }

    public boolean getAnalyticsTrackPeople() {
        // Unlike the other settings there is no default here, so analytics_track_people must be
        // present.
        return getProperties().get("analytics_track_people").getAsBoolean();
    }

    @Override
    protected void parse(JsonObject data) {
        // Game.parse expects data.game and data.relationshipStatus at this same level.
        super.parse(data);
        developer = new ResourceFactory<>(Developer.class, data.getAsJsonObject("developer")).get(0);
        pushNotificationsSummary = new ResourceFactory<>(PushNotificationsSummary.class, data.getAsJsonObject("pushNotificationsSummary")).get(0);
        inviteProviders = new ResourceFactory<>(InviteProvider.class, data.getAsJsonObject("inviteProviders"));
    }
}
