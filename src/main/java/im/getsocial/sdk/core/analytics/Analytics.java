/*
 * Collects device and app properties and sends tracked events as TrackEvent operations through the
 * OperationHandler. One shared instance registers an error observer and two interval observers on
 * the event Bus when it is constructed. init then fills persistentProperties once from the Context
 * and subscribes to session changes, which add app details and disabled event names. track drops
 * disabled events, and drops every event until init has run. Otherwise it merges the per-event
 * properties with the SDK platform and a seconds timestamp, and hands them with the shared
 * persistent map to a TrackEvent.
 */
package im.getsocial.sdk.core.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.TargetPlatform;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackEvent;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.Developer;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Analytics {

    private static final String LOG_TAG = "Analytics";
    private static final String UNKNOWN = "UNKNOWN";

    public static final String DISTINCT_ID = "distinct_id";


    // SDK wrapper settings

    /**
     * If sdk is set to
     * something else e.g. Unity then this variable must be set as it will
     * be used as property for tracking events
     */
    public static TargetPlatform sdk = TargetPlatform.NATIVE; // default value

    // Singleton definition

    private static volatile Analytics instance;

    /**
     * Double-checked locking over the volatile instance field. The lock is taken only while no
     * instance exists, and the second check stops two racing threads from each building one.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }
    // Instance definition

    private boolean initialized = false;
    private EventObserver errorEventObserver;
    private List<IntervalEventObserver> intervalEventObservers = new ArrayList<>();
    /**
     * Event names taken from the app entity; the name "all" disables every event.
     */
    private Set<String> disabledEvents = new HashSet<>();
    /**
     * init and the session observer both write here, and this same map object is passed to every
     * TrackEvent. The synchronized wrapper locks each single put and get.
     */
    private Map<String, Object> persistentProperties = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Assigns instance itself, so any object built through this constructor, a subclass included,
     * becomes the one getInstance returns. Observers are registered here, before init, so events
     * that arrive earlier are observed, but track drops them.
     */
    protected Analytics() {
        instance = this;
        this.observeEvents();
    }

    /**
     * Calls after the first only return the singleton, so the Context given on the first call
     * fixes the device properties.
     */
    public Analytics init(final Context context) {
        if (!initialized) {
            this.initializePersistentProperties(context);
            this.observeSession();
            initialized = true;
        }
        return instance;

    }

    private void initializePersistentProperties(final Context context) {
        persistentProperties.put("country", SystemInfo.getCountry(context));
        persistentProperties.put("carrier", SystemInfo.getCarrier(context));
        persistentProperties.put("gramble_sdk_version", GetSocial.VERSION);
        persistentProperties.put("manufacturer", SystemInfo.getManufacturer());
        persistentProperties.put("brand", SystemInfo.getBrand());
        persistentProperties.put("model", SystemInfo.getModel());
        persistentProperties.put("app_platform", SystemInfo.getOperatingSystemName());
        persistentProperties.put("os", SystemInfo.getOperatingSystemName());
        persistentProperties.put("os_version", SystemInfo.getOperatingSystemVersion());
        final DisplayMetrics metrics = SystemInfo.getDisplayMetrics(context);
        persistentProperties.put("screen_dpi", metrics.densityDpi);
        persistentProperties.put("screen_height", metrics.heightPixels);
        persistentProperties.put("screen_width", metrics.widthPixels);
        // Capabilities
        Boolean hasTelephony = SystemInfo.hasTelephony(context);
        Boolean hasWifi = SystemInfo.hasWifiConnection(context);
        Boolean hasBluetooth = SystemInfo.hasBluetoothEnabled();
        Boolean hasNfc = SystemInfo.hasNfc(context);
        persistentProperties.put("telephony", hasTelephony == null ? UNKNOWN : hasTelephony);
        persistentProperties.put("wifi", hasWifi == null ? UNKNOWN : hasWifi);
        persistentProperties.put("bluetooth_enabled", hasBluetooth == null ? UNKNOWN : hasBluetooth);
        persistentProperties.put("nfc", hasNfc == null ? UNKNOWN : hasNfc);
        final PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, app_version is left out and the other properties are kept.
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            persistentProperties.put("app_version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "System information constructed with a context that apparently doesn't exist.");
        }
        // Bluetooth feature support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                persistentProperties.put("bluetooth_version", "ble");
            } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                persistentProperties.put("bluetooth_version", "classic");
            } else {
                persistentProperties.put("bluetooth_version", "none");
            }
        }
    }

    private void observeSession() {
        EntityChangedObserver entityChangedObserver = new EntityChangedObserver(false) {

            @Override
            public void onEntityChanged(final Session.Entity.Type type, final Session.Entity oldValue, final Session.Entity newValue) {
                // Only APP changes are handled. A null new value leaves the earlier app properties
                // in place.
                switch (type) {
                    case APP:
                        if (newValue != null) {
                            final AuthGame authGame = (AuthGame) newValue.getResource();
                            final Developer developer = authGame.getDeveloper();
                            persistentProperties.put("app_id", authGame.getGuid());
                            persistentProperties.put("app_name", authGame.getDisplayName());
                            persistentProperties.put("app_developer_id", developer.getGuid());
                            persistentProperties.put("app_developer_name", developer.getDisplayName());
                            // Language codes are captured when the app entity changes, not on each
                            // event.
                            persistentProperties.put("user_language", Localisation.getUserLanguageCode());
                            persistentProperties.put("device_language", Localisation.getDeviceLanguageCode());

                            // This class only ever adds names, so names disabled by an earlier app
                            // entity stay disabled.
                            final JsonArray disabledEvents = authGame.getAnalyticsDisabledEvents();
                            if (disabledEvents != null) {
                                final int size = disabledEvents.size();
                                for (int ii = 0; ii < size; ii++) {
                                    // An element whose getAsString throws ClassCastException is
                                    // skipped, and the rest are still read.
                                    try {
                                        Analytics.this.disabledEvents.add(disabledEvents.get(ii).getAsString());
                                    } catch (ClassCastException ignored) {
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        Session.addEntityChangedObserver(entityChangedObserver);
    }

    private void observeEvents() {
        errorEventObserver = new EventObserver(false) {
            @Override
            public void onReceive(final Event.Type eventType, final Object data) {
                // Only ErrorManager.AnalyticsBundle payloads are tracked, and other ERROR data is
                // ignored. sdk_error goes through track, so the disabled list and the init check
                // apply to it too.
                if (data instanceof ErrorManager.AnalyticsBundle) {
                    final ErrorManager.AnalyticsBundle error = (ErrorManager.AnalyticsBundle) data;
                    final Map<String, Object> properties = new HashMap<>();
                    properties.put("error_key", error.error);
                    properties.put("error_source", error.stackTrace);
                    Analytics.this.track("sdk_error", properties);
                }
            }
        };
        Bus.getInstance().addObserverFor(Event.Type.ERROR, errorEventObserver);


        // content_session measures from content open to close. app_session measures from activity
        // resume to pause, with continuous intervals enabled.
        this.addIntervalEventObserver(Event.Type.CONTENT_OPEN, Event.Type.CONTENT_CLOSE, "content_session", false);
        this.addIntervalEventObserver(Event.Type.ACTIVITY_ON_RESUME, Event.Type.ACTIVITY_ON_PAUSE, "app_session", true);
    }

    /**
     * The observer is kept in intervalEventObservers and registered for both types, so one
     * instance receives both the start and the stop.
     */
    private void addIntervalEventObserver(final Event.Type startEventKey, final Event.Type stopEventKey, final String eventName, boolean continuousIntervals) {
        final Event.Type[] eventTypes = new Event.Type[]{startEventKey, stopEventKey};
        final IntervalEventObserver intervalEventObserver = new IntervalEventObserver(eventTypes[0], eventTypes[1], eventName, continuousIntervals);
        intervalEventObservers.add(intervalEventObserver);
        Bus.getInstance().addObserverFor(eventTypes, intervalEventObserver);
    }

    /**
     * Track.
     *
     * @param event      the event to track
     * @param properties the properties to attach to event
     */
    public void track(final String event, final Map<String, Object> properties) {
        // The disabled check comes first, so a disabled event is dropped even after init; with
        // "all" in the set, nothing is sent.
        if (disabledEvents.contains(event) || disabledEvents.contains("all")) {
            return;
        }
        // Before init, events are dropped without being queued.
        if (initialized) {
            // The copy keeps the caller's map unchanged. gramble_sdk and time overwrite any keys
            // of the same name that the caller passed.
            final Map<String, Object> map = new HashMap<>(properties);
            map.put("gramble_sdk", sdk.getSerialisationText());
            // Integer division gives whole seconds; e.g. 12345678 ms becomes 12345.
            map.put("time", System.currentTimeMillis() / 1000);
            // persistentProperties is passed as the live shared map, not as a copy made here.
            final TrackEvent trackEvent = new TrackEvent(event, map, this.persistentProperties);
            OperationHandler.getInstance().execute(trackEvent);
        }
    }
}
