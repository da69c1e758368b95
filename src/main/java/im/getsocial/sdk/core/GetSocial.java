package im.getsocial.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.UI.Controller;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.gcm.GcmRegistrar;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.operations.ReferralDataUrlUpdate;
import im.getsocial.sdk.core.operations.UserPushNotificationsUpdate;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;
import im.getsocial.sdk.core.util.Log;

import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point: start it from the game's activity with {@link #init(Activity, String, OperationVoidCallback)},
 * then use the current user, the view builders and the listeners set here.
 */
public class GetSocial {

    private static final String TAG = "GetSocial";

    /** Base address of the GetSocial API; the setting "getsocial.api.url" overrides it. */
    public static String API = setting("getsocial.api.url", "https://api.getsocial.im/");

    /** Address of the GetSocial WAMP router; the setting "getsocial.wamp.url" overrides it. */
    public static String WAMP_BASE_URL = setting("getsocial.wamp.url", "wss://wamp.getsocial.im/");

    public static final String SHARED_SECRET = "8d6c99e2f99edd0d1392a6c2c8d5ceeb";

    public static final String VERSION = BuildConfig.VERSION_NAME;

    private static GetSocial instance;
    private static final Configuration configuration = new Configuration();
    private static final Controller controller = new Controller();

    /**
     * Created on first use; the second null check inside the class lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static GetSocial getInstance() {
        if (instance == null) {
            synchronized (GetSocial.class) {
                if (instance == null) {
                    instance = new GetSocial();
                }
            }
        }
        return instance;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static Controller getController() {
        return controller;
    }

    /**
     * A missing or empty property gives the default: with the property set to "" the default is
     * returned.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public enum Action {
        OPEN_ACTIVITIES,
        OPEN_NOTIFICATIONS,
        OPEN_SMART_INVITES,
        OPEN_FRIENDS_LIST,
        OPEN_ACTIVITY_DETAILS,
        POST_ACTIVITY,
        POST_COMMENT,
        LIKE_ACTIVITY,
        LIKE_COMMENT
    }

    public enum ContentSource {
        ACTIVITY,
        COMMENT
    }

    /** Lets the game allow or stop an action of the SDK's screens. */
    public interface OnActionPerformListener {
        void onActionPerform(Action action, ActionFinalizer finalizer);

        interface ActionFinalizer {
            void finalize(boolean perform);
        }
    }

    public interface OnWindowStateChangeListener {
        void onOpen();

        void onClose();
    }

    public interface OnActivityActionClickListener {
        void onActivityActionClick(String action);
    }

    public interface InviteFriendsListener {
        void onInviteFriendsIntent();

        void onInvitedFriends(int numberOfInvitedFriends);
    }

    /** Moderates text the user wrote before it is posted: return the text to post, or null to reject it. */
    public interface OnUserGeneratedContentListener {
        String onUserGeneratedContent(ContentSource source, String content);
    }

    public interface OnUserAvatarClickListener {
        void onUserAvatarClick(User user);
    }

    public interface OnAppAvatarClickListener {
        void onAppAvatarClick();
    }

    public interface OnReferralDataReceivedListener {
        void onReferralDataReceived(List<Map<String, String>> referralData);
    }

    private String appId;
    private boolean initialized;
    private Activity hostActivity;
    private Application lifecycleApplication;
    private OnActionPerformListener onActionPerformListener;
    private OnActivityActionClickListener onActivityActionClickListener;
    private InviteFriendsListener inviteFriendsListener;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;
    private OnUserAvatarClickListener onUserAvatarClickListener;
    private OnAppAvatarClickListener onAppAvatarClickListener;
    private OnReferralDataReceivedListener onReferralDataReceivedListener;

    /**
     * Starts the SDK in the game's activity: session, cache, configuration, the SDK window over the activity,
     * the app and user from the server and the real-time connection. Call it from the activity's onCreate.
     *
     * @param activity the host activity; its resume and pause drive the connection and the session analytics
     * @param appId    the app id from the GetSocial dashboard
     * @param callback told on the main thread when the SDK is ready or could not start
     */
    public void init(final Activity activity, String appId, final OperationVoidCallback callback) {
        // Read again here because the properties may be set after class loading; the current value
        // is the default, so an unset property keeps it.
        API = setting("getsocial.api.url", API);
        WAMP_BASE_URL = setting("getsocial.wamp.url", WAMP_BASE_URL);
        this.appId = appId;
        // First, because it sets up the session, cache and configuration the later steps use; on
        // any later call it returns at once.
        SubsystemHelper.preInit(activity);
        controller.addToActivity(activity);
        followLifecycle(activity);

        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        // Both callbacks run on the main thread, as the init contract states.
        authenticateWAMP.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Set before onAppDataReady and the callback, so both already see isInitialized()
                // as true.
                initialized = true;
                onAppDataReady(activity);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.e(TAG, "GetSocial could not start");
                if (callback != null) {
                    // The caller always gets this generic exception, never the operation's own
                    // error.
                    callback.onFailure(CommunicationExceptionUtil.guessException(new Exception("GetSocial could not start")));
                }
            }
        });
        OperationHandler.getInstance().execute(authenticateWAMP);
    }

    /** The host activity's resume and pause reach the Bus; the callbacks are registered once per application. */
    private void followLifecycle(Activity activity) {
        // Updated on every init even when registration is skipped, so a newer activity of the same
        // application takes over the resume and pause events.
        hostActivity = activity;
        // Registers once per Application object; another init from the same application only swaps
        // hostActivity.
        if (lifecycleApplication == activity.getApplication()) {
            return;
        }
        lifecycleApplication = activity.getApplication();
        lifecycleApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Reference comparison: other activities of the application fire nothing.
                if (resumed == hostActivity) {
                    Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_RESUME);
                }
            }

            @Override
            public void onActivityPaused(Activity paused) {
                if (paused == hostActivity) {
                    Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_PAUSE);
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
            }
        });
    }

    /**
     * What waits for the app's data from the server: invite channels, push, advertising id, the user's language,
     * the unread notifications count and the queued operations.
     */
    private void onAppDataReady(Activity activity) {
        // Runs only after authentication succeeded, when the session is expected to hold the app
        // entity.
        AuthGame authGame = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();
        PluginManager.getInstance().registerInvitePlugins(activity, authGame);
        GcmRegistrar.registerAsync(activity.getApplicationContext());
        AdvertisingIdClient.getReady(activity.getApplicationContext());
        OperationHandler.getInstance().execute(new UserPushNotificationsUpdate());
        UnreadNotificationsCountMonitor.getInstance().refresh();
        // Last, so operations held until now run after the steps above were started.
        OperationHandler.getInstance().runQueuedOperations();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * @return the user of this device's session
     */
    public CurrentUser getCurrentUser() {
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        // The user entity may be missing; CurrentUser is then built with null.
        return new CurrentUser(user == null ? null : (InternalUser) user.getResource());
    }

    /**
     * Back for the SDK window: removes its top screen.
     *
     * @return false when no SDK window is open
     */
    public boolean handleBackButtonPressed() {
        // Short-circuits: removeContentView is called only when a content view is open.
        return controller.getCurrentContentView() != null && controller.removeContentView();
    }

    /** Shows again the screens saved by closing the window with its state saved. */
    public void restoreView() {
        if (controller.canRestoreView()) {
            controller.restoreView();
        }
    }

    public void addOnWindowStateChangeListener(OnWindowStateChangeListener listener) {
        controller.addOnWindowStateChangeListener(listener);
    }

    public void removeOnWindowStateChangeListener(OnWindowStateChangeListener listener) {
        controller.removeOnWindowStateChangeListener(listener);
    }

    /**
     * Hands over an intent that opened the game, e.g. a referral link: its referral data reaches the
     * {@link OnReferralDataReceivedListener} once the SDK is initialised.
     */
    public void onNewIntent(Intent intent) {
        // A null intent, an intent without data or an empty last path segment is ignored; a path
        // ending in "/r/abc123" sends the token "abc123".
        Uri data = intent == null ? null : intent.getData();
        if (data == null || Utilities.isStringNullOrEmpty(data.getLastPathSegment())) {
            return;
        }
        ReferralDataUrlUpdate referralDataUrlUpdate = new ReferralDataUrlUpdate();
        referralDataUrlUpdate.token = data.getLastPathSegment();
        OperationHandler.getInstance().execute(referralDataUrlUpdate);
    }

    public String onUserGeneratedContentIntent(ContentSource source, String content) {
        // Without a listener the text passes unchanged; with one, its null result means the text
        // is rejected.
        return onUserGeneratedContentListener == null ? content : onUserGeneratedContentListener.onUserGeneratedContent(source, content);
    }

    public void onUserAvatarClickIntent(User user) {
        if (onUserAvatarClickListener != null) {
            onUserAvatarClickListener.onUserAvatarClick(user);
        }
    }

    public void onAppAvatarClickIntent() {
        if (onAppAvatarClickListener != null) {
            onAppAvatarClickListener.onAppAvatarClick();
        }
    }

    public void onReferralDataReceivedIntent(final List<Map<String, String>> referralData) {
        // Copied so the posted task uses the listener set at this moment, even if the setter
        // changes it before the task runs.
        final OnReferralDataReceivedListener listener = onReferralDataReceivedListener;
        if (listener != null) {
            // Always posted, even from the main thread, so the listener runs later and never
            // inside this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onReferralDataReceived(referralData);
                }
            });
        }
    }

    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    public void setOnActionPerformListener(OnActionPerformListener listener) {
        onActionPerformListener = listener;
    }

    public OnActivityActionClickListener getOnActivityActionClickListener() {
        return onActivityActionClickListener;
    }

    public void setOnActivityActionClickListener(OnActivityActionClickListener listener) {
        onActivityActionClickListener = listener;
    }

    public InviteFriendsListener getInviteFriendsListener() {
        return inviteFriendsListener;
    }

    public void setInviteFriendsListener(InviteFriendsListener listener) {
        inviteFriendsListener = listener;
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener listener) {
        onUserGeneratedContentListener = listener;
    }

    public void setOnUserAvatarClickListener(OnUserAvatarClickListener listener) {
        onUserAvatarClickListener = listener;
    }

    public void setOnAppAvatarClickListener(OnAppAvatarClickListener listener) {
        onAppAvatarClickListener = listener;
    }

    public void setOnReferralDataReceivedListener(OnReferralDataReceivedListener listener) {
        onReferralDataReceivedListener = listener;
    }
}
