/*
 * Base for parsed entities, keeping a guid and the raw JSON text that toString returns. getEntity
 * picks the concrete subclass from the JSON shape, first by a wrapper key and then by a uri
 * prefix, and builds it through ResourceFactory. parse refuses input without a guid by throwing a
 * checked Exception that the method does not declare.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.GsonHelper;

public class Entity extends Resource {

    private String guid;
    private String toString;

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        // Returns the JSON passed to parse, or null if parse never ran, for example when only
        // setGuid was called.
        return toString;
    }

    @Override
    protected void parse(JsonObject data) {
        // The guid lives under data.guid; a null value aborts parsing with a checked Exception
        // that the signature does not declare.
        if (GsonHelper.isNull(data.getAsJsonObject("data").get("guid"))) {
            throw sneakyThrow(new Exception("Can't parse entity with null guid"));
        }

        this.guid = data.getAsJsonObject("data").get("guid").getAsString();
        this.toString = data.toString();
    }

    /**
     * Wrapper keys are tested in the order user, game, developer, notification, activity, and the
     * inner object is passed on. Only when none of them is present is uri consulted, and then the
     * whole json is passed. Returns null if nothing matches, for example with a uri of "groups/1".
     */
    public static Entity getEntity(JsonObject json) {
        Entity entity = null;

        if (json.has("user")) {
            entity = new ResourceFactory<>(InternalUser.class, json.getAsJsonObject("user")).get(0);
        } else if (json.has("game")) {
            entity = new ResourceFactory<>(Game.class, json.getAsJsonObject("game")).get(0);
        } else if (json.has("developer")) {
            entity = new ResourceFactory<>(Developer.class, json.getAsJsonObject("developer")).get(0);
        } else if (json.has("notification")) {
            entity = new ResourceFactory<>(Notification.class, json.getAsJsonObject("notification")).get(0);
        } else if (json.has("activity")) {
            entity = new ResourceFactory<>(Activity.class, json.getAsJsonObject("activity")).get(0);
        } else if (json.has("uri")) {
            // Prefix match, so "users/42" selects InternalUser; uri must be a JSON string.
            if (json.get("uri").getAsString().startsWith("users")) {
                entity = new ResourceFactory<>(InternalUser.class, json).get(0);
            } else if (json.get("uri").getAsString().startsWith("games")) {
                entity = new ResourceFactory<>(Game.class, json).get(0);
            } else if (json.get("uri").getAsString().startsWith("developers")) {
                entity = new ResourceFactory<>(Developer.class, json).get(0);
            } else if (json.get("uri").getAsString().startsWith("notifications")) {
                entity = new ResourceFactory<>(Notification.class, json).get(0);
            } else if (json.get("uri").getAsString().startsWith("activities")) {
                entity = new ResourceFactory<>(Activity.class, json).get(0);
            }
        }

        return entity;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
