/*
 * Checks that AdvertisingIdClient holds listeners registered before the SDK start and calls them
 * once the start has read the advertising id. Listeners registered later are called at once, and a
 * second start calls no one again. freshProcess resets the client's static state by reflection, so
 * each test begins as a new process would. The other tests in this package call freshProcess too,
 * before they drive a first start.
 */
package im.getsocial.sdk.core.gms;

import static im.getsocial.sdk.core.SdkTestSupport.APP;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

    /** A new process: the advertising id is not read yet and nobody waits for it. */
    static void freshProcess() throws ReflectiveOperationException {
        // Both fields are static, so get(null) reads them. Setting ready to false and emptying the
        // listener list undoes what an earlier start in the same JVM left behind.
        Field ready = AdvertisingIdClient.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ((AtomicBoolean) ready.get(null)).set(false);
        Field listeners = AdvertisingIdClient.class.getDeclaredField("onReadyListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    @Test
    public void waitersGetTheStandInsIdOnceTheStartRanAndOnlyOnce() throws Exception {
        freshServer();
        freshDevice();
        freshProcess();
        // The list is synchronized because waitFor polls it while the listener adds entries,
        // possibly from another thread.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        AdvertisingIdClient.OnReadyListener listener = new AdvertisingIdClient.OnReadyListener() {
            @Override
            public void onReady(AdvertisingIdClient.Info info) {
                // Records the id and the limit-ad-tracking flag as one string, for example "<id>
                // false", so one equality check covers both.
                heard.add(info.getId() + " " + info.isLimitAdTrackingEnabled());
            }
        };
        AdvertisingIdClient.callWhenReady(listener);
        // Draining the main looper first shows the listener is not called before the start, even
        // by work posted there.
        ShadowLooper.idleMainLooper();
        assertEquals("[]", heard.toString());

        assertNull(start(hostActivity().get(), APP));
        String id = com.google.android.gms.ads.identifier.AdvertisingIdClient.ADVERTISING_ID;
        // The id arrives asynchronously after start, so the test polls until exactly one entry is
        // present.
        waitFor("the advertising id", () -> heard.size() == 1);
        assertEquals(id + " false", heard.get(0));

        AdvertisingIdClient.callWhenReady(listener);
        // There is no waitFor here: once ready, callWhenReady calls the listener before it
        // returns, so the count is already 2.
        assertEquals("a waiter after the start hears at once", 2, heard.size());

        assertNull("a second start", start(hostActivity().get(), APP));
        // The sleep and the looper drain give a second delivery time to appear before the check
        // that none did.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("nobody hears twice", 2, heard.size());
    }
}
