/*
 * Unwraps the nested "developer" object and parses its fields as a CoreEntity.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

/**
 * The developer of an app.
 */
public class Developer extends CoreEntity {

    @Override
    protected void parse(JsonObject data) {
        super.parse(data.getAsJsonObject("developer"));
    }
}
