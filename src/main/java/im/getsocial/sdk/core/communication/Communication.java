package im.getsocial.sdk.core.communication;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A request to a URL and its response. {@link #run()} answers from the {@link Cache} when it may,
 * else sends the request (plain HTTP here) and tells the observer.
 */
public abstract class Communication implements Runnable {

    private static final String TAG = "Communication";

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    private Method method = Method.GET;
    private String requestBody;
    private boolean preferCache = false;
    private boolean useCacheRead = true;
    private boolean shouldCache = true;
    private CommunicationObserver observer;

    protected int responseCode;
    protected byte[] responseBody;

    public abstract String getUrl();

    public void setMethod(Method method) {
        this.method = method;
    }

    protected Method getMethod() {
        return method;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /** Answer from the cache when it holds the response, without asking the server. */
    public void setPreferCache(boolean preferCache) {
        this.preferCache = preferCache;
    }

    protected boolean isPreferCache() {
        return preferCache;
    }

    /** May the response come from the cache at all (preferred, or when the server can't be reached). */
    public void setUseCacheRead(boolean useCacheRead) {
        this.useCacheRead = useCacheRead;
    }

    /** Store successful read responses in the cache. */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public void setObserver(CommunicationObserver observer) {
        this.observer = observer;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public String getResponseBodyAsString() {
        return responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
    }

    public JsonObject getResponseBodyAsJSONObject() throws ParsingException {
        return GsonHelper.parseToJsonObject(getResponseBodyAsString());
    }

    @Override
    public void run() {
        // With preferCache set, a cache hit answers and no request is sent. A miss goes on to the
        // network.
        if (preferCache && readFromCache()) {
            return;
        }
        try {
            send();
        } catch (IOException e) {
            // Only an IOException counts as no response. An HTTP error status still goes through
            // completed().
            Log.w(TAG, "%s %s failed: %s", method, getUrl(), e.getMessage());
            failed();
            return;
        }
        completed();
    }

    /**
     * Sends the request over HTTP and keeps the status and body.
     */
    protected void send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getRequestUrl()).openConnection();
        // Connecting and reading each get their own 30 s limit.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        addHeaders(connection);
        try {
            // A GET never writes a body; getRequestUrl puts it in the query instead.
            if (requestBody != null && method != Method.GET) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                Utilities.writeStream(outputStream, requestBody.getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // From status 400 up the body comes from the error stream, because getInputStream
            // throws for those. A missing stream gives an empty body, not null.
            InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = inputStream == null ? new byte[0] : Utilities.readStream(inputStream);
        } finally {
            // Disconnects even when writing or reading throws.
            connection.disconnect();
        }
    }

    /** A GET carries its body as the query parameter "body". */
    private String getRequestUrl() {
        if (method == Method.GET && !Utilities.isStringNullOrEmpty(requestBody)) {
            // Appends "&body=" when the URL already has a query, otherwise "?body=".
            return getUrl() + (getUrl().contains("?") ? "&" : "?") + "body=" + Utilities.urlEncode(requestBody);
        }
        return getUrl();
    }

    protected void addHeaders(HttpURLConnection connection) {
    }

    protected boolean isRead() {
        return method == Method.GET;
    }

    protected boolean isSuccessful() {
        return responseCode >= 200 && responseCode < 300;
    }

    /** The response is in: cache it when it should be, then tell the observer. */
    protected void completed() {
        // Only successful GETs are stored, and only once the Cache is initialized.
        if (shouldCache && isRead() && isSuccessful() && Cache.isInitialized()) {
            Cache.getInstance().cache(this);
        }
        if (observer != null) {
            observer.callOnComplete(this);
        }
    }

    /** No response: answer from the cache if allowed, else tell the observer of the failure. */
    protected void failed() {
        // A network failure can still reach the observer as a completion, with a cached body.
        if (useCacheRead && readFromCache()) {
            return;
        }
        // Cleared so that a failure never exposes an earlier response.
        responseCode = 0;
        responseBody = null;
        if (observer != null) {
            observer.callOnFailure(this);
        }
    }

    protected boolean readFromCache() {
        // The useCacheRead and GET rules are checked here, so run() and failed() share them.
        if (!useCacheRead || !isRead() || !Cache.isInitialized()) {
            return false;
        }
        try {
            responseBody = Cache.getInstance().retrieve(this);
        } catch (Cache.NoSuchEntryException e) {
            return false;
        }
        // A cache hit is always reported as 200; the status of the stored response is not kept.
        responseCode = 200;
        onReadFromCache();
        if (observer != null) {
            observer.callOnComplete(this);
        }
        return true;
    }

    protected void onReadFromCache() {
    }
}
