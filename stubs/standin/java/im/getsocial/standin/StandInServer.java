// Stand-in for the GetSocial server, written for this project's tests and example (not shipped with the SDK).
// In memory, on 127.0.0.1 only, ephemeral ports: a WAMP v2 router over a websocket ("ws://127.0.0.1:<p>/wamp")
// and the HTTP API under "http://127.0.0.1:<p>/api/", both dispatching to one route handler (Backend),
// seeded from standin/seed.json. Also serves referral links (/r/<token>) and placeholder images (/img/*, from standin/img/).
package im.getsocial.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in GetSocial server for tests and the example.
 *
 * <pre>
 * StandInServer server = StandInServer.start();   // sets getsocial.api.url and getsocial.wamp.url
 * server.act("u-bob", "activities/a19/likes", "CREATE", null);
 * server.recorded("events");
 * </pre>
 */
public final class StandInServer {

    /** Kinds of {@link #recorded(String)}. Each record is the request body plus "$app" and "$user". */
    public static final String EVENTS = "events", INSTALLS = "installs", INVITES = "invites", PUSH_TOKENS = "pushTokens",
            LANGUAGES = "languages", PUSH_MESSAGES = "pushMessages", PASSWORD_RESETS = "passwordResets",
            BUNDLES = "bundles", BUNDLE_OPENS = "bundleOpens", WAMP_AUTH = "wampAuth", UNROUTED = "unrouted";

    private static StandInServer running;

    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final WampRouter wamp;
    private final Backend backend;
    private final String base;

    /** Starts the stand-in, or returns the one already running in this class loader. */
    public static synchronized StandInServer start() {
        if (running == null) {
            running = new StandInServer();
        }
        System.setProperty("getsocial.api.url", running.apiUrl());
        System.setProperty("getsocial.wamp.url", running.wampUrl());
        return running;
    }

    /** The running stand-in, or null. */
    public static synchronized StandInServer running() {
        return running;
    }

    private StandInServer() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            backend = new Backend(base);
            httpThreads = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(httpThreads);
            http.createContext("/api/", this::api);
            http.createContext("/r/", this::referral);
            http.createContext("/img/", this::image);
            // the JDK's dispatcher thread inherits daemon status: start it from a daemon thread so no JVM waits for it
            Thread starter = new Thread(http::start, "standin-http-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            wamp = new WampRouter(backend);
            wamp.startAndWait();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in GetSocial server did not start", e);
        }
    }

    /** Closes both sockets; connected WAMP clients see their transport close. A later start() makes a new one. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
        try {
            wamp.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
        httpThreads.shutdownNow();
    }

    public String apiUrl() {
        return base + "/api/";
    }

    public String wampUrl() {
        return "ws://127.0.0.1:" + wamp.getPort() + "/wamp";
    }

    /** "http://127.0.0.1:<httpPort>", the prefix of referral URLs (/r/<token>) and images (/img/...). */
    public String baseUrl() {
        return base;
    }

    /** Reloads the seed: every change, user, notification, bundle and record is dropped. WAMP sessions stay bound by guid. */
    public void reset() {
        backend.load();
    }

    /** The AuthGame envelope of an app by key ("demo-app") or guid ("g-demo"); null when unknown. data.game.data.guid is its guid. */
    public JsonObject appByKey(String key) {
        return backend.appEnvelope(key);
    }

    /** The app guid for a key, or null. */
    public String appGuid(String key) {
        Backend.App app = backend.app(key);
        return app == null ? null : app.guid;
    }

    /** The user envelope (as the user sees themself, with authProviders), or null. */
    public JsonObject user(String guid) {
        return backend.userEnvelope(guid, guid);
    }

    /** The user envelope as another user sees it (relationshipStatus relative to the viewer), or null. */
    public JsonObject user(String guid, String viewerGuid) {
        return backend.userEnvelope(guid, viewerGuid);
    }

    /** The secret of a user (for HTTP auth or the WAMP _secret), or null. */
    public String secretOf(String guid) {
        Backend.User u = backend.user(guid);
        return u == null ? null : u.secret;
    }

    /** The push token and language a user registered (users/g/pushnotifications), {null, null} when none. */
    public String[] pushRegistrationOf(String guid) {
        Backend.User u = backend.user(guid);
        return u == null ? new String[2] : new String[]{u.pushToken, u.language};
    }

    /** Creates a user in demo-app; returns its guid (secret: {@link #secretOf}). */
    public String createUser(String displayName) {
        return backend.newUser("demo-app", null, null, displayName).guid;
    }

    /**
     * Runs a route as a user (null: no user), in that user's app, through the same handler as WAMP and HTTP.
     * operation: READ, CREATE, UPDATE or DELETE. Returns the reply body, with "responseCode".
     */
    public JsonObject act(String userGuid, String path, String operation, JsonObject body) {
        Backend.User u = backend.user(userGuid);
        return backend.handle(new Backend.Ctx(u == null ? "demo-app" : u.appKey, userGuid), path, operation,
                body == null ? new JsonObject() : body.deepCopy());
    }

    /** Snapshots of what clients sent: see the kind constants (EVENTS, INSTALLS, INVITES, PUSH_TOKENS, ...). */
    public List<JsonObject> recorded(String kind) {
        return backend.recorded(kind);
    }

    /** The referral data stored under a bundle token, or null. */
    public JsonObject bundle(String token) {
        return backend.bundle(token);
    }

    /** Sends an INVOCATION of "pri/subscriber/<guid>" with these kwargs to the session that registered it. */
    public boolean invokeSubscriber(String userGuid, JsonObject kwargs) {
        return wamp.invoke("pri/subscriber/" + userGuid, kwargs);
    }

    /** Publishes an EVENT with these kwargs to every subscriber of the topic; returns the publication id. */
    public long publish(String topic, JsonObject kwargs) {
        return wamp.publish(topic, null, kwargs, null);
    }

    /** Guids of the users whose WAMP sessions are open and authenticated. */
    public List<String> connectedUsers() {
        return wamp.authenticatedUsers();
    }

    /** The WAMP auth _secret the SDK sends: sha1hex(appId:userSecret:SHARED_SECRET):appId:userSecret. */
    public static String authSecret(String appId, String userSecret) {
        return Backend.sha1(appId + ":" + userSecret + ":" + Backend.SHARED_SECRET) + ":" + appId + ":" + userSecret;
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
            String text = readBody(exchange);
            String query = exchange.getRequestURI().getRawQuery();
            if (text.trim().isEmpty() && query != null) {
                for (String parameter : query.split("&")) {
                    if (parameter.startsWith("body=")) {
                        text = URLDecoder.decode(parameter.substring("body=".length()), StandardCharsets.UTF_8);
                    }
                }
            }
            JsonObject body = new JsonObject();
            if (!text.trim().isEmpty()) {
                JsonElement parsed = JsonParser.parseString(text);
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : body;
            }
            String operation = operationOf(exchange.getRequestMethod()); // a body's "_operation" wins
            if (body.has("_operation")) {
                operation = body.remove("_operation").getAsString();
            }
            String appKey = exchange.getRequestHeaders().getFirst("X-GetSocial-App-Id");
            String guid = exchange.getRequestHeaders().getFirst("X-GetSocial-User");
            String secret = exchange.getRequestHeaders().getFirst("X-GetSocial-User-Secret");
            JsonObject reply;
            if (guid != null && !path.equals("auth") && (backend.user(guid) == null || !backend.user(guid).secret.equals(secret))) {
                reply = Backend.err(401, "X-GetSocial-User / X-GetSocial-User-Secret do not match a user");
            } else {
                reply = backend.handle(new Backend.Ctx(appKey, guid), path, operation, body);
            }
            int code = reply.get("responseCode").getAsInt();
            respond(exchange, code >= 200 && code < 600 ? code : 200, "application/json; charset=utf-8",
                    reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            respond(exchange, 500, "application/json; charset=utf-8",
                    Backend.err(500, "stand-in failed: " + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void referral(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String token = exchange.getRequestURI().getPath().substring("/r/".length());
        JsonObject data = backend.bundle(token);
        String page = data == null ? "unknown invite link" : "<html><body>GetSocial stand-in invite link " + token + "</body></html>";
        respond(exchange, data == null ? 404 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A placeholder image from standin/img/; "<image>_thumbnail" is the image itself. */
    private void image(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String name = exchange.getRequestURI().getPath().substring("/img/".length()).replace("_thumbnail", "");
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/img/" + name)) {
            if (in == null) {
                respond(exchange, 404, "text/plain; charset=utf-8", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, "image/png", in.readAllBytes());
            }
        }
    }

    private static String operationOf(String method) {
        switch (method.toUpperCase()) {
            case "POST":
                return "CREATE";
            case "PUT":
                return "UPDATE";
            case "DELETE":
                return "DELETE";
            default:
                return "READ";
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
