// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

import com.google.gson.JsonObject;

/**
 * The result of a call (RESULT).
 */
public class Reply {

    private final JsonObject keywordArguments;

    public Reply(final JsonObject keywordArguments) {
        this.keywordArguments = keywordArguments != null ? keywordArguments : new JsonObject();
    }

    /**
     * @return the keyword arguments of the message; an empty object when the message had none (never null)
     */
    public JsonObject keywordArguments() {
        return keywordArguments;
    }
}
