/*
 * Maps a component name to a version string; parse records only the CHAT entry, which defaults to
 * "0" when the key is absent.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.HashMap;
import java.util.Map;

public class Versions extends Resource {

    public static final String COMPONENT_CHAT = "CHAT";
    /**
     * Static, so every Versions instance reads and writes this one map, and a later parse replaces
     * the CHAT entry seen through earlier instances.
     */
    private static Map<String, String> versions = new HashMap<>();

    public String getVersion(String origin) {
        return versions.get(origin);
    }

    /**
     * A null origin is ignored, and a null version removes the entry.
     */
    public void putVersion(String origin, String version) {
        if (origin == null) {
            return;
        }

        if (version == null) {
            versions.remove(origin);
        } else {
            versions.put(origin, version);
        }
    }

    @Override
    protected void parse(JsonObject object) {
        putVersion(Versions.COMPONENT_CHAT, GsonHelper.asString(object.get("CHAT"), "0"));
    }


}
