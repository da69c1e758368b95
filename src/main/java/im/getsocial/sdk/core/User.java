/*
 * Wraps an InternalUser for public use and gives a fallback from every accessor when the wrapped
 * user is null: empty strings, anonymous true, an empty identity map and a null provider id.
 * serialize gathers these accessors into a JSON string, so it also works without a wrapped user,
 * for example producing {"guid":"","display_name":"","avatar":"","identities":{}}.
 */
package im.getsocial.sdk.core;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User {

    private InternalUser internalUser;

    public User(InternalUser internalUser) {
        this.internalUser = internalUser;
    }

    protected InternalUser getInternalUser() {
        return internalUser;
    }

    static User userWithInternalUser(InternalUser internalUser) {
        return new User(internalUser);
    }

    /**
     * Get user id
     */
    public String getGuid() {
        return getInternalUser() == null ? "" : getInternalUser().getGuid();
    }

    /**
     * Get user display name
     */
    public String getDisplayName() {
        return getInternalUser() == null ? "" : getInternalUser().getDisplayName();
    }

    public String getAvatarUrl() {
        return getInternalUser() == null ? "" : getInternalUser().getAvatarUrl();
    }

    /**
     * Check if the user is anonymous
     */
    public boolean isAnonymous() {
        return getInternalUser() == null ? true : getInternalUser().isAnonymous();
    }

    public Map<String, String> getAllIdentities() {
        return getInternalUser() == null ? new HashMap<String, String>() : getInternalUser().getIdentities();
    }

    /**
     * @deprecated please use `getAllIdentities` instead
     */
    @Deprecated
    public List<String> getIdentities() {
        // Returns a new list of the provider keys in whatever order the identity map yields them.
        return new ArrayList<>(getAllIdentities().keySet());
    }

    public boolean hasIdentityForProvider(String provider) {
        if (getInternalUser() == null) return false;
        // A provider counts only when its id is non-null, so a key mapped to null reports false.
        return (getInternalUser().getUserIdForProvider(provider) != null);
    }

    public String getUserIdForProvider(String provider) {
        return getInternalUser() == null ? null : getInternalUser().getUserIdForProvider(provider);
    }

    public String serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("guid", getGuid());
        json.addProperty("display_name", getDisplayName());
        json.addProperty("avatar", getAvatarUrl());
        JsonObject identities = new JsonObject();
        // Each value is looked up again through getUserIdForProvider; Gson writes a null id as
        // JSON null.
        for (String provider : getAllIdentities().keySet()) {
            identities.addProperty(provider, getUserIdForProvider(provider));
        }
        json.add("identities", identities);

        return json.toString();
    }
}
