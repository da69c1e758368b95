// Stand-in for the GetSocial server, written for this project's tests and example (not shipped with the SDK).
// The one in-memory route handler that both the WAMP router and the HTTP API dispatch to:
// (path, operation, body) -> reply JSON carrying "responseCode".
package im.getsocial.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

final class Backend {

    /** The SDK's compile-time constant (inlined by javac, so GetSocial itself is never loaded here). */
    static final String SHARED_SECRET = im.getsocial.sdk.core.GetSocial.SHARED_SECRET;

    /** Who a request acts as: an app key and a user guid, either may be null. Resolved at each call. */
    static final class Ctx {
        final String appKey;
        final String userGuid;

        Ctx(String appKey, String userGuid) {
            this.appKey = appKey;
            this.userGuid = userGuid;
        }
    }

    static final class App {
        String key, guid, name, avatar;
        JsonObject properties, developer, push;
        JsonArray inviteProviders;
    }

    static final class User {
        String guid, secret, name, avatar, email, appKey, pushToken, platform, language;
        JsonObject properties = new JsonObject();
        final Map<String, String> identities = new LinkedHashMap<>();
        final Map<String, Long> following = new LinkedHashMap<>(); // followed guid -> order
        long counterResetId;
    }

    static final class Act {
        String id, appKey, owner, target;
        long created, order;
        JsonObject properties = new JsonObject();
        List<String> tags = new ArrayList<>();
        final Map<String, long[]> likes = new LinkedHashMap<>(); // liker -> {order, date}
    }

    static final class Notif {
        String guid, recipient, origin, type, subjectActivity, subjectUser, status = "0";
        long id, created;
    }

    static final class Board {
        String id, appKey, name, units, direction, format;
        final Map<String, Integer> scores = new LinkedHashMap<>();
    }

    private final String base;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Act> acts = new LinkedHashMap<>();
    private final List<Notif> notifs = new ArrayList<>();
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, JsonObject> bundles = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private long clock; // orders activities, likes and follows: seconds * 1000, then +1 per live change

    Backend(String base) {
        this.base = base;
        load();
    }

    // ---------------------------------------------------------------- seed

    synchronized void load() {
        apps.clear();
        users.clear();
        acts.clear();
        notifs.clear();
        boards.clear();
        bundles.clear();
        records.clear();
        clock = 0;
        JsonObject seed = JsonParser.parseString(readSeed().replace("${base}", base)).getAsJsonObject();
        long now = now();
        for (JsonElement e : seed.getAsJsonArray("apps")) {
            JsonObject o = e.getAsJsonObject();
            App a = new App();
            a.key = str(o, "key");
            a.guid = str(o, "guid");
            a.name = str(o, "name");
            a.avatar = str(o, "avatar");
            a.properties = o.getAsJsonObject("properties");
            a.developer = o.getAsJsonObject("developer");
            a.push = o.getAsJsonObject("push");
            a.inviteProviders = o.getAsJsonArray("inviteProviders");
            apps.put(a.key, a);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "app"), str(o, "guid"), str(o, "secret"), str(o, "display_name"));
            u.avatar = str(o, "avatar");
            u.email = str(o, "email");
            for (Map.Entry<String, JsonElement> id : o.getAsJsonObject("identities").entrySet()) {
                u.identities.put(id.getKey(), id.getValue().getAsString());
            }
        }
        // seeded likes, comments and follows raise notifications like live ones, in time order
        List<Object[]> events = new ArrayList<>(); // {time, type, origin, recipient, activity, user}
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            JsonObject o = e.getAsJsonObject();
            long t = now - o.get("minutesAgo").getAsLong() * 60;
            events.add(new Object[]{t, "FOLLOW", str(o, "follower"), str(o, "followed"), null, str(o, "follower")});
        }
        for (JsonElement e : seed.getAsJsonArray("activities")) {
            JsonObject o = e.getAsJsonObject();
            Act a = seedActivity(o, apps.get(str(o, "app")).guid, str(o, "app"), now, events);
            JsonArray comments = o.has("comments") ? o.getAsJsonArray("comments") : new JsonArray();
            for (JsonElement c : comments) {
                Act comment = seedActivity(c.getAsJsonObject(), a.id, a.appKey, now, events);
                events.add(new Object[]{comment.created, "COMMENT", comment.owner, a.owner, a.id, null});
            }
        }
        for (JsonElement e : seed.getAsJsonArray("leaderboards")) {
            JsonObject o = e.getAsJsonObject();
            Board b = new Board();
            b.id = str(o, "id");
            b.appKey = str(o, "app");
            b.name = str(o, "name");
            b.units = str(o, "units");
            b.direction = str(o, "direction");
            b.format = str(o, "format");
            for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("scores").entrySet()) {
                b.scores.put(s.getKey(), s.getValue().getAsInt());
            }
            boards.put(b.id, b);
        }
        events.sort(Comparator.comparingLong(ev -> (Long) ev[0]));
        for (Object[] ev : events) {
            String type = (String) ev[1];
            if (type.equals("FOLLOW")) {
                users.get((String) ev[2]).following.put((String) ev[3], (Long) ev[0] * 1000);
            }
            notify((String) ev[3], (String) ev[2], type, (String) ev[4], (String) ev[5], (Long) ev[0]);
        }
    }

    private Act seedActivity(JsonObject o, String target, String appKey, long now, List<Object[]> events) {
        Act a = new Act();
        a.id = str(o, "id");
        a.appKey = appKey;
        a.owner = str(o, "owner");
        a.target = target;
        a.created = now - o.get("minutesAgo").getAsLong() * 60;
        a.order = a.created * 1000;
        a.properties.addProperty("text", str(o, "text"));
        if (o.has("image")) {
            JsonArray images = new JsonArray();
            images.add(str(o, "image"));
            a.properties.add("image_list", images);
        }
        if (o.has("button_text")) {
            a.properties.addProperty("button_text", str(o, "button_text"));
            a.properties.addProperty("action", str(o, "action"));
        }
        if (o.has("tags")) {
            for (JsonElement t : o.getAsJsonArray("tags")) {
                a.tags.add(t.getAsString());
            }
        }
        if (o.has("likes")) {
            long t = a.created + 60;
            for (JsonElement l : o.getAsJsonArray("likes")) {
                a.likes.put(l.getAsString(), new long[]{t * 1000, t});
                events.add(new Object[]{t, "LIKE", l.getAsString(), a.owner, a.id, null});
                t++;
            }
        }
        acts.put(a.id, a);
        return a;
    }

    private static String readSeed() {
        try (InputStream in = Backend.class.getResourceAsStream("/standin/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("standin/seed.json is not on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- direct access for StandInServer

    synchronized App app(String keyOrGuid) {
        if (keyOrGuid == null) {
            return null;
        }
        App a = apps.get(keyOrGuid);
        if (a != null) {
            return a;
        }
        for (App candidate : apps.values()) {
            if (candidate.guid.equals(keyOrGuid)) {
                return candidate;
            }
        }
        return null;
    }

    synchronized User user(String guid) {
        return guid == null ? null : users.get(guid);
    }

    synchronized User newUser(String appKey, String guid, String secret, String displayName) {
        User u = new User();
        u.guid = guid != null ? guid : "u" + randomHex(12);
        u.secret = secret != null ? secret : randomHex(32);
        u.name = displayName != null ? displayName : "Player " + u.guid.substring(1, 5);
        u.avatar = base + "/img/default-avatar.png";
        u.appKey = appKey;
        users.put(u.guid, u);
        return u;
    }

    synchronized void record(String kind, JsonObject entry) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    synchronized List<JsonObject> recorded(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : records.getOrDefault(kind, Collections.<JsonObject>emptyList())) {
            list.add(o.deepCopy());
        }
        return list;
    }

    synchronized JsonObject appEnvelope(String keyOrGuid) {
        App a = app(keyOrGuid);
        return a == null ? null : appEnv(a);
    }

    synchronized JsonObject userEnvelope(String guid, String viewerGuid) {
        User u = users.get(guid);
        return u == null ? null : userEnv(u, users.get(viewerGuid));
    }

    /** WAMP "auth": checks _secret = sha1(appId:userSecret:SHARED_SECRET):appId:userSecret and _guid; null when it fails. */
    synchronized Ctx wampAuth(JsonObject kwargs) {
        String[] parts = str(kwargs, "_secret") == null ? new String[0] : str(kwargs, "_secret").split(":", 3);
        if (parts.length != 3 || !parts[0].equalsIgnoreCase(sha1(parts[1] + ":" + parts[2] + ":" + SHARED_SECRET))) {
            return null;
        }
        App a = app(parts[1]);
        User u = users.get(str(kwargs, "_guid"));
        if (a == null || u == null || !u.secret.equals(parts[2])) {
            return null;
        }
        JsonObject rec = new JsonObject();
        rec.addProperty("app", a.key);
        rec.addProperty("user", u.guid);
        rec.add("attribs", kwargs.has("_attribs") ? kwargs.get("_attribs") : new JsonObject());
        record("wampAuth", rec);
        return new Ctx(a.key, u.guid);
    }

    // ---------------------------------------------------------------- routes

    synchronized JsonObject handle(Ctx ctx, String path, String op, JsonObject body) {
        String[] s = segments(path);
        op = op == null ? "READ" : op.toUpperCase();
        body = body == null ? new JsonObject() : body;
        App app = ctx == null ? null : app(ctx.appKey);
        User me = ctx == null ? null : users.get(ctx.userGuid);
        boolean known = true;

        if (is(s, "auth")) {
            if (op.equals("CREATE")) return auth(body, app);
        } else if (is(s, "batch")) {
            return batch(ctx, body);
        } else if (is(s, "users", "authprovider", "*", "**")) {
            if (op.equals("READ")) {
                String id = String.join("/", java.util.Arrays.copyOfRange(s, 3, s.length));
                User holder = holder(s[2].toLowerCase(), id);
                if (holder == null) return err(404, "no user with " + s[2] + " id " + id);
                JsonObject data = new JsonObject();
                data.addProperty("guid_user", holder.guid);
                return reply(200, data);
            }
        } else if (is(s, "users", "*")) {
            if (op.equals("READ")) return users.containsKey(s[1]) ? withCode(userEnv(users.get(s[1]), me), 200) : err(404, "no user " + s[1]);
        } else if (is(s, "users", "*", "games", "*", "authproviders")) {
            if (op.equals("READ")) {
                User u = users.get(s[1]);
                if (u == null) return err(404, "no user " + s[1]);
                return reply(200, mapToJson(u.identities));
            }
        } else if (is(s, "users", "*", "followers", "users") || is(s, "users", "*", "following", "users")) {
            if (op.equals("READ")) return relations(s[1], s[2].equals("followers"), me, body);
        } else if (is(s, "users", "*", "followers")) {
            if (op.equals("CREATE") || op.equals("DELETE")) return follow(me, s[1], op.equals("CREATE"));
        } else if (is(s, "users", "*", "authproviders", "*")) {
            if (op.equals("UPDATE")) return addIdentity(s[1], s[3].toLowerCase(), body);
            if (op.equals("DELETE")) return removeIdentity(s[1], s[3].toLowerCase());
        } else if (is(s, "users", "*", "pushnotifications")) {
            if (op.equals("CREATE") || op.equals("UPDATE")) return pushRegistration(s[1], op.equals("CREATE"), body);
        } else if (is(s, "activities", "*", "likes")) {
            if (op.equals("READ")) return likers(s[1], me, body);
            if (op.equals("CREATE") || op.equals("DELETE")) return like(me, s[1], op.equals("CREATE"));
        } else if (is(s, "activities", "*")) {
            if (op.equals("READ")) return acts.containsKey(s[1]) ? withCode(actEnv(acts.get(s[1]), me), 200) : err(404, "no activity " + s[1]);
        } else if (is(s, "activities")) {
            if (op.equals("READ")) return listActivities(str(body, "target"), null, me, body);
            if (op.equals("CREATE")) return post(me, body);
        } else if (is(s, "games", "*", "activities", "*")) {
            if (op.equals("READ")) {
                App feedApp = app(s[1]);
                if (feedApp == null) return err(404, "no app " + s[1]);
                String group = s[3].equals("recent") ? null : s[3];
                return listActivities(feedApp.guid, group, me, body);
            }
        } else if (is(s, "games", "*", "saves")) {
            if (op.equals("READ")) return app(s[1]) == null ? err(404, "no app " + s[1]) : reply(200, new JsonObject());
        } else if (is(s, "notifications")) {
            if (op.equals("READ")) return listNotifications(me, body);
        } else if (is(s, "notifications", "counter")) {
            if (op.equals("READ")) return counter(me);
            if (op.equals("DELETE")) return resetCounter(me);
        } else if (is(s, "notifications", "*")) {
            if (op.equals("UPDATE")) return markRead(me, s[1], body);
        } else if (is(s, "pushnotifications")) {
            if (op.equals("CREATE")) return recordAndReply("pushMessages", app, me, body, 201);
        } else if (is(s, "resetpassword")) {
            if (op.equals("CREATE")) {
                for (User u : users.values()) {
                    if (u.email != null && u.email.equalsIgnoreCase(str(body, "email"))) {
                        return recordAndReply("passwordResets", app, u, body, 201);
                    }
                }
                return err(404, "no user with email " + str(body, "email"));
            }
        } else if (is(s, "bundles")) {
            if (op.equals("CREATE")) return createBundle(app, me, body);
        } else if (is(s, "bundles", "*")) {
            if (op.equals("UPDATE") || op.equals("READ")) {
                JsonObject data = bundles.get(s[1]);
                if (data == null) return err(404, "no bundle " + s[1]);
                JsonObject rec = new JsonObject();
                rec.addProperty("token", s[1]);
                recordAndReply("bundleOpens", app, me, rec, 200);
                return reply(200, data.deepCopy());
            }
        } else if (is(s, "analytics", "events")) {
            if (op.equals("CREATE")) return recordAndReply("events", app, me, body, 201);
        } else if (is(s, "installs")) {
            if (op.equals("CREATE")) return recordAndReply("installs", app, me, body, 201);
        } else if (is(s, "invites")) {
            if (op.equals("CREATE")) return recordAndReply("invites", app, me, body, 201);
        } else if (is(s, "leaderboards")) {
            if (op.equals("READ")) return listBoards(app, me, body);
        } else if (is(s, "leaderboards", "*")) {
            if (op.equals("READ")) return boards.containsKey(s[1]) ? withCode(boardEnv(boards.get(s[1]), me), 200) : err(404, "no leaderboard " + s[1]);
        } else if (is(s, "leaderboards", "*", "scores")) {
            if (op.equals("READ")) return scores(s[1], me, body);
        } else {
            known = false;
        }
        JsonObject rec = new JsonObject();
        rec.addProperty("path", path);
        rec.addProperty("operation", op);
        rec.add("body", body.deepCopy());
        record("unrouted", rec);
        return known ? err(405, op + " is not served on " + path) : err(404, "no route " + path);
    }

    private JsonObject auth(JsonObject body, App headerApp) {
        App a = body.has("app_id") ? app(str(body, "app_id")) : headerApp;
        if (a == null) return err(404, "unknown app " + str(body, "app_id"));
        User u = users.get(str(body, "user_guid"));
        if (u == null || !u.secret.equals(str(body, "user_secret"))) {
            u = newUser(a.key, null, null, null);
        }
        JsonObject data = new JsonObject();
        data.add("session", sessionEnv(u));
        data.add("user", userEnv(u, u));
        data.add("app", appEnv(a));
        return reply(200, data);
    }

    private JsonObject batch(Ctx ctx, JsonObject body) {
        JsonArray out = new JsonArray();
        String pattern = str(body, "pattern");
        if (pattern != null && body.has("parameters")) {
            for (JsonElement p : body.getAsJsonArray("parameters")) {
                JsonObject r = handle(ctx, pattern.replace("*", p.getAsString()), "READ", null);
                if (r.get("responseCode").getAsInt() == 200) {
                    r.remove("responseCode");
                    out.add(r);
                }
            }
        }
        return reply(200, out);
    }

    private JsonObject relations(String guid, boolean followers, User viewer, JsonObject body) {
        User u = users.get(guid);
        if (u == null) return err(404, "no user " + guid);
        List<User> list = new ArrayList<>();
        if (followers) {
            List<Object[]> withOrder = new ArrayList<>();
            for (User f : users.values()) {
                if (f.following.containsKey(guid)) withOrder.add(new Object[]{f.following.get(guid), f});
            }
            withOrder.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
            for (Object[] o : withOrder) list.add((User) o[1]);
        } else {
            List<String> followed = new ArrayList<>(u.following.keySet());
            Collections.reverse(followed);
            for (String g : followed) list.add(users.get(g));
        }
        JsonArray out = new JsonArray();
        for (User f : page(list, body, x -> x.guid)) out.add(userEnv(f, viewer));
        return reply(200, out);
    }

    private JsonObject follow(User me, String guid, boolean follow) {
        if (me == null) return err(401, "no user in the session");
        User target = users.get(guid);
        if (target == null) return err(404, "no user " + guid);
        if (target == me) return err(400, "a user cannot follow themself");
        if (follow && !me.following.containsKey(guid)) {
            me.following.put(guid, tick());
            notify(guid, me.guid, "FOLLOW", null, me.guid, now());
        } else if (!follow) {
            me.following.remove(guid);
        }
        return withCode(userEnv(target, me), 200);
    }

    private JsonObject addIdentity(String guid, String provider, JsonObject body) {
        User u = users.get(guid);
        if (u == null) return err(404, "no user " + guid);
        JsonObject info = body.has("info") && body.get("info").isJsonObject() ? body.getAsJsonObject("info") : new JsonObject();
        if (provider.equals("user_info")) {
            if (!u.secret.equals(str(info, "token"))) return err(401, "wrong token for user_info");
            if (info.has("display_name")) u.name = str(info, "display_name");
            if (info.has("avatar")) u.avatar = str(info, "avatar");
            return withCode(userEnv(u, u), 200);
        }
        String id = str(info, "user_id") != null ? str(info, "user_id")
                : str(info, "external_user_id") != null ? str(info, "external_user_id") : str(info, "token");
        if (id == null) return err(400, "identity info has no user_id, external_user_id or token");
        User holder = holder(provider, id);
        int resolution = body.has("resolution") ? body.get("resolution").getAsInt() : 0;
        if (holder == null || holder == u || resolution == 1) {
            if (holder != null) holder.identities.remove(provider);
            u.identities.put(provider, id);
            if (info.has("display_name") && holder == null) u.name = str(info, "display_name");
            if (info.has("avatar") && holder == null) u.avatar = str(info, "avatar");
            return withCode(userEnv(u, u), 200);
        }
        JsonObject data = new JsonObject();
        if (resolution == 2) {
            data.add("session", sessionEnv(holder));
            data.add("user", userEnv(holder, holder));
            return reply(200, data);
        }
        data.add("user", userEnv(holder, u));
        JsonObject conflict = reply(409, data);
        conflict.add("error", err(409, provider + " id " + id + " belongs to " + holder.guid).get("error"));
        return conflict;
    }

    private JsonObject removeIdentity(String guid, String provider) {
        User u = users.get(guid);
        if (u == null) return err(404, "no user " + guid);
        if (u.identities.remove(provider) == null) return err(404, "user " + guid + " has no " + provider + " identity");
        return withCode(userEnv(u, u), 200);
    }

    private JsonObject pushRegistration(String guid, boolean create, JsonObject body) {
        User u = users.get(guid);
        if (u == null) return err(404, "no user " + guid);
        if (create) {
            u.pushToken = str(body, "token");
            u.platform = str(body, "platform");
        }
        if (body.has("language")) u.language = str(body, "language");
        return recordAndReply(create ? "pushTokens" : "languages", app(u.appKey), u, body, create ? 201 : 200);
    }

    private JsonObject likers(String id, User viewer, JsonObject body) {
        Act a = acts.get(id);
        if (a == null) return err(404, "no activity " + id);
        List<String> likers = new ArrayList<>(a.likes.keySet());
        likers.sort((x, y) -> Long.compare(a.likes.get(y)[0], a.likes.get(x)[0]));
        JsonArray out = new JsonArray();
        for (String g : page(likers, body, x -> x)) out.add(userEnv(users.get(g), viewer));
        return reply(200, out);
    }

    private JsonObject like(User me, String id, boolean like) {
        if (me == null) return err(401, "no user in the session");
        Act a = acts.get(id);
        if (a == null) return err(404, "no activity " + id);
        if (like && !a.likes.containsKey(me.guid)) {
            a.likes.put(me.guid, new long[]{tick(), now()});
            notify(a.owner, me.guid, "LIKE", a.id, null, now());
        } else if (!like) {
            a.likes.remove(me.guid);
        }
        return withCode(actEnv(a, me), 200);
    }

    private JsonObject post(User me, JsonObject body) {
        User owner = me != null ? me : users.get(str(body, "owner"));
        if (owner == null) return err(401, "no user in the session");
        String target = str(body, "target");
        App app = app(target);
        Act parent = target == null ? null : acts.get(target);
        if (app == null && parent == null) return err(404, "no app or activity " + target);
        Act a = new Act();
        a.id = "a" + randomHex(12);
        a.appKey = app != null ? app.key : parent.appKey;
        a.owner = owner.guid;
        a.target = app != null ? app.guid : parent.id;
        a.created = now();
        a.order = tick();
        JsonElement props = body.get("properties");
        if (props != null && props.isJsonPrimitive()) {
            props = JsonParser.parseString(props.getAsString());
        }
        if (props != null && props.isJsonObject()) a.properties = props.getAsJsonObject();
        if (body.has("tags") && body.get("tags").isJsonArray()) {
            for (JsonElement t : body.getAsJsonArray("tags")) a.tags.add(t.getAsString());
        }
        acts.put(a.id, a);
        if (parent != null) notify(parent.owner, owner.guid, "COMMENT", parent.id, null, a.created);
        return withCode(actEnv(a, owner), 200);
    }

    private long tick() {
        clock = Math.max(clock + 1, now() * 1000);
        return clock;
    }

    private JsonObject listActivities(String target, String group, User viewer, JsonObject body) {
        if (target == null || (app(target) == null && !acts.containsKey(target))) return err(404, "no app or activity " + target);
        String targetId = app(target) != null ? app(target).guid : target;
        List<Act> list = new ArrayList<>();
        for (Act a : acts.values()) {
            if (a.target.equals(targetId) && (group == null || a.tags.contains(group))) list.add(a);
        }
        list.sort((x, y) -> Long.compare(y.order, x.order));
        JsonArray out = new JsonArray();
        for (Act a : page(list, body, x -> x.id)) out.add(actEnv(a, viewer));
        return reply(200, out);
    }

    private JsonObject listNotifications(User me, JsonObject body) {
        if (me == null) return err(401, "no user in the session");
        List<Notif> list = new ArrayList<>();
        for (Notif n : notifs) {
            if (n.recipient.equals(me.guid)) list.add(n);
        }
        Collections.reverse(list);
        JsonArray out = new JsonArray();
        for (Notif n : page(list, body, x -> x.guid)) out.add(notifEnv(n, me));
        return reply(200, out);
    }

    private JsonObject counter(User me) {
        if (me == null) return err(401, "no user in the session");
        int unread = 0;
        for (Notif n : notifs) {
            if (n.recipient.equals(me.guid) && n.status.equals("0") && n.id > me.counterResetId) unread++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("unreadNotificationsCounter", unread);
        data.addProperty("ts", now());
        return withCode(env("notifications/counter", data), 200);
    }

    private JsonObject resetCounter(User me) {
        if (me == null) return err(401, "no user in the session");
        for (Notif n : notifs) {
            if (n.recipient.equals(me.guid)) me.counterResetId = Math.max(me.counterResetId, n.id);
        }
        return reply(200, null);
    }

    private JsonObject markRead(User me, String guid, JsonObject body) {
        for (Notif n : notifs) {
            if (n.guid.equals(guid) && (me == null || n.recipient.equals(me.guid))) {
                n.status = body.has("status") ? str(body, "status") : "1";
                return withCode(notifEnv(n, me), 200);
            }
        }
        return err(404, "no notification " + guid);
    }

    private JsonObject createBundle(App app, User me, JsonObject body) {
        String token = randomHex(10);
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getValue().isJsonNull()) data.add(e.getKey(), e.getValue());
        }
        bundles.put(token, data);
        JsonObject rec = data.deepCopy();
        rec.addProperty("$token", token);
        recordAndReply("bundles", app, me, rec, 201);
        JsonObject out = new JsonObject();
        out.addProperty("url", base + "/r/" + token);
        out.addProperty("token", token);
        return reply(201, out);
    }

    synchronized JsonObject bundle(String token) {
        JsonObject b = bundles.get(token);
        return b == null ? null : b.deepCopy();
    }

    private JsonObject listBoards(App app, User me, JsonObject body) {
        List<Board> list = new ArrayList<>();
        if (body.has("ids") && body.get("ids").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("ids")) {
                if (boards.containsKey(id.getAsString())) list.add(boards.get(id.getAsString()));
            }
        } else {
            for (Board b : boards.values()) {
                if (app == null || b.appKey.equals(app.key)) list.add(b);
            }
            list = page(list, body, x -> x.id);
        }
        JsonArray out = new JsonArray();
        for (Board b : list) out.add(boardEnv(b, me));
        return reply(200, out);
    }

    private JsonObject scores(String id, User me, JsonObject body) {
        Board b = boards.get(id);
        if (b == null) return err(404, "no leaderboard " + id);
        List<String> ranked = ranking(b);
        if (body.has("score_type") && body.get("score_type").getAsInt() == 1 && me != null) {
            // score type 1: the acting user and the users they follow
            ranked.removeIf(g -> !g.equals(me.guid) && !me.following.containsKey(g));
        }
        JsonArray out = new JsonArray();
        for (String g : page(ranked, body, x -> x)) out.add(scoreEnv(b, g, me));
        return reply(200, out);
    }

    private List<String> ranking(Board b) {
        List<String> ranked = new ArrayList<>(b.scores.keySet());
        Comparator<String> byValue = Comparator.comparingInt(b.scores::get);
        ranked.sort("DESC".equals(b.direction) ? byValue.reversed() : byValue);
        return ranked;
    }

    private JsonObject recordAndReply(String kind, App app, User user, JsonObject body, int code) {
        JsonObject rec = body.deepCopy();
        rec.addProperty("$app", app == null ? null : app.key);
        rec.addProperty("$user", user == null ? null : user.guid);
        record(kind, rec);
        return reply(code, null);
    }

    private void notify(String recipient, String origin, String type, String activity, String user, long created) {
        if (recipient == null || recipient.equals(origin)) return;
        Notif n = new Notif();
        n.id = notifs.size() + 1;
        n.guid = "n" + n.id + "-" + randomHex(4);
        n.recipient = recipient;
        n.origin = origin;
        n.type = type;
        n.subjectActivity = activity;
        n.subjectUser = user;
        n.created = created;
        notifs.add(n);
    }

    private User holder(String provider, String id) {
        for (User u : users.values()) {
            if (id.equals(u.identities.get(provider))) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- envelopes

    private static JsonObject env(String uri, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", uri);
        o.add("data", data);
        return o;
    }

    private static JsonObject wrapped(String key, JsonObject inner) {
        JsonObject data = new JsonObject();
        data.add("data", inner);
        JsonObject o = new JsonObject();
        o.add(key, data);
        return o;
    }

    private JsonObject coreData(String guid, String name, String avatar, JsonObject properties) {
        JsonObject d = new JsonObject();
        d.addProperty("guid", guid);
        d.addProperty("display_name", name);
        d.addProperty("avatar", avatar);
        d.add("properties", properties == null ? new JsonObject() : properties.deepCopy());
        return d;
    }

    /** InternalUser envelope; relationshipStatus is as seen by the viewer (may be null). */
    private JsonObject userEnv(User u, User viewer) {
        JsonObject data = wrapped("user", coreData(u.guid, u.name, u.avatar, u.properties));
        JsonObject status = new JsonObject();
        status.addProperty("isFollowing", viewer != null && viewer.following.containsKey(u.guid));
        status.addProperty("isFollower", viewer != null && u.following.containsKey(viewer.guid));
        data.add("relationshipStatus", env("users/" + (viewer == null ? "nobody" : viewer.guid) + "/relationship-to/" + u.guid, status));
        int followers = 0;
        for (User f : users.values()) {
            if (f.following.containsKey(u.guid)) followers++;
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("numberOfFollowers", followers);
        summary.addProperty("numberOfFollowed", u.following.size());
        summary.addProperty("numberOfUsersFollowed", u.following.size());
        summary.addProperty("numberOfCausesFollowed", 0);
        summary.addProperty("numberOfCharitiesFollowed", 0);
        summary.addProperty("numberOfDevelopersFollowed", 0);
        summary.addProperty("numberOfGamesFollowed", 0);
        data.add("relationshipsSummary", env("users/" + u.guid + "/relationships", summary));
        data.add("authProviders", env("users/" + u.guid + "/authproviders", mapToJson(u.identities)));
        return env("users/" + u.guid, data);
    }

    private static JsonObject sessionEnv(User u) {
        JsonObject d = new JsonObject();
        d.addProperty("id", u.guid);
        d.addProperty("secret", u.secret);
        return env("sessions/" + u.guid, d);
    }

    /** AuthGame envelope (the APP entity of the session). */
    private JsonObject appEnv(App a) {
        JsonObject data = wrapped("game", coreData(a.guid, a.name, a.avatar, a.properties));
        String dev = str(a.developer, "guid");
        data.add("developer", env("developers/" + dev, wrapped("developer",
                coreData(dev, str(a.developer, "display_name"), str(a.developer, "avatar"), null))));
        JsonObject push = new JsonObject();
        push.addProperty("enabled", a.push.get("enabled").getAsBoolean());
        push.addProperty("sender_id", str(a.push, "sender_id"));
        data.add("pushNotificationsSummary", env("games/" + a.guid + "/push", push));
        JsonArray providers = new JsonArray();
        for (JsonElement p : a.inviteProviders) {
            providers.add(env("games/" + a.guid + "/inviteproviders/" + str(p.getAsJsonObject(), "id"), p.getAsJsonObject().deepCopy()));
        }
        JsonObject list = new JsonObject();
        list.add("data", providers);
        data.add("inviteProviders", list);
        return env("games/" + a.guid + "/auth", data);
    }

    /** Activity (or comment) envelope; likeStatus is the viewer's. */
    private JsonObject actEnv(Act a, User viewer) {
        JsonObject d = new JsonObject();
        d.addProperty("guid", a.id);
        d.addProperty("created_date", a.created);
        d.addProperty("featured", false);
        d.add("properties", a.properties.deepCopy());
        JsonArray tags = new JsonArray();
        for (String t : a.tags) tags.add(t);
        d.add("tags", tags);
        JsonObject data = wrapped("activity", d);
        JsonObject owner = new JsonObject();
        owner.add("owner", userEnv(users.get(a.owner), viewer));
        JsonObject relations = new JsonObject();
        relations.add("data", owner);
        data.add("relations", relations);
        int comments = 0;
        for (Act c : acts.values()) {
            if (c.target.equals(a.id)) comments++;
        }
        JsonObject cc = new JsonObject();
        cc.addProperty("numberOfComments", comments);
        data.add("commentsCount", env("activities/" + a.id + "/comments/count", cc));
        JsonObject lc = new JsonObject();
        lc.addProperty("numberOfLikes", a.likes.size());
        data.add("likesCount", env("activities/" + a.id + "/likes/count", lc));
        JsonObject ls = new JsonObject();
        long[] mine = viewer == null ? null : a.likes.get(viewer.guid);
        ls.addProperty("isLiked", mine != null);
        ls.addProperty("date", mine == null ? 0 : mine[1]);
        data.add("likeStatus", env("activities/" + a.id + "/likes/status-for/" + (viewer == null ? "nobody" : viewer.guid), ls));
        return env("activities/" + a.id, data);
    }

    private JsonObject notifEnv(Notif n, User viewer) {
        JsonObject d = new JsonObject();
        d.addProperty("guid", n.guid);
        d.addProperty("id", n.id);
        d.addProperty("created_date", n.created);
        d.addProperty("status", n.status);
        d.addProperty("type", n.type);
        JsonObject data = wrapped("notification", d);
        JsonObject rel = new JsonObject();
        rel.add("origin", userEnv(users.get(n.origin), viewer));
        Act subject = n.subjectActivity == null ? null : acts.get(n.subjectActivity);
        rel.add("subject", subject != null ? actEnv(subject, viewer) : userEnv(users.get(n.subjectUser != null ? n.subjectUser : n.origin), viewer));
        JsonObject relations = new JsonObject();
        relations.add("data", rel);
        data.add("relations", relations);
        return env("notifications/" + n.guid, data);
    }

    private JsonObject boardEnv(Board b, User viewer) {
        JsonObject meta = new JsonObject();
        meta.addProperty("dev_id_string", b.id);
        meta.addProperty("name", b.name);
        meta.addProperty("units", b.units);
        meta.addProperty("direction", b.direction);
        meta.addProperty("format", b.format);
        meta.addProperty("published", "1");
        JsonObject data = new JsonObject();
        data.add("leaderboard", env("leaderboards/" + b.id + "/meta", meta));
        data.add("myScore", viewer != null && b.scores.containsKey(viewer.guid) ? scoreEnv(b, viewer.guid, viewer) : new JsonObject());
        return env("leaderboards/" + b.id, data);
    }

    private JsonObject scoreEnv(Board b, String guid, User viewer) {
        JsonObject d = new JsonObject();
        d.add("user", userEnv(users.get(guid), viewer));
        d.addProperty("value", b.scores.get(guid));
        d.addProperty("rank", ranking(b).indexOf(guid) + 1);
        return env("leaderboards/" + b.id + "/scores/" + guid, d);
    }

    // ---------------------------------------------------------------- helpers

    /** Pages a newest-first list by "limit":[offset,count] | "limit":n | "afterID"/"beforeID" + "count". */
    static <T> List<T> page(List<T> list, JsonObject body, Function<T, String> id) {
        int count = body.has("count") ? body.get("count").getAsInt() : 20;
        int from = 0;
        int to = Math.min(list.size(), count);
        if (body.has("afterID") || body.has("beforeID")) {
            boolean after = body.has("afterID");
            String anchor = str(body, after ? "afterID" : "beforeID");
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (id.apply(list.get(i)).equals(anchor)) at = i;
            }
            if (at >= 0) {
                from = after ? Math.max(0, at - count) : at + 1;
                to = after ? at : Math.min(list.size(), at + 1 + count);
            }
        } else if (body.has("limit") && body.get("limit").isJsonArray()) {
            JsonArray limit = body.getAsJsonArray("limit");
            from = Math.min(list.size(), Math.max(0, limit.get(0).getAsInt()));
            to = Math.min(list.size(), from + limit.get(1).getAsInt());
        } else if (body.has("limit")) {
            to = Math.min(list.size(), body.get("limit").getAsInt());
        }
        return new ArrayList<>(list.subList(from, Math.max(from, to)));
    }

    private static boolean is(String[] s, String... pattern) {
        boolean tail = pattern[pattern.length - 1].equals("**");
        int fixed = tail ? pattern.length - 1 : pattern.length;
        if (tail ? s.length <= fixed : s.length != fixed) return false;
        for (int i = 0; i < fixed; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) return false;
        }
        return true;
    }

    private static String[] segments(String path) {
        String p = path == null ? "" : path;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        String[] s = p.split("/", -1);
        for (int i = 0; i < s.length; i++) {
            s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return s;
    }

    static JsonObject reply(int code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", code);
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject err(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = reply(code, null);
        o.add("error", e);
        return o;
    }

    private static JsonObject withCode(JsonObject envelope, int code) {
        envelope.addProperty("responseCode", code);
        return envelope;
    }

    private static JsonObject mapToJson(Map<String, String> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : map.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(UUID.randomUUID().toString().replace("-", ""));
        return sb.substring(0, length);
    }

    static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
