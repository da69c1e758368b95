package im.getsocial.sdk.core;

import static org.junit.Assert.fail;

import android.app.Activity;

import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the stand-in server and the SDK the way a game does, on a fresh device for each test.
 * Robolectric keeps static state between tests, so the SDK's singletons are reset first.
 */
public final class SdkTestSupport {

    public static final String APP = "demo-app";

    private SdkTestSupport() {
    }

    /** The stand-in, started once and reloaded from its seed. */
    public static StandInServer freshServer() {
        StandInServer server = StandInServer.start();
        server.reset();
        return server;
    }

    /** A new device: no session, cache, SDK window, connection timer or other SDK state left from an earlier test. */
    public static void freshDevice() {
        // The connection is dropped first, so no earlier test's session is still connected when
        // this test starts the SDK.
        GSWAMPClient.getInstance().disconnect();
        // an earlier test's pause (or unfinished connection) left a timer that would disconnect this test's start
        for (String timer : new String[]{"cancelDisconnectApplicationBackgroundedFuture", "cancelDisconnectFuture"}) {
            // Both timers are private and reached by name, so a renamed method fails every test
            // with an IllegalStateException instead of leaving the timer running.
            try {
                Method cancel = GSWAMPClient.class.getDeclaredMethod(timer);
                cancel.setAccessible(true);
                cancel.invoke(GSWAMPClient.getInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The Controller is a singleton that outlives each test, so its references to the earlier
        // activity and its layers are cleared by field name; a missing field throws rather than
        // being skipped.
        for (String window : new String[]{"activity", "layerView", "layerDialog", "layerPopupWindow", "activeLayer", "restorableContent"}) {
            setField(GetSocial.getController(), window, null);
        }
        // It is marked closed to match the cleared layers above.
        setField(GetSocial.getController(), "open", false);
        // These three singletons are dropped together so that a start in this test cannot see the
        // earlier test's initialized state.
        setStatic(SubsystemHelper.class, "initialized", false);
        setStatic(GetSocial.class, "instance", null);
        setStatic(Cache.class, "singleton", null);
        // A new Session replaces the earlier one before the first start reads it.
        Session.getNewInstance(RuntimeEnvironment.getApplication());
        // Tests compare English text such as "1 like", so the language is pinned for every test.
        Localisation.setUserLanguageCode("en");
    }

    /** A host activity created (not yet resumed), as a game's onCreate sees it. */
    public static ActivityController<Activity> hostActivity() {
        return Robolectric.buildActivity(Activity.class).create();
    }

    /** Starts the SDK in the activity and waits for the result: null on success, else the failure. */
    public static Exception start(Activity activity, String appId) {
        // This holds an Object, not a Boolean: TRUE on success or the exception on failure. It
        // stays null until a callback runs, and that null is what the wait below polls.
        final AtomicReference<Object> result = new AtomicReference<>();
        GetSocial.getInstance().init(activity, appId, new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                result.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(Exception exception) {
                result.set(exception);
            }
        });
        // This returns only once a callback has set the result; a start that calls neither fails
        // the test at the timeout.
        waitFor("the start's result", () -> result.get() != null);
        return result.get() instanceof Exception ? (Exception) result.get() : null;
    }

    /** Fresh server and device, a resumed host activity with the SDK started for {@link #APP}. */
    public static ActivityController<Activity> startedHost() {
        freshServer();
        freshDevice();
        ActivityController<Activity> host = hostActivity();
        // The start runs on an activity that is created but not resumed, as in a game's onCreate.
        // The host is resumed and made visible only after success.
        Exception failure = start(host.get(), APP);
        if (failure != null) {
            throw new AssertionError("the SDK did not start", failure);
        }
        host.start().resume().visible();
        // Idling here lets whatever the resume posted to the main looper run before the caller
        // continues.
        ShadowLooper.idleMainLooper();
        return host;
    }

    /** Runs the operation through the OperationHandler and waits: true when it succeeded. */
    public static boolean run(Operation operation) {
        // This stays null until the observer reports, so the wait can tell "not yet" apart from a
        // failure.
        final AtomicReference<Boolean> succeeded = new AtomicReference<>();
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                succeeded.set(true);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                succeeded.set(false);
            }
        });
        OperationHandler.getInstance().execute(operation);
        waitFor(operation.getClass().getSimpleName(), () -> succeeded.get() != null);
        return succeeded.get();
    }

    public static String currentUserGuid() {
        return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is 20000 ms. With 10 ms sleeps that is at most about 2000 polls, fewer when
        // idling takes time.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                // An exception from the condition, or an interrupt, ends the wait at once as an
                // AssertionError naming what was awaited; it is not retried.
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
        // This is reached only when the deadline passed without the condition holding.
        fail("timed out waiting for " + what);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        setField(type, name, value);
    }

    private static void setField(Object target, String name, Object value) {
        try {
            // A Class target means a static field: it is looked up on that class and set with a
            // null receiver. Only fields declared on the exact class are found, not inherited
            // ones.
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            field.set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
