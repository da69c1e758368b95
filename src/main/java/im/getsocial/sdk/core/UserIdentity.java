package im.getsocial.sdk.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to construct login info from publicly known identity providers.
 */
public class UserIdentity {

    /**
     * Identifier for Facebook identity provider
     */
    public static final String PROVIDER_FACEBOOK = "facebook";

    /**
     * Identifier for Google Plus identity provider
     */
    public static final String PROVIDER_GOOGLEPLUS = "googleplus";

    /**
     * Identifier for Google Play identity provider
     */
    public static final String PROVIDER_GOOGLEPLAY = "googleplay";

    /**
     * Identifier for User Info identity provider
     */
    public static final String PROVIDER_AUTH_INFO = "user_info";

    /**
     * Login info key for the user id
     */
    public static final String KEY_USER_ID = "user_id";

    /**
     * Login info key for the auth token
     */
    public static final String KEY_ACCESS_TOKEN = "token";

    /**
     * Login info key for the external user id
     */
    public static final String KEY_EXTERNAL_USER_ID = "external_user_id";

    /**
     * Login info key for the display name
     */
    public static final String KEY_DISPLAY_NAME = "display_name";

    /**
     * Login info key for the avatar
     */
    public static final String KEY_AVATAR = "avatar";

    /**
     * Keys expected by createFromJsonString.
     */
    public static final String PROPERTY_PROVIDER_ID = "provider_id";
    public static final String PROPERTY_INFO = "info";

    private String provider;
    private Map<String, String> loginInfo;


    /**
     * Create an identity based on key value pair data
     * @param providerId Name of the identity provider
     * @param info Details of the identity provider in a key value pair
     */
    public static UserIdentity create(String providerId, Map<String, String> info) {
        // Only the provider is checked; info is stored as passed, without a copy.
        if (providerId == null || providerId.equals(""))
            throw new IllegalArgumentException("Provider cannot be null or empty");

        return new UserIdentity(providerId, info);
    }

    /**
     * Create an identity based on user id and password.
     * @param providerId Name of the identity provider
     * @param userId User Id of the identity provider
     * @param password Password of the identity provider
     */
    public static UserIdentity create(String providerId, String userId, String password) {
        if (providerId == null || providerId.equals(""))
            throw new IllegalArgumentException("Provider cannot be null or empty");
        if (userId == null || userId.equals(""))
            throw new IllegalArgumentException("UserId cannot be null or empty");
        if (password == null || password.equals(""))
            throw new IllegalArgumentException("Password cannot be null or empty");

        // The password goes under KEY_ACCESS_TOKEN; there is no separate password key.
        Map<String, String> authMap = new HashMap<>();
        authMap.put(KEY_USER_ID, userId);
        authMap.put(KEY_ACCESS_TOKEN, password);
        return new UserIdentity(providerId, authMap);
    }

    /**
     * Create an identity based on auth token.
     * @param providerId Name of the identity provider
     * @param token Auth token of the identity provider
     */
    public static UserIdentity create(String providerId, String token) {
        if (providerId == null || providerId.equals(""))
            throw new IllegalArgumentException("Provider cannot be null or empty");
        if (token == null || token.equals(""))
            throw new IllegalArgumentException("Token cannot be null or empty");

        HashMap<String, String> authInfo = new HashMap<>();
        authInfo.put(KEY_ACCESS_TOKEN, token);
        return new UserIdentity(providerId, authInfo);
    }

    /**
     * Create an identity for the facebook identity provider from an auth token.
     */
    public static UserIdentity createFacebookIdentity(String token) {
        return create(UserIdentity.PROVIDER_FACEBOOK, token);
    }

    /**
     * Create UserIdentity based on serialized json provided by the UNITY.
     */
    public static UserIdentity createFromJsonString(String serializedIdentityInfo) {
        // Expects {"provider_id": "...", "info": {"key": "value", ...}}, where every info value
        // must be readable as a string. Only ParsingException is wrapped in a RuntimeException; a
        // missing provider_id or info fails with the exception Gson or the null lookup raises.
        try {
            JsonObject identityInfo = GsonHelper.parse(serializedIdentityInfo).getAsJsonObject();
            String providerId = identityInfo.get(PROPERTY_PROVIDER_ID).getAsString();
            JsonObject idInfoAsJsonObject = identityInfo.getAsJsonObject(PROPERTY_INFO);
            Map<String, String> info = new HashMap<>();
            for (Map.Entry<String, JsonElement> infoPair : idInfoAsJsonObject.entrySet()) {
                info.put(infoPair.getKey(), infoPair.getValue().getAsString());
            }

            return new UserIdentity(providerId, info);
        } catch (ParsingException e) {
            Log.e("There was a problem parsing serialized identity info that was received from UNITY");

            throw new RuntimeException(e);
        }
    }

    /**
     * The provider is lower-cased, so "Facebook" becomes "facebook" and matches PROVIDER_FACEBOOK.
     */
    private UserIdentity(String provider, Map<String, String> loginInfo) {
        this.provider = provider.toLowerCase();
        this.loginInfo = loginInfo;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * A read-only view; later changes to the map given at creation still show through it.
     */
    public Map<String, String> getInfo() {
        return Collections.unmodifiableMap(loginInfo);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("providerId='").append(provider).append('\'');
        sb.append(", loginInfo=").append(loginInfo);
        return sb.toString();
    }
}
