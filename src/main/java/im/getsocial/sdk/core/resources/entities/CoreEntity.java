/*
 * Adds an avatar, a display name, free-form properties and a relationship status to Entity. parse
 * fills the first three from the nested data object after Entity has taken the guid.
 * relationshipStatus is protected and is left for subclasses to set. Each setter notifies
 * listeners through callOnResourceChanged.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.util.GsonHelper;

public class CoreEntity extends Entity {
    private String avatarUrl;
    private String displayName;
    private JsonObject properties;

    protected RelationshipStatus relationshipStatus;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        callOnResourceChanged();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        callOnResourceChanged();
    }

    public void setProperties(JsonObject properties) {
        this.properties = properties;
        callOnResourceChanged();
    }

    @Override
    protected void parse(JsonObject data) {
        super.parse(data);

        final JsonObject dataObject = data.getAsJsonObject("data");
        // avatar defaults to an empty string, but display_name has no default and must be present.
        avatarUrl = GsonHelper.asString(dataObject.get("avatar"), "");
        displayName = dataObject.get("display_name").getAsString();
        // A null properties value becomes an empty object, so the properties getters in AuthGame
        // still have an object to read from.
        if (GsonHelper.isNull(dataObject.get("properties"))) {
            properties = new JsonObject();
        } else {
            properties = dataObject.getAsJsonObject("properties");
        }

    }
}
