/*
 * Static helpers around one shared Gson instance and JsonParser. parse and its object and array
 * variants turn text into JSON, and turn any parse or shape error into ParsingException. The as*
 * readers return the given default instead of throwing when a value is missing, JSON null or of
 * the wrong type. The remaining helpers build JSON from maps and collections or add optional
 * properties.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.resource.ParsingException;

import java.util.Collection;
import java.util.Map;

/**
 * Parsing and null-safe reading of Gson JSON values.
 */
public class GsonHelper {

    /**
     * Gson instances are thread-safe, so one instance serves all callers.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    public static JsonElement parse(String json) throws ParsingException {
        try {
            JsonElement element = JsonParser.parseString(json);
            // Text such as "null" parses to JsonNull, which is refused here so that callers always
            // get a real value.
            if (element == null || element.isJsonNull()) {
                throw new ParsingException(new JsonParseException("No JSON in: " + json));
            }
            return element;
        } catch (JsonParseException | NullPointerException e) {
            // A null input string surfaces as NullPointerException and is wrapped the same way as
            // a syntax error.
            throw new ParsingException(e);
        }
    }

    public static JsonObject parseToJsonObject(String json) throws ParsingException {
        try {
            return parse(json).getAsJsonObject();
        } catch (IllegalStateException e) {
            throw new ParsingException(e);
        }
    }

    public static JsonArray parseToJsonArray(String json) throws ParsingException {
        try {
            return parse(json).getAsJsonArray();
        } catch (IllegalStateException e) {
            throw new ParsingException(e);
        }
    }

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static boolean isJsonObject(Object object) {
        return object instanceof JsonObject;
    }

    public static String asString(JsonElement element, String defaultValue) {
        try {
            // A JSON object element makes getAsString throw, so the default is returned, while the
            // number 5 comes back as "5".
            return isNull(element) ? defaultValue : element.getAsString();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int asInt(JsonElement element, int defaultValue) {
        try {
            // A non-numeric string such as "abc" throws NumberFormatException inside getAsInt and
            // yields the default.
            return isNull(element) ? defaultValue : element.getAsInt();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static long asLong(JsonElement element, long defaultValue) {
        try {
            return isNull(element) ? defaultValue : element.getAsLong();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean asBoolean(JsonElement element, boolean defaultValue) {
        // A string primitive is read with Boolean.parseBoolean, so "yes" gives false rather than
        // the default.
        try {
            return isNull(element) ? defaultValue : element.getAsBoolean();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static JsonObject asJsonObject(JsonElement element, JsonObject defaultValue) {
        // A JSON null or any non-object gives the default, so callers can chain .get on the result
        // when they pass a non-null default.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : defaultValue;
    }

    public static JsonArray asJsonArray(JsonElement element, JsonArray defaultValue) {
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : defaultValue;
    }

    /**
     * A text that is either plain or localised as {"en": .., "de": ..}; the latter comes back as JSON text
     * for {@link im.getsocial.sdk.core.strings.Localisation#getLocalisedString(String)}.
     */
    public static String getLocalisableString(JsonObject object, String key, String defaultValue) {
        // A null object or a missing key gives the default. A primitive comes back as its string,
        // and an object such as {"en":"Hi"} comes back as its JSON text.
        JsonElement element = object == null ? null : object.get(key);
        if (isNull(element)) {
            return defaultValue;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public static void putOptProperty(JsonObject object, String key, String value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    public static JsonObject createJsonObjectFromGenericMap(Map<String, ?> map) {
        // toJsonTree of a null map gives JsonNull, so getAsJsonObject throws IllegalStateException
        // here.
        return gson.toJsonTree(map).getAsJsonObject();
    }

    public static JsonArray createJsonArrayFromCollection(Collection<String> collection) {
        JsonArray array = new JsonArray();
        // A null collection gives an empty array, and null items are added as JSON null.
        if (collection != null) {
            for (String item : collection) {
                array.add(item);
            }
        }
        return array;
    }
}
