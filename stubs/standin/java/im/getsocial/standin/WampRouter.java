// Stand-in for the GetSocial server, written for this project's tests and example (not shipped with the SDK).
// A small WAMP v2 JSON router (sub-protocol "wamp.2.json", realm "getsocial") on Java-WebSocket:
// HELLO/WELCOME, GOODBYE, CALL -> RESULT/ERROR (API calls go to Backend, "auth" binds the session to a user),
// REGISTER/UNREGISTER + INVOCATION (never waits for YIELD), SUBSCRIBE/UNSUBSCRIBE, PUBLISH -> PUBLISHED + EVENT.
package im.getsocial.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Attaches one Session to each socket and keeps three shared maps (topic to subscription id,
 * subscription id to sockets, procedure to the owning socket and registration id). Message
 * handling fills these maps, and forget empties them when a socket closes or sends GOODBYE. Every
 * session, registration, subscription, publication and invocation id comes from the one counter.
 */
final class WampRouter extends WebSocketServer {

    static final int HELLO = 1, WELCOME = 2, ABORT = 3, GOODBYE = 6, ERROR = 8, PUBLISH = 16, PUBLISHED = 17,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, UNSUBSCRIBED = 35, EVENT = 36, CALL = 48, RESULT = 50,
            REGISTER = 64, REGISTERED = 65, UNREGISTER = 66, UNREGISTERED = 67, INVOCATION = 68, YIELD = 70;

    /** One WAMP session per websocket. */
    static final class Session {
        final long id;
        volatile Backend.Ctx ctx;
        volatile boolean welcomed;

        Session(long id) {
            this.id = id;
        }
    }

    private final Backend backend;
    private final AtomicLong ids = new AtomicLong(1000);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final Map<String, Long> topicIds = new ConcurrentHashMap<>();                 // topic -> subscription id
    private final Map<Long, Set<WebSocket>> subscribers = new ConcurrentHashMap<>();      // subscription id -> sockets
    private final Map<String, Object[]> registrations = new ConcurrentHashMap<>();        // procedure -> {socket, reg id}
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-wamp-flush");
        t.setDaemon(true);
        return t;
    });

    WampRouter(Backend backend) {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(new Draft_6455(
                Collections.<IExtension>emptyList(),
                Arrays.<IProtocol>asList(new Protocol("wamp.2.json"), new Protocol("")))));
        this.backend = backend;
        setReuseAddr(true);
        setDaemon(true);
    }

    int startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("the stand-in WAMP router did not start", startError);
        }
        return getPort();
    }

    @Override
    public void onStart() {
        // Java-WebSocket 1.5.7 race: the selector thread's doWrite() resets the interest to OP_READ after draining a
        // connection's queue and can overwrite a concurrent onWriteDemand(), leaving a sent message queued until the
        // next write. Re-raise the write demand of any connection that still has queued frames.
        flusher.scheduleWithFixedDelay(() -> {
            for (WebSocket s : getConnections()) {
                if (s.isOpen() && !((WebSocketImpl) s).outQueue.isEmpty()) {
                    onWriteDemand(s);
                }
            }
        }, 10, 10, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    /** Stops the router: every connection is closed. */
    void close() throws InterruptedException {
        flusher.shutdownNow();
        stop(1000);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session(ids.incrementAndGet()));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        forget(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            System.err.println("stand-in WAMP router: " + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session session = conn.getAttachment();
        JsonArray m;
        try {
            m = JsonParser.parseString(text).getAsJsonArray();
        } catch (RuntimeException e) {
            conn.close(CloseFrame.REFUSE, "not a WAMP JSON message");
            return;
        }
        int type = m.get(0).getAsInt();
        if (type != HELLO && !session.welcomed) {
            conn.close(CloseFrame.PROTOCOL_ERROR, "HELLO first");
            return;
        }
        switch (type) {
            case HELLO:
                if (!"getsocial".equals(m.get(1).getAsString())) {
                    send(conn, ABORT, new JsonObject(), "wamp.error.no_such_realm");
                    conn.close();
                    return;
                }
                session.welcomed = true;
                JsonObject roles = new JsonObject();
                roles.add("broker", new JsonObject());
                roles.add("dealer", new JsonObject());
                JsonObject details = new JsonObject();
                details.add("roles", roles);
                send(conn, WELCOME, session.id, details);
                break;
            case GOODBYE:
                forget(conn);
                session.welcomed = false;
                send(conn, GOODBYE, new JsonObject(), "wamp.close.goodbye_and_out");
                break;
            case CALL:
                call(conn, session, m);
                break;
            case REGISTER: {
                String procedure = m.get(3).getAsString();
                long reg = ids.incrementAndGet();
                // A second REGISTER of a procedure that is already taken replaces the earlier
                // owner here, whereas a WAMP router answers it with ERROR
                // wamp.error.procedure_already_exists.
                registrations.put(procedure, new Object[]{conn, reg}); // a reconnecting client takes it over
                send(conn, REGISTERED, m.get(1), reg);
                break;
            }
            case UNREGISTER: {
                long reg = m.get(2).getAsLong();
                registrations.values().removeIf(r -> r[0] == conn && (Long) r[1] == reg);
                // UNREGISTERED is sent even when no matching registration was removed, whereas
                // WAMP answers an unknown registration id with ERROR
                // wamp.error.no_such_registration.
                send(conn, UNREGISTERED, m.get(1));
                break;
            }
            case SUBSCRIBE: {
                long sub = topicIds.computeIfAbsent(m.get(3).getAsString(), t -> ids.incrementAndGet());
                subscribers.computeIfAbsent(sub, s -> ConcurrentHashMap.newKeySet()).add(conn);
                send(conn, SUBSCRIBED, m.get(1), sub);
                break;
            }
            case UNSUBSCRIBE: {
                Set<WebSocket> set = subscribers.get(m.get(2).getAsLong());
                if (set != null) {
                    set.remove(conn);
                }
                // UNSUBSCRIBED is likewise sent for an unknown subscription id, whereas WAMP
                // replies with ERROR wamp.error.no_such_subscription.
                send(conn, UNSUBSCRIBED, m.get(1));
                break;
            }
            case PUBLISH: {
                JsonObject options = m.get(2).getAsJsonObject();
                boolean excludeMe = !options.has("exclude_me") || options.get("exclude_me").getAsBoolean();
                long publication = publish(m.get(3).getAsString(), arg(m, 4), arg(m, 5), excludeMe ? conn : null);
                if (options.has("acknowledge") && options.get("acknowledge").getAsBoolean()) {
                    send(conn, PUBLISHED, m.get(1), publication);
                }
                break;
            }
            case YIELD:
            case ERROR:
            default:
                break; // answers to INVOCATIONs are not awaited
        }
    }

    private void call(WebSocket conn, Session session, JsonArray m) {
        JsonElement request = m.get(1);
        String procedure = m.get(3).getAsString();
        JsonElement kwargsElement = arg(m, 5);
        JsonObject kwargs = kwargsElement != null && kwargsElement.isJsonObject() ? kwargsElement.getAsJsonObject() : new JsonObject();
        if (procedure.equals("auth")) {
            Backend.Ctx ctx = backend.wampAuth(kwargs);
            if (ctx == null) {
                send(conn, ERROR, CALL, request, new JsonObject(), "wamp.error.not_authorized", array("auth failed: bad _secret, app or user"));
                return;
            }
            session.ctx = ctx;
            send(conn, RESULT, request, new JsonObject(), new JsonArray(), new JsonObject());
            return;
        }
        Object[] registration = registrations.get(procedure);
        if (registration != null) {
            send((WebSocket) registration[0], INVOCATION, ids.incrementAndGet(), registration[1], new JsonObject(),
                    arg(m, 4) != null ? arg(m, 4) : new JsonArray(), kwargs);
            // The caller gets an empty RESULT at once, not the callee's YIELD arguments that a
            // WAMP dealer would relay.
            send(conn, RESULT, request, new JsonObject(), new JsonArray(), new JsonObject());
            return;
        }
        String operation = kwargs.has("_operation") ? kwargs.get("_operation").getAsString() : "READ";
        JsonObject body = kwargs.deepCopy();
        body.remove("_operation");
        JsonObject reply;
        try {
            reply = backend.handle(session.ctx, procedure, operation, body);
        } catch (RuntimeException e) {
            reply = Backend.err(500, "stand-in failed: " + e);
        }
        send(conn, RESULT, request, new JsonObject(), new JsonArray(), reply);
    }

    /** Sends an INVOCATION of "pri/subscriber/<guid>" to the session that registered it; false when none did. */
    boolean invoke(String procedure, JsonObject kwargs) {
        Object[] registration = registrations.get(procedure);
        if (registration == null || !((WebSocket) registration[0]).isOpen()) {
            return false;
        }
        send((WebSocket) registration[0], INVOCATION, ids.incrementAndGet(), registration[1], new JsonObject(), new JsonArray(),
                kwargs == null ? new JsonObject() : kwargs);
        return true;
    }

    long publish(String topic, JsonElement args, JsonElement kwargs, WebSocket exclude) {
        long publication = ids.incrementAndGet();
        Long sub = topicIds.get(topic);
        Set<WebSocket> set = sub == null ? null : subscribers.get(sub);
        if (set != null) {
            for (WebSocket s : new ArrayList<>(set)) {
                if (s != exclude && s.isOpen()) {
                    send(s, EVENT, sub, publication, new JsonObject(), args != null ? args : new JsonArray(),
                            kwargs != null ? kwargs : new JsonObject());
                }
            }
        }
        return publication;
    }

    /** User guids whose WAMP sessions have passed "auth" and are still open. */
    List<String> authenticatedUsers() {
        List<String> list = new ArrayList<>();
        for (WebSocket s : getConnections()) {
            Session session = s.getAttachment();
            if (s.isOpen() && session != null && session.ctx != null) {
                list.add(session.ctx.userGuid);
            }
        }
        return list;
    }

    private void forget(WebSocket conn) {
        registrations.values().removeIf(r -> r[0] == conn);
        for (Set<WebSocket> set : subscribers.values()) {
            set.remove(conn);
        }
        Session session = conn.getAttachment();
        if (session != null) {
            session.ctx = null;
        }
    }

    private static JsonElement arg(JsonArray m, int index) {
        return m.size() > index ? m.get(index) : null;
    }

    private static JsonArray array(String text) {
        JsonArray a = new JsonArray();
        a.add(text);
        return a;
    }

    private static void send(WebSocket conn, Object... parts) {
        JsonArray a = new JsonArray();
        for (Object p : parts) {
            if (p instanceof JsonElement) {
                a.add((JsonElement) p);
            } else if (p instanceof Number) {
                a.add((Number) p);
            } else {
                a.add(String.valueOf(p));
            }
        }
        if (conn.isOpen()) {
            conn.send(a.toString());
        }
    }
}
