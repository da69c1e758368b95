package im.getsocial.sdk.core.util;

import com.google.gson.JsonObject;

/**
 * Something that can be written to JSON and read back, e.g. for the Unity bridge.
 */
public interface SerializableToJson {

    String serialize();

    void onSerialize(JsonObject json);

    void deserialize(JsonObject json);

    void onDeserialize(JsonObject json);
}
