/*
 * Keeps the id and secret of a session, both read from JSON by parse.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class Session extends Resource{
    private String guid;
    private String secret;

    public String getGuid() {
        return guid;
    }

    public String getSecret(){
        return secret;
    }

    @Override
    protected void parse(JsonObject object) {
        // The guid comes from the JSON key id; both keys must be present or getAsString is called
        // on null.
        guid = object.get("id").getAsString();
        secret = object.get("secret").getAsString();
    }
}
