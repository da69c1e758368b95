/*
 * Holds a rank, a value and the owning entity, all read from one JSON object in parse.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Entity;

public class Score extends Resource {
    private int rank;
    private int value;
    private Entity user;

    public int getRank() {
        return rank;
    }

    public int getValue() {
        return value;
    }

    public Entity getUser() {
        return user;
    }

    @Override
    protected void parse(JsonObject data) {
        rank = data.get("rank").getAsInt();
        value = data.get("value").getAsInt();
        // The nested user object goes through ResourceFactory typed to the base Entity class
        // rather than through Entity.getEntity, and only the first parsed item is kept.
        user = new ResourceFactory<>(Entity.class, data.getAsJsonObject("user")).get(0);
    }
}
