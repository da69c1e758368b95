/*
 * Persistent response cache backed by one SQLite table keyed by URL plus request body; bodies over
 * 2048 bytes go to files in the app cache directory, and the row keeps only the file name. Public
 * methods wrap each request in an Action and append it to a shared queue. A single worker thread
 * drains that queue. It serves RETRIEVE actions first and folds earlier writes for the same key,
 * while has and retrieve callers block on their Action until the worker marks it executed.
 * Responses from GetSocial.API are also split so that each resource envelope in their "data"
 * section is cached under its own uri. A pruner thread enqueues PRUNE actions on an interval:
 * expired entries with a known resource type are re-requested, and the others are purged. The
 * pruner stops after a countdown of cycles, and getInstance calls restart it.
 */
package im.getsocial.sdk.core.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.util.DebugUtil;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Cache {

  // ================================================================================================
  // Singleton
  // ================================================================================================

  private static final String LOG_TAG = "Cache";

  /**
   * Name of the file under the app's database directory; a test instance appends "Test" so it
   * never touches the real cache.
   */
  private static final String DATABASE_NAME = "GetSocialCache";
  /**
   * A stored version below this number makes initializeDatabase delete and recreate the file,
   * which drops every cached row.
   */
  private static final int DATABASE_VERSION = 12;
  /** Responses larger than this are saved to a file; smaller ones are saved in the column. */
  private static final int SQLITE_RESPONSE_BODY_SIZE_LIMIT = 2048; // bytes

  /**
   * Volatile so that the unsynchronized null checks in getInstance see a fully constructed
   * instance once another thread has published it.
   */
  private static volatile Cache singleton = null;
  /**
   * Marks that no pruner thread is running; any other value is the number of prune cycles left.
   */
  private static final int PRUNING_COUNTDOWN_STOPPED = -1;
  private static final int PRUNING_COUNTDOWN_CYCLES = 3;

  /**
   * Double-checked locking creates the instance once; the context is used only on that first call,
   * and later contexts are ignored.
   */
  public static Cache getInstance(Context applicationContext) {
    if (singleton == null) {
      synchronized (Cache.class) {
        if (singleton == null) {
          singleton = new Cache(applicationContext);
        }
      }
    }
    // Every access counts as cache activity: it either starts a new pruner or resets the running
    // pruner's countdown.
    singleton.checkPruneRestart();
    return singleton;
  }

  /**
   * Never creates the instance: it returns null until the Context overload has run at least once.
   */
  public static Cache getInstance() {
    if (singleton != null) {
      singleton.checkPruneRestart();
      return singleton;
    }
    synchronized (Cache.class) {
      // It may be instantiated while waiting for the lock
      if (singleton != null) {
        singleton.checkPruneRestart();
      }
      return singleton;
    }
  }

  public static boolean isInitialized() {
    return singleton != null;
  }

  private Context applicationContext;
  private SQLiteDatabase sqliteDatabase;

  private Cache(Context applicationContext) {
    this(applicationContext, false);
  }

  /**
   * isTesting is set before initializeDatabase because that method reads it. The database must
   * exist before the worker starts executing SQL. Pruning starts last because it enqueues PRUNE
   * actions, which need the worker.
   */
  protected Cache(Context applicationContext, boolean isTesting) {
    Log.i(LOG_TAG, "Instatiating cache");
    this.applicationContext = applicationContext;
    this.isTesting = isTesting;
    initializeDatabase();
    initializeWorker();
    initializePruning();
  }

  /**
   * Default TTL in seconds; each Action copies it when constructed, so only actions created
   * afterwards use the new value.
   */
  protected void setTtlDefaultValue(long ttlDefaultValue) {
    this.ttlDefaultValue = ttlDefaultValue;
  }

  /**
   * Sleep between pruner cycles in milliseconds, read again on every cycle.
   */
  protected void setTtlPrunerInterval(long ttlPrunerInterval) {
    this.ttlPrunerInterval = ttlPrunerInterval;
  }

  // ================================================================================================
  // Database initialization
  // ================================================================================================

  private void initializeDatabase() {
    String databaseName = DATABASE_NAME; // Test database has separate file
    if (isTesting) {
      databaseName += "Test";
    }
    File databaseFile = applicationContext.getDatabasePath(databaseName);
    // Creates the databases directory so that opening the file cannot fail because its parent is
    // missing.
    databaseFile.getParentFile().mkdirs();

    if (!databaseFile.exists()) { // Create if does not exist
      createDatabase(databaseFile);
    } else { // Update if necessary
      sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      int oldVersion = sqliteDatabase.getVersion();
      // A test instance always recreates the database, so each test starts with an empty table. A
      // real instance recreates it only on an older version, e.g. a stored 11 against 12.
      if (oldVersion < DATABASE_VERSION || isTesting) {
        updateDatabase(databaseFile, oldVersion, DATABASE_VERSION);
      }
    }
  }

  private void createDatabase(File databaseFile) {
    Log.i(LOG_TAG, "Creating \"" + DATABASE_NAME + "\" database, version " + DATABASE_VERSION + ".");
    sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);

    // The composite primary key makes (url, requestBody) unique. Because Action turns a null body
    // into "", requests without a body all share the "" key.
    sqliteDatabase
      .execSQL(
        "CREATE TABLE " +
          "`cache` (" +
          /* Indexed */
          " `url` TEXT," +
          " `requestBody` TEXT," +
          /* Data */
          " `responseIsFile` INTEGER," + // 0 if false, 1 if true
          " `response` TEXT," +
          /* Utility */
          " `expires` DATETIME," +
          " PRIMARY KEY (`url`, `requestBody`)" +
          ")");

    // Recording the version makes the next start open the file as is instead of recreating it.
    sqliteDatabase.setVersion(DATABASE_VERSION);
  }

  private void updateDatabase(File databaseFile, int oldVersion, int newVersion) {
    Log.i(LOG_TAG, "Updating \"" + DATABASE_NAME + "\" database, oldVersion: " + oldVersion + ", newVersion: " + newVersion + ".");

    // For now, recreate the database
    // If you should need to preserve data, either refactor database logic (e.g. ORM, Migrations) or
    // find another way to load and save data complying it with all necessary versions.

    sqliteDatabase.close();
    // There is no migration, so the old file is removed and an empty schema is created in its
    // place.
    databaseFile.delete();
    createDatabase(databaseFile);
  }

  // ================================================================================================
  // Cache scheduler and worker
  // ================================================================================================

  private static final int CACHE = 1;
  /**
   * Codes stored in Action.action; execute dispatches on them.
   */
  private static final int PURGE = 2;
  private static final int HAS = 3;
  private static final int RETRIEVE = 4;
  private static final int PRUNE = 5;

  /**
   * FIFO work queue whose own monitor guards every access. Producers append and notify, and only
   * the worker thread removes entries.
   */
  private List<Action> actions = new ArrayList<Action>();
  /**
   * One unit of work. The caller may wait on its monitor until executed is set. Results come back
   * through responseData, or through exception for a failed retrieve.
   */
  class Action {
    private int action = 0;
    private String url = "";
    private String requestBody = "";
    private byte[] responseData = new byte[] {};
    private long ttl;
    private volatile boolean executed = false;
    private RuntimeException exception = null;

    private Action(int action, String url, String requestBody, byte[] responseData) {
      this.action = action;
      this.url = url;
      // A null body becomes "" so that equals comparisons in the worker and the SQL bind arguments
      // never see null.
      this.requestBody = requestBody != null ? requestBody : "";
      this.responseData = responseData;
      this.ttl = ttlDefaultValue;
      // For API responses a top-level "ttl" in the JSON body, in seconds, replaces the default.
      // For example, {"ttl":60,...} makes the entry expire 60 seconds after it is written. The
      // default is passed to asLong as the fallback.
      if (url != null && url.startsWith(GetSocial.API) && responseData != null) {
        try {
          this.ttl = GsonHelper.asLong(
            GsonHelper.parse(new String(this.responseData)).getAsJsonObject().get("ttl"),
            ttlDefaultValue);
        } catch (ParsingException | IllegalStateException e) {
          // Ok, this was not a JSON object. Cached is not interested.
        }
      }
    }
  }

  /**
   * One week expressed in seconds: 604800000 ms / 1000 = 604800.
   */
  private long ttlDefaultValue = DateUtils.WEEK_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;
  /**
   * Ten seconds in milliseconds.
   */
  private long ttlPrunerInterval = DateUtils.SECOND_IN_MILLIS * 10;

  private boolean isTesting = false;

  /**
   * When true, cache(Action) prints each parsed section and rethrows envelope errors as
   * RuntimeException instead of ignoring them.
   */
  private static boolean DEBUG_CACHE = false;


  /**
   * Guarded by the Cache instance monitor; the pruner thread and checkPruneRestart both change it.
   */
  private int pruningCountdown = PRUNING_COUNTDOWN_STOPPED;

  /** Position in the action queue up to which no RETRIEVE action was found. */
  int offset = 0;

  /**
   * A negative TTL yields null, which stores NULL in expires. The zero-padded "yyyy-MM-dd
   * HH:mm:ss" string sorts in time order, so prune's string comparison with < works. For example,
   * a TTL of 60 at 12:00:00 gives "... 12:01:00". The time is formatted in the default time zone.
   */
  private static String getExpirationTimestamp(long ttlSeconds) {
    if (ttlSeconds < 0) {
      return null;
    }
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return formatter.format(new Date(System.currentTimeMillis() + ttlSeconds * DateUtils.SECOND_IN_MILLIS));
  }

  private void initializeWorker() {
    Thread thread = new Thread() {
      @Override
      public void run() {
        setName("GetSocial Cache");
        while (true) {
          /* RETRIEVE actions are served first. Of the preceding CACHE and PURGE actions for the same
           * URL only the latest one is kept and executed before the RETRIEVE, the others are dropped.
           */
          Action actionToExecute = null;
          Action responseToRedirect = null;
          boolean purgeToRedirect = false;
          // FIXME: This does not set executed = true for helper actions
          synchronized (actions) {
            if (actions.size() == 0) {
              try {
                // wait releases the queue lock so that addAction can append; its notify wakes the
                // worker.
                actions.wait();
              } catch (InterruptedException e) {
                throw new RuntimeException(e);
              }
            }

            // Run through queue to see if there are any GETs
            int size = actions.size();
            // offset persists across loop iterations, so the scan resumes after the actions
            // already known not to be RETRIEVE. For example, with [CACHE a, PURGE b] the scan ends
            // at 2 and CACHE a is removed, leaving offset at 1, the new size. A RETRIEVE appended
            // later is then found at index 1.
            for (; offset < size; ++offset) {
              Action firstAction = actions.get(offset);
              if (firstAction.action == RETRIEVE) {
                actionToExecute = actions.remove(offset);
                // Find all previous PURGE and CACHE actions that may affect this one
                for (int i = offset - 1; i >= 0; --i) {
                  if (actions.get(i).url.equals(actionToExecute.url) && actions.get(i).requestBody.equals(actionToExecute.requestBody)) {
                    if (actions.get(i).action == CACHE || actions.get(i).action == PURGE) {
                      if (responseToRedirect == null) {
                        responseToRedirect = actions.remove(i);
                        offset--;
                      } else {
                        actions.remove(i);
                        offset--;
                      }
                    }
                  }
                }
                break;
              }
            }
            // If there are no GETs, take the first one and check whether a later CACHE or PURGE
            // for the same URL supersedes it
            if (actionToExecute == null) {
              actionToExecute = actions.remove(0);
              offset--;
              // The scan stops at the first later action with the same key. If that action is a
              // CACHE or PURGE, the current write is superseded and only marked executed. For
              // example, with [CACHE x, CACHE x] only the second one writes. If the first match is
              // a HAS or RETRIEVE, the current action runs normally.
              if (actionToExecute.action == CACHE || actionToExecute.action == PURGE) {
                int remainingCount = actions.size();
                for (int i = 0; i < remainingCount; ++i) {
                  if (actions.get(i).url.equals(actionToExecute.url) && actions.get(i).requestBody.equals(actionToExecute.requestBody)) {
                    if (actions.get(i).action == CACHE || actions.get(i).action == PURGE) {
                      purgeToRedirect = true;
                    }
                    break;
                  }
                }
              }
            }
          }

          // Both actions run outside the queue lock so producers are not blocked during SQL. The
          // folded write runs first, so the RETRIEVE reads the latest state.
          execute(responseToRedirect, false);
          execute(actionToExecute, purgeToRedirect);
        }
      }
    };
    thread.start();
  }

  private void execute(Action action, boolean redirect) {
    if (action == null) {
      return;
    }
    // Setting executed and calling notify under the action's monitor pairs with the check in
    // addAndWaitForAction, so a waiter cannot miss the wake-up.
    synchronized (action) {
      // A superseded action skips its work but is still flagged and notified, which releases any
      // thread waiting on it.
      if (!redirect) {
        switch (action.action) {
        case CACHE:
          cache(action);
          break;
        case PURGE:
          purge(action);
          break;
        case HAS:
          has(action);
          break;
        case RETRIEVE:
          retrieve(action);
          break;
        case PRUNE:
          prune(action);
          break;
        }
      }
      action.executed = true;
      action.notify();
    }
  }

  /**
   * Does not block; notify wakes the worker if it is waiting on an empty queue.
   */
  private void addAction(Action action) {
    synchronized (actions) {
      actions.add(action);
      actions.notify();
    }
  }

  /**
   * executed is checked under the action's monitor. If the worker has already finished, the caller
   * returns without waiting. An interrupt is rethrown as a RuntimeException.
   */
  private void addAndWaitForAction(Action action) {
    addAction(action);
    synchronized (action) {
      if (!action.executed) {
        try {
          action.wait();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  // ================================================================================================
  // Public worker methods
  // ================================================================================================

  public void cache(Communication communication) {
    // Entries with a null or empty URL are never stored. Otherwise the write only gets queued, so
    // this method returns before the data reaches disk.
    if (communication.getUrl() == null || communication.getUrl().length() <= 0) {
      return;
    }
    addAction(new Action(CACHE, communication.getUrl(), communication.getRequestBody(), communication.getResponseBody()));
  }

  public void cache(String url, String requestBody, byte[] responseData) {
    if (url == null || url.length() <= 0) {
      return;
    }
    addAction(new Action(CACHE, url, requestBody, responseData));
  }

  /** Stores the response in the database, or in a file when it is too large.
   * For API responses this method will also attempt to decode the cached data and save each
   * resource envelope of its "data" section as a separate entry under its own uri.
   *
   * @param action cache action holding url, request body and response data
   */
  private void cache(Action action) {
    // FIXME: Hash on SHA1
    if (action.responseData == null) {
      return;
    }
    String responseIsFileFilename = null;
    // A body over 2048 bytes goes to a file in the app cache directory named after the decimal
    // hashCode of url + requestBody. For example, a hash of -123 gives the file "-123".
    if (action.responseData.length > SQLITE_RESPONSE_BODY_SIZE_LIMIT) {
      int hash = (action.url + action.requestBody).hashCode();
      responseIsFileFilename = Integer.toString(hash);
      File responseIsFile = new File(applicationContext.getCacheDir(), responseIsFileFilename);
      try {
        FileOutputStream fos = new FileOutputStream(responseIsFile);
        Utilities.writeStream(fos, action.responseData);
      } catch (IOException e) {
        // If the file cannot be written, no row is inserted either, so the entry is simply absent.
        Log.w(LOG_TAG, "Unable to write cache file!");
        return;
      }
    }

    ContentValues cv = new ContentValues();
    cv.put("url", action.url);
    cv.put("requestBody", action.requestBody);
    // The boolean is stored as 1 or 0; has and retrieve read it back with getInt.
    cv.put("responseIsFile", (responseIsFileFilename != null));
    // The response column holds either the body bytes or the bytes of the file name, depending on
    // the flag.
    cv.put("response", (responseIsFileFilename != null) ? responseIsFileFilename.getBytes() : action.responseData);
    cv.put("expires", getExpirationTimestamp(action.ttl));
    // REPLACE overwrites any existing row with the same (url, requestBody).
    sqliteDatabase.insertWithOnConflict("cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    // Each envelope is re-queued through the public cache method as its own CACHE action under API
    // + uri with an empty body. Its own "ttl" then sets its expiry. For example,
    // {"data":{"a":{"uri":"/users/1",...}}} adds an entry keyed (API + "/users/1", "").
    if (action.url.startsWith(GetSocial.API)) {
      try {
        JsonObject object = GsonHelper.parse(new String(action.responseData)).getAsJsonObject();
        if (DEBUG_CACHE) {
          DebugUtil.printObject("cache: input object", object);
        }
        JsonElement data = object.get("data");
        JsonObject dataObject = GsonHelper.asJsonObject(data, null);
        if (DEBUG_CACHE) {
          DebugUtil.printObject("cache: data section", dataObject);
        }

        // IMPROVE: Response prefetch marked cache optimization
        if (dataObject != null) {
          for (Map.Entry<String, JsonElement> member : dataObject.entrySet()) {
            try {
              JsonObject memberObject = member.getValue().getAsJsonObject();
              if (DEBUG_CACHE) {
                DebugUtil.printObject("cache: individual envelope", memberObject);
              }
              cache(
                GetSocial.API + memberObject.get("uri").getAsString(),
                "",
                memberObject.toString().getBytes()
              );
            } catch (Exception e) {
              if (DEBUG_CACHE) {
                e.printStackTrace();
                throw new RuntimeException("FIXME: Cache error: " + e);
              }
            }
          }
        } else {
          // When "data" is an array, each element is handled the same way. Elements that are not
          // objects or have no "uri" are skipped.
          JsonArray dataArray = GsonHelper.asJsonArray(data, null);
          if (dataArray != null) {
            int size = dataArray.size();
            for (int i = 0; i < size; ++i) {
              try {
                JsonObject memberObject = dataArray.get(i).getAsJsonObject();
                cache(
                  GetSocial.API + memberObject.get("uri").getAsString(),
                  "",
                  memberObject.toString().getBytes()
                );
              } catch (Exception e) {
                // not a resource envelope: it is only kept as part of the whole response
              }
            }
          }
        }

      } catch (ParsingException | IllegalStateException e) {
        // Response body does not contain JSON normally
        e.printStackTrace();
      }
    }
  }

  /**
   * Queued without waiting; a null body becomes "".
   */
  public void purge(final String url, String requestBody) {
    addAction(new Action(PURGE, url, requestBody, null));
  }

  private void purge(Action action) {
    // Removes only the row; a response file in the cache directory stays on disk.
    sqliteDatabase.execSQL(
      "DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?",
      new String[]{action.url, action.requestBody}
    );
  }

  /**
   * Quick check if entry exists.
   */
  public boolean has(final String url, String requestBody) {
    // responseData starts as null, and has(Action) sets it to an empty array only when the entry
    // exists. This method blocks until the worker has checked.
    Action action = new Action(HAS, url, requestBody, null);
    addAndWaitForAction(action);
    return (action.responseData != null);
  }

  /**
   * Sets action.responseData to an empty array if the entry exists
   */
  private void has(Action action) {
    boolean has = false;
    String selectString = "SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?";
    Cursor cursor = sqliteDatabase.rawQuery(
      selectString,
      new String[]{action.url, action.requestBody}
    );
    if (cursor.moveToNext()) {
      // An inline row counts as present at once. A file-backed row counts only if its file still
      // exists. Expiry is not checked here.
      boolean responseIsInline = (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 0);
      if (responseIsInline) {
        has = true;
      } else {
        byte[] responseIsFileFilenameAsBytes = cursor.getBlob(cursor.getColumnIndex("response"));
        String responseIsFileFilename = new String(responseIsFileFilenameAsBytes);
        File responseIsFile = new File(applicationContext.getCacheDir(), responseIsFileFilename);
        has = responseIsFile.exists();
      }
    }
    cursor.close();
    if (has) {
      action.responseData = new byte[]{};
    }
  }

  public byte[] retrieve(Communication communication) {
    return retrieve(communication.getUrl(), communication.getRequestBody());
  }

  /**
   * Blocks until the worker runs the lookup. A miss comes back as NoSuchEntryException, rethrown
   * here in the caller's thread because the worker cannot throw to it. Expired rows are still
   * returned until pruning removes them.
   */
  public byte[] retrieve(String url, String requestBody) {
    Action action = new Action(RETRIEVE, url, requestBody, null);
    addAndWaitForAction(action);
    if (action.exception != null) {
      throw action.exception;
    }
    return action.responseData;
  }

  /**
   * Fills action.responseData with response
   */
  private void retrieve(Action action) {
    String selectString = "SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?";
    Cursor cursor = sqliteDatabase.rawQuery(
      selectString,
      new String[]{action.url, action.requestBody}
    );
    if (cursor.moveToNext()) {
      byte[] data;
      boolean responseIsFileFlag = (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 1);
      // An unreadable file makes the worker delete the row, so later lookups miss consistently
      // instead of failing on the file again.
      if (responseIsFileFlag) {
        byte[] responseIsFileFilenameAsBytes = cursor.getBlob(cursor.getColumnIndex("response"));
        String responseIsFileFilename = new String(responseIsFileFilenameAsBytes);
        File responseIsFile = new File(applicationContext.getCacheDir(), responseIsFileFilename);
        try {
          FileInputStream fis = new FileInputStream(responseIsFile);
          data = Utilities.readStream(fis);
          fis.close();
        } catch (Exception e) {
          // Cache file was deleted? Delete the reference as well.
          sqliteDatabase.execSQL(
            "DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?",
            new String[]{
              action.url,
              action.requestBody
            }
          );
          cursor.close();
          // The exception is only stored; retrieve(String, String) throws it in the caller's
          // thread.
          action.exception = new NoSuchEntryException();
          return;
        }
      } else {
        data = cursor.getBlob(cursor.getColumnIndex("response"));
      }
      cursor.close();
      action.responseData = data;
      return;
    }
    cursor.close();
    action.exception = new NoSuchEntryException(); // Not present in cache
  }


  /**
   * Called from the pruner thread; it blocks until the worker has finished the PRUNE action.
   */
  private void prune() {
    addAndWaitForAction(new Action(PRUNE, "", null, null));
  }

  private void prune(Action action) {
    Log.d(LOG_TAG, "Pruning is now running");

    // Clears the refresh list that the pruner thread runs at the start of its next cycle, so the
    // list holds only this prune's refreshes.
    communications.clear();

    String queryString = "SELECT `url`, `requestBody`, `expires` FROM `cache` WHERE `expires` < ? AND 'expires' IS NOT NULL";
    // getExpirationTimestamp(0) formats the current time, so the query selects rows whose expires
    // string sorts before now. A NULL expires never satisfies <, so rows with a negative TTL are
    // never pruned.
    Cursor cursor = sqliteDatabase.rawQuery(queryString, new String[]{getExpirationTimestamp(0)});

    Log.d(LOG_TAG, "Pruning found " + cursor.getCount() + " expired URLs");

    while (cursor.moveToNext()) {
      String url = cursor.getString(cursor.getColumnIndex("url"));
      String requestBody = cursor.getString(cursor.getColumnIndex("requestBody"));
      // Strips the API prefix so ResourceFactory.getType gets the relative path it maps to a type.
      String urlRelative = url.replaceFirst(GetSocial.API, "");

      Class<? extends Resource> type = ResourceFactory.getType(urlRelative);
      // A row with a known type is not deleted; instead a refresh request is queued for the next
      // pruner cycle. Any other row is purged. purge only enqueues, which matters here because
      // this code runs on the worker thread, and a blocking call would wait on itself.
      if (type != null) {
        Log.d(LOG_TAG, "Pruning is updating a referenced URL " + urlRelative);
        communications.add(createCommunication(type, urlRelative, requestBody));
      } else {
        Log.d(LOG_TAG, "Pruning is deleting a not referenced URL " + urlRelative);
        purge(url, requestBody);
      }
    }
    cursor.close();
  }

  private List<GetSocialCommunication> communications = new ArrayList<GetSocialCommunication>();

  /**
   * Builds a READ request with cache preference off for the expired URL and body. On completion,
   * the observer reflectively builds a ResourceFactory from the resource type and the JSON
   * response, then calls get(0). A failure is only logged, and onFailure does nothing, so a failed
   * refresh leaves the row as it was.
   */
  private GetSocialCommunication createCommunication(final Class<? extends Resource> resourceType, String url, String requestBody) {
    GetSocialCommunication communication = new GetSocialCommunication(url);
    communication.setRequestBody(requestBody);
    communication.setOperation(GetSocialCommunication.Operation.READ);
    communication.setPreferCache(false);
    communication.setObserver(new CommunicationObserver(false) {

      @Override
      protected void onComplete(Communication communication) {
        try {
          Constructor<?> constructor = ResourceFactory.class.getConstructor(resourceType.getClass(), JsonObject.class);
          ResourceFactory factory = (ResourceFactory) constructor.newInstance(resourceType, communication.getResponseBodyAsJSONObject());
          factory.get(0);
        } catch (Exception e) {
          Log.e(LOG_TAG, e, "ResourceFactory was not able to create instance of %s", resourceType);
        }
      }

      @Override
      protected void onFailure(Communication communication) {
      }

    });
    return communication;
  }

  /**
   * Runs under the Cache monitor, like the pruner's countdown update, so a stopped pruner is
   * restarted exactly once. A running pruner instead gets its countdown reset to 3 cycles.
   */
  private void checkPruneRestart() {
    synchronized (this) {
      if (pruningCountdown == PRUNING_COUNTDOWN_STOPPED) {
        initializePruning();
      } else {
        pruningCountdown = PRUNING_COUNTDOWN_CYCLES;
      }
    }
  }

  /**
   * Pruning runs in cycles; the pruning countdown is the number of cycles left before the pruner
   * stops until there is cache activity again.
   */
  private void initializePruning() {
    Log.d(LOG_TAG, "Pruning Initialising");
    // The countdown is set before the thread starts, so checkPruneRestart sees a running pruner
    // and does not start a second one.
    pruningCountdown = PRUNING_COUNTDOWN_CYCLES;
    Thread thread = new Thread() {
      @Override
      public void run() {
        setName("GetSocial Pruner");
        while (true) {
          try {
            // Runs the refreshes collected by the previous prune; on the first cycle the list is
            // empty.
            for (GetSocialCommunication communication : communications) {
              communication.run();
            }
            Log.d(LOG_TAG, "Pruning: waiting for the next session (" + ttlPrunerInterval / DateUtils.SECOND_IN_MILLIS + " seconds)");
          } catch (Exception e) {
            Log.d(LOG_TAG, e, "Pruning has encountered an error, waiting for the next session (" + ttlPrunerInterval / DateUtils.SECOND_IN_MILLIS + " seconds)");
          }

          try {
            // An interrupt only shortens the sleep; the prune still follows.
            sleep(ttlPrunerInterval);
          } catch (InterruptedException e) {
            /* noop */
          }

          // Blocks until the worker has run the PRUNE action.
          prune();
          synchronized (Cache.this) {
            // Starting from 3 with no cache activity, the pruner runs three prunes (3, 2, 1, 0)
            // and then stops. Refreshes collected by the last prune run only after a later
            // restart.
            Cache.this.pruningCountdown--;
            if (pruningCountdown == 0) {
              Cache.this.pruningCountdown = PRUNING_COUNTDOWN_STOPPED;
              Log.d(LOG_TAG, "Pruning cancelled. Will restart when there is cache activity");
              break;
            } else {
              Log.d(LOG_TAG, "Pruning rescheduled(" + pruningCountdown + ")");
            }
          }
        }
      }
    };
    thread.start();
  }

  /**
   * Unchecked; retrieve throws it for a missing entry or an unreadable response file.
   */
  public static class NoSuchEntryException extends RuntimeException {
  }

}
