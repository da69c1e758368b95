/*
 * Keeps the credentials (guid, secret, uri) of the app, user and developer entities in memory and
 * mirrors them to a private SharedPreferences file named "Session", together with a push
 * notification token. A single process-wide instance is used, and getInstance(Context) or
 * getNewInstance must run before the no-argument getInstance, which throws otherwise. Entity reads
 * and writes go through one TransferableLock. put and clear report each change to statically
 * registered observers, passing the old and the new entity.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.TransferableLock;

import java.util.ArrayList;
import java.util.List;

public class Session {
    /**
     * Volatile, so the double-checked creation in getInstance(Context) cannot publish a half-built
     * Session to threads that skip the synchronized block.
     */
    private static volatile Session singleton;

    public static Session getInstance(Context context) {
        if (singleton == null) {
            // All three factory methods synchronize on GetSocial.class, so creation and
            // replacement never interleave.
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    singleton = new Session(context);
                }
            }
        }
        return singleton;
    }

    public static Session getInstance() {
        if (singleton == null) {
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    // Thrown when no Context-taking factory has created the instance yet.
                    throw new NullPointerException();
                }
            }
        }
        return singleton;
    }

    /**
     * Always builds a fresh Session that reloads from preferences and replaces the singleton;
     * callers still holding the previous instance keep its separate lock and in-memory entities.
     */
    public static Session getNewInstance(Context context) {
        synchronized (GetSocial.class) {
            singleton = new Session(context);
        }
        return singleton;
    }

    private static final String LOG_TAG = "Session";

    /**
     * Preference keys are the enum name plus a suffix, e.g. USER becomes "USER_guid",
     * "USER_secret" and "USER_uri".
     */
    private static final String GUID_SUFFIX = "_guid";
    private static final String SECRET_SUFFIX = "_secret";
    private static final String URI_SUFFIX = "_uri";
    private static final String PUSH_NOTIFICATIONS_TOKEN_KEY = "pn_token_key";

    /**
     * Static, so registered observers stay in place when getNewInstance replaces the instance.
     */
    private static List<EntityChangedObserver> observers = new ArrayList<>();

    public static void addEntityChangedObserver(EntityChangedObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public static void removeOnEntityChangedObserver(EntityChangedObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Constructors and setters are private, so only Session creates or changes entities.
     */
    public static class Entity {
        public enum Type {
            APP,
            USER,
            DEVELOPER
        }

        private Type type;
        private String guid;
        private String secret;
        private String uri;
        private Resource resource;

        /**
         * Copies the uri out of the resource, so resource must be non-null here.
         */
        private Entity(Type type, String guid, String secret, Resource resource) {
            this(type, guid, secret, resource.getUri());
            this.resource = resource;
        }

        /**
         * Used when restoring from preferences, which leaves resource null until a later put
         * supplies one.
         */
        private Entity(Type type, String guid, String secret, String uri) {
            this.type = type;
            this.guid = guid;
            this.secret = secret;
            this.uri = uri;
        }

        public Type getType() {
            return type;
        }

        public String getGuid() {
            return guid;
        }

        public String getSecret() {
            return secret;
        }

        private String getUri() {
            return uri;
        }

        public Resource getResource() {
            return resource;
        }

        private void setResource(Resource resource) {
            this.resource = resource;
        }

        @Override
        public String toString() {
            return guid;
        }
    }

    private TransferableLock transferableLock = new TransferableLock();

    /**
     * Keyed by Type.ordinal(), while preferences are keyed by Type.name().
     */
    private SparseArray<Entity> entities = new SparseArray<>();
    private SharedPreferences sharedPreferences;

    private String pushNotificationToken;

    /**
     * Only types whose guid, secret and uri are all stored get an entry; the others stay absent.
     */
    private Session(Context context) {
        sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);

        for (Entity.Type type : Entity.Type.values()) {
            Entity entity = getEntityFromSharedPreferences(type);
            if (entity != null) {
                entities.put(type.ordinal(), entity);
            }
        }

        pushNotificationToken = sharedPreferences.getString(PUSH_NOTIFICATIONS_TOKEN_KEY, null);
    }

    public String getPushNotificationsToken() {
        return pushNotificationToken;
    }

    public void setPushNotificationsToken(String newToken) {
        // A null or empty token deletes the stored key rather than saving an empty value.
        if (!TextUtils.isEmpty(newToken)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PUSH_NOTIFICATIONS_TOKEN_KEY, newToken);
            editor.apply();
            pushNotificationToken = newToken;
        } else {
            sharedPreferences.edit().remove(PUSH_NOTIFICATIONS_TOKEN_KEY).apply();
            pushNotificationToken = null;
        }
    }

    /**
     * Exposes the same lock that get, has, put and clear use, so callers can hold it across
     * several calls; the name is passed to the lock as a label.
     */
    public void lock(String methodName) {
        transferableLock.lock(methodName);
    }

    public void unlock(String methodName) {
        transferableLock.unlock(methodName);
    }

    public TransferableLock getLock() {
        return transferableLock;
    }

    private Entity getEntityFromSharedPreferences(Entity.Type type) {
        String guid = sharedPreferences.getString(type.name() + GUID_SUFFIX, null);
        String secret = sharedPreferences.getString(type.name() + SECRET_SUFFIX, null);
        String uri = sharedPreferences.getString(type.name() + URI_SUFFIX, null);
        // If any one of the three keys is missing, nothing is restored for that type.
        return guid != null && secret != null && uri != null ? new Entity(type, guid, secret, uri) : null;
    }

    public boolean has(Entity.Type type) {
        transferableLock.lock("has");
        boolean exists = entities.get(type.ordinal()) != null;
        transferableLock.unlock("has");
        return exists;
    }

    /**
     * Entities restored at startup have no resource, so this stays false until put stores one with
     * a resource.
     */
    public boolean isAppInSession() {
        Entity entity = get(Entity.Type.APP);
        return entity != null
                && !Utilities.isStringNullOrEmpty(entity.getGuid())
                && entity.getResource() != null;
    }

    /**
     * Also requires a non-empty secret, unlike the app check.
     */
    public boolean isUserInSession() {
        Entity entity = get(Entity.Type.USER);
        return entity != null
                && !Utilities.isStringNullOrEmpty(entity.getGuid())
                && !Utilities.isStringNullOrEmpty(entity.getSecret())
                && entity.getResource() != null;
    }

    public Entity get(Entity.Type type) {
        transferableLock.lock("get");
        Entity entity = entities.get(type.ordinal());
        transferableLock.unlock("get");
        return entity;
    }

    /**
     * A null guid clears the type, both in preferences and in memory; otherwise resource must be
     * non-null because its uri is persisted.
     */
    public void put(Entity.Type type, String guid, String secret, Resource resource) {
        transferableLock.lock("put");

        Log.d(LOG_TAG, "Putting entity with type %s: %s", type.name(), guid);

        Entity entity = null;
        Entity existingEntity = entities.get(type.ordinal());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (guid != null) {
            entity = new Entity(type, guid, secret, resource);
            editor.putString(type.name() + GUID_SUFFIX, guid);
            editor.putString(type.name() + SECRET_SUFFIX, secret);
            editor.putString(type.name() + URI_SUFFIX, resource.getUri());
        } else {
            editor.remove(type.name() + GUID_SUFFIX);
            editor.remove(type.name() + SECRET_SUFFIX);
            editor.remove(type.name() + URI_SUFFIX);
        }

        // Writes synchronously with commit, whereas the token setter and clear use the
        // asynchronous apply.
        editor.commit();
        // On removal this stores null under the ordinal, so get returns null and has returns
        // false.
        entities.put(type.ordinal(), entity);

        // Observers run while the transferable lock is still held and receive the previous entity
        // (possibly null) and the new one (null on removal).
        synchronized (observers) {
            for (EntityChangedObserver observer : observers) {
                observer.callOnEntityChanged(type, existingEntity, entity);
            }
        }

        transferableLock.unlock("put");
    }

    public void clear() {
        transferableLock.lock("clear");

        // Walks backwards so removeAt does not shift the entries not yet visited.
        for (int i = entities.size() - 1; i >= 0; i--) {
            Entity removedEntity = entities.valueAt(i);
            entities.removeAt(i);
            // Slots left null by a put with a null guid produce no notification.
            if (removedEntity != null) {
                synchronized (observers) {
                    for (EntityChangedObserver observer : observers) {
                        observer.callOnEntityChanged(removedEntity.getType(), removedEntity, null);
                    }
                }
            }
        }
        entities.clear();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes the guid and secret keys of every type along with the token, and then resets the
        // in-memory token.
        for (Entity.Type type : Entity.Type.values()) {
            editor.remove(type.name() + GUID_SUFFIX);
            editor.remove(type.name() + SECRET_SUFFIX);
        }
        editor.remove(PUSH_NOTIFICATIONS_TOKEN_KEY);
        pushNotificationToken = null;

        editor.apply();

        transferableLock.unlock("clear");
    }
}
