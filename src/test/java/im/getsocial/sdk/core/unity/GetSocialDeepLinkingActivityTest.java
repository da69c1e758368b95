/*
 * Follows a referral link from creation to delivery. A started SDK creates the link with
 * ReferralDataUrlCreate, then a fresh device opens it through GetSocialDeepLinkingActivity before
 * any start. The activity starts the app's launcher activity and finishes, while the bundle-open
 * update waits in OperationHandler's queue. Only after start does OnReferralDataReceivedListener
 * get the referral data and the server record the open with the link's token.
 */
package im.getsocial.sdk.core.unity;

import static im.getsocial.sdk.core.SdkTestSupport.APP;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.run;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ReferralDataUrlCreate;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GetSocialDeepLinkingActivityTest {

    /**
     * An empty activity, registered below as the app's launcher, for the link activity to start.
     */
    public static class GameActivity extends Activity {
    }

    @Test
    public void aReferralLinkOpenedBeforeTheStartReachesTheAppAfterIt() throws Exception {
        startedHost();
        ReferralDataUrlCreate create = new ReferralDataUrlCreate();
        create.provider = "email";
        create.referralData = Collections.singletonMap("level", "7");
        // The created URL ends in the bundle token, which is read from create.url at the end.
        assertTrue(run(create));

        freshDevice(); // the invited friend's device opens the link
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName game = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
        shadowOf(packageManager).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter makes GameActivity the app's launch activity, the one the link
        // activity is expected to start.
        shadowOf(packageManager).addIntentFilterForActivity(game, launcher);
        final AtomicReference<List<Map<String, String>>> received = new AtomicReference<>();
        GetSocial.getInstance().setOnReferralDataReceivedListener(new GetSocial.OnReferralDataReceivedListener() {
            @Override
            public void onReferralDataReceived(List<Map<String, String>> referralData) {
                received.set(referralData);
            }
        });

        // Only create() runs; the activity starts the launcher and finishes within it.
        Activity link = Robolectric.buildActivity(GetSocialDeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(create.url))).create().get();
        assertEquals(GameActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(link.isFinishing());
        // queuedOperations is private, so reflection reads it to see the update queued while the
        // SDK is not started.
        Field queued = OperationHandler.class.getDeclaredField("queuedOperations");
        queued.setAccessible(true);
        // Waits for exactly one queued operation before checking that nothing was delivered yet.
        waitFor("the queued update", () -> ((List<?>) queued.get(OperationHandler.getInstance())).size() == 1);
        // Draining the main looper gives any early callback a chance to run before the assertion
        // that none did.
        ShadowLooper.idleMainLooper();
        assertNull(received.get());

        assertNull(start(hostActivity().get(), APP));
        // The start runs the queued operation; the first map in the list the listener gets holds
        // this link's data.
        waitFor("the referral data", () -> received.get() != null);
        Map<String, String> data = received.get().get(0);
        assertEquals("7", data.get("level"));
        assertEquals("email", data.get("$provider"));
        String token = Uri.parse(create.url).getLastPathSegment();
        // The server records the open with the token that is the link's last path segment.
        assertEquals(token, StandInServer.running().recorded(StandInServer.BUNDLE_OPENS).get(0).get("token").getAsString());
    }
}
