/*
 * Parses a JSON object that maps each provider name to the user's id on it into a map, replacing
 * anything an earlier parse left.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's identities: provider name to the user's id on that provider.
 */
public class AuthProviders extends Resource {

    private final Map<String, String> providers = new HashMap<>();

    public Map<String, String> getProviders() {
        return providers;
    }

    @Override
    protected void parse(JsonObject data) {
        providers.clear();
        for (Map.Entry<String, JsonElement> provider : data.entrySet()) {
            // Each value must be a JSON primitive; getAsString throws on an object, an array or a
            // JSON null.
            providers.put(provider.getKey(), provider.getValue().getAsString());
        }
    }
}
