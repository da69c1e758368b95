/*
 * Parses a game entity whose fields sit under a game key, and reads its relationship status from
 * the sibling relationshipStatus object.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.RelationshipStatus;

public class Game extends CoreEntity {
    @Override
    protected void parse(JsonObject data) {
        super.parse(data.getAsJsonObject("game"));
        relationshipStatus = new ResourceFactory<>(RelationshipStatus.class, data.getAsJsonObject("relationshipStatus")).get(0);
    }
}
