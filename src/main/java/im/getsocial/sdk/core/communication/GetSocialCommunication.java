/*
 * run() first checks that the session holds every required entity and fails without any network
 * call if one is missing. Otherwise it sends the request as a WAMP RPC or through the inherited
 * HTTP path. Both paths, and the cache read, fill the inherited responseBody and responseCode
 * fields. They also set apiResponseCode from the body's "responseCode", falling back to the HTTP
 * status or to 200. On HTTP requests, addHeaders attaches the app id and the session user's
 * credentials.
 */
package im.getsocial.sdk.core.communication;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the GetSocial API: the path relative to {@link GetSocial#API} and an operation.
 * As a WAMP request it is a call of the procedure named by the path, with the request body plus
 * "_operation" as keyword arguments; the reply's keyword arguments are the response body. Otherwise it
 * is HTTP to the API address, READ/CREATE/UPDATE/DELETE as GET/POST/PUT/DELETE.
 * The body's "responseCode" is the API response code.
 */
public class GetSocialCommunication extends Communication {

    private static final String TAG = "GetSocialCommunication";

    public enum Operation {
        READ,
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * getUrl and the WAMP call both read the path through buildUri, so a subclass that overrides
     * buildUri changes both.
     */
    private String uri;
    private boolean wampRequest;
    /**
     * Only setOperation also sets the inherited HTTP method; assigning this field alone would not.
     */
    private Operation operation = Operation.READ;
    /**
     * The array is empty by default, so run skips the session check.
     */
    private Session.Entity.Type[] sessionRequirements = new Session.Entity.Type[0];
    /**
     * The value stays 0 until a reply or a cache read arrives.
     */
    private int apiResponseCode;

    public GetSocialCommunication() {
    }

    public GetSocialCommunication(String uri) {
        this.uri = uri;
    }

    public String buildUri() {
        return uri;
    }

    @Override
    public String getUrl() {
        return GetSocial.API + buildUri();
    }

    public void setWAMPRequest(boolean wampRequest) {
        this.wampRequest = wampRequest;
    }

    public boolean isWAMPRequest() {
        return wampRequest;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
        // The operation maps to the HTTP method by position, so the Nth operation picks the Nth
        // Method constant. Reordering either enum changes the mapping.
        setMethod(Method.values()[operation.ordinal()]);
    }

    public void setSessionRequirements(Session.Entity.Type[] sessionRequirements) {
        this.sessionRequirements = sessionRequirements;
    }

    /**
     * This hook runs before failed(); here it only logs the missing types.
     */
    protected void onMissingSessionRequirements(List<Session.Entity.Type> missingRequirements) {
        Log.w(TAG, "%s needs %s in the session", buildUri(), missingRequirements);
    }

    public int getApiResponseCode() {
        return apiResponseCode;
    }

    @Override
    protected boolean isRead() {
        return operation == Operation.READ;
    }

    @Override
    public void run() {
        // Every missing type is collected, not just the first, so the hook sees them all.
        List<Session.Entity.Type> missing = new ArrayList<>();
        for (Session.Entity.Type type : sessionRequirements) {
            if (!Session.getInstance().has(type)) {
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) {
            onMissingSessionRequirements(missing);
            failed();
            return;
        }
        if (wampRequest) {
            callOverWamp();
        } else {
            super.run();
        }
    }

    private void callOverWamp() {
        // When the cache is preferred and a cached reply is read, no RPC is made.
        if (isPreferCache() && readFromCache()) {
            return;
        }
        JsonObject kwargs;
        try {
            // A body that is not a JSON object becomes empty keyword arguments instead of aborting
            // the call.
            kwargs = getRequestBody() == null ? new JsonObject() : GsonHelper.parseToJsonObject(getRequestBody());
        } catch (ParsingException e) {
            kwargs = new JsonObject();
        }
        // This key overwrites any "_operation" field already in the body.
        kwargs.addProperty("_operation", operation.name());
        GSWAMPClient.getInstance().callRPC(buildUri(), kwargs, new WAMPResultListener(false) {
            @Override
            public void onSuccess(JsonObject result) {
                // A null result is stored as "{}", so later parsing of the response body still
                // sees a JSON object.
                responseBody = (result == null ? new JsonObject() : result).toString().getBytes(StandardCharsets.UTF_8);
                // A successful RPC can still report an API error: {"responseCode":404} sets both
                // codes to 404, and a missing code gives 200.
                responseCode = apiResponseCode = result == null ? 200 : GsonHelper.asInt(result.get("responseCode"), 200);
                completed();
            }

            @Override
            public void onFailure(String error) {
                Log.w(TAG, "%s %s failed: %s", operation, buildUri(), error);
                // On failure both response codes keep their earlier values.
                failed();
            }
        });
    }

    @Override
    protected void send() throws java.io.IOException {
        super.send();
        // The HTTP status is the default, and a JSON body's "responseCode" replaces it: status 200
        // with {"responseCode":403} gives 403.
        apiResponseCode = responseCode;
        try {
            apiResponseCode = GsonHelper.asInt(getResponseBodyAsJSONObject().get("responseCode"), responseCode);
        } catch (ParsingException e) {
            // not a JSON body: the HTTP status is all there is
        }
    }

    @Override
    protected void onReadFromCache() {
        // The value is set before parsing so that cached bytes which are not JSON still read as
        // 200.
        apiResponseCode = 200;
        try {
            responseCode = apiResponseCode = GsonHelper.asInt(getResponseBodyAsJSONObject().get("responseCode"), 200);
        } catch (ParsingException e) {
            // cached bytes that are not JSON keep 200
        }
    }

    @Override
    protected void addHeaders(HttpURLConnection connection) {
        // The app id header is sent only when an app id is set.
        if (GetSocial.getInstance().getAppId() != null) {
            connection.setRequestProperty("X-GetSocial-App-Id", GetSocial.getInstance().getAppId());
        }
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        // User headers are sent only when the session holds a USER entity.
        if (user != null) {
            connection.setRequestProperty("X-GetSocial-User", user.getGuid());
            connection.setRequestProperty("X-GetSocial-User-Secret", user.getSecret());
        }
    }
}
