/*
 * Represents a user, built either from JSON by parse or directly from an id, name, avatar and
 * identity map. parse lets CoreEntity read the nested user object, then fills the relationship
 * status and summary with empty fallbacks, the SDK versions, and the provider-to-id identities.
 * Version checks compare the user's recorded chat version against a dotted version string. The
 * follow helpers update the follow flag and the follower count locally.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.AuthProviders;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.resources.RelationshipsSummary;
import im.getsocial.sdk.core.resources.Versions;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class InternalUser extends CoreEntity {
    public static abstract class Presence {
        /**
         * Only ONLINE and OFFLINE have localised text; any other value yields an empty string.
         */
        public static String getPresenceText(PresenceType presence) {
            switch (presence) {
                case ONLINE:
                    return Localisation.getLanguageStrings().PresenceOnline;
                case OFFLINE:
                    return Localisation.getLanguageStrings().PresenceOffline;
            }
            return "";
        }
    }

    /**
     * Provider name to user id; an empty map marks the user as anonymous.
     */
    protected Map<String, String> identities = new HashMap<>();
    protected Versions sdkVersions;

    private RelationshipsSummary relationshipsSummary;

    public InternalUser() {
    }

    /**
     * The setters fire callOnResourceChanged during construction. sdkVersions stays null, so
     * version checks return false for users built this way.
     */
    public InternalUser(String id, String displayName, String avatar, Map<String, String> identities) {
        setAvatar(avatar);
        setDisplayName(displayName);
        setGuid(id);
        if (identities != null) {
            // Copied so later changes to the caller's map do not reach this user.
            this.identities = new HashMap<>(identities);
        }
        // Fresh objects give updateAfterFollow and updateAfterUnfollow something to update.
        this.relationshipsSummary = new RelationshipsSummary();
        this.relationshipStatus = new RelationshipStatus();
    }

    public RelationshipsSummary getRelationshipsSummary() {
        return relationshipsSummary;
    }

    public Map<String, String> getIdentities() {
        if (identities == null || identities.isEmpty()) {
            return Collections.emptyMap();
        }

        // Read-only view, so callers cannot change identities through it.
        return Collections.unmodifiableMap(identities);
    }

    public boolean isAnonymous() {
        return identities == null || identities.isEmpty();
    }

    public String getUserIdForProvider(String provider) {
        // The provider is lower-cased before the lookup, so only keys stored in lower case can
        // match.
        return identities.get(provider.toLowerCase());
    }

    public boolean hasRequiredVersion(String origin, String version) {
        // Missing version data gives false, and an exact string match below gives true before any
        // parsing.
        if (sdkVersions == null || sdkVersions.getVersion(origin) == null) {
            return false;
        }

        String userVersion = sdkVersions.getVersion(origin);

        if (version.equals(userVersion)) {
            return true;
        }

        String[] currentVersionParts = userVersion.split(Pattern.quote("."));
        String[] requiredVersionParts = version.split(Pattern.quote("."));

        // Compares numeric parts from left to right, padding the shorter version with zeros. For
        // example, user 1.2 against required 1.10: the first parts are equal, then 10 > 2, so
        // false. User 2.0.1 against required 2.0: the required version is padded to 2.0.0, and 0 <
        // 1, so true.
        for (int i = 0; i < Math.max(currentVersionParts.length, requiredVersionParts.length); i++) {
            String currentPart = (i < currentVersionParts.length) ? currentVersionParts[i] : "0";
            String requiredPart = (i < requiredVersionParts.length) ? requiredVersionParts[i] : "0";

            try {
                int current = Integer.parseInt(currentPart);
                int required = Integer.parseInt(requiredPart);

                if (required < current) {
                    return true;
                }

                if (required > current) {
                    return false;
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part makes the check fail, for example 1.0-beta.
                return false;
            }
        }

        // Reached when all parts are equal after padding, for example 1.0 against 1.0.0.
        return true;
    }

    /**
     * Checks that the user has at least chat version 1.0.0
     */
    public boolean hasRequiredMinimumChatVersion() {
        return hasRequiredChatVersion("1.0.0");
    }

    /**
     * Checks if the user's chat version is greater than or equal to the given version
     * @param version version string like 100.200.300
     * @return true if the user's chat version is at least the given version
     */
    public boolean hasRequiredChatVersion(String version) {
        return hasRequiredVersion(Versions.COMPONENT_CHAT, version);
    }

    public void updateAfterFollow() {
        getRelationshipStatus().setFollowing(true);

        int previousFollowers = getRelationshipsSummary().getNumberOfFollowers();
        // Local update: the follower count rises by one without any server data.
        getRelationshipsSummary().setNumberOfFollowers(previousFollowers + 1);
    }

    public void updateAfterUnfollow() {
        getRelationshipStatus().setFollowing(false);

        int previousFollowers = getRelationshipsSummary().getNumberOfFollowers();
        // No lower bound is applied, so a count of 0 becomes -1.
        getRelationshipsSummary().setNumberOfFollowers(previousFollowers - 1);
    }

    @Override
    protected void parse(JsonObject data) {
        // CoreEntity and Entity read the nested user object, so the guid, display name and
        // properties come from data.user.data.
        super.parse(data.getAsJsonObject("user"));
        // Missing relationship data falls back to fresh objects, so the follow helpers do not hit
        // null.
        relationshipStatus = new ResourceFactory<>(RelationshipStatus.class, GsonHelper.asJsonObject(data.get("relationshipStatus"), null)).get(0);
        if (relationshipStatus == null) {
            relationshipStatus = new RelationshipStatus();
        }
        relationshipsSummary = new ResourceFactory<>(RelationshipsSummary.class, GsonHelper.asJsonObject(data.get("relationshipsSummary"), null)).get(0);
        if (relationshipsSummary == null) {
            relationshipsSummary = new RelationshipsSummary();
        }

        // No fallback here, so sdkVersions may be null, which hasRequiredVersion treats as lacking
        // the version. Parsing also writes the CHAT entry into the map shared by all Versions
        // instances.
        sdkVersions = new ResourceFactory<>(Versions.class, GsonHelper.asJsonObject(data.get("versions"), null)).get(0);

        // Cleared first so that a re-parse drops providers that are no longer reported.
        identities.clear();
        AuthProviders authProviders = new ResourceFactory<>(AuthProviders.class, GsonHelper.asJsonObject(data.get("authProviders"), null)).get(0);
        if (authProviders != null) {
            for (String key : authProviders.getProviders().keySet()) {
                identities.put(key, authProviders.getProviders().get(key));
            }
        }
    }
}
