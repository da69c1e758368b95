/*
 * Calls InstallReferrerReceiver directly with an INSTALL_REFERRER intent and checks, through the
 * StandInServer's INSTALLS record, the install report it sends. A plain referrer is sent as given,
 * together with the advertising id, the limit-ad-tracking flag and the app id. When utm_source is
 * apps.facebook.com, the referrer sent is the token from the deferred app link set on AppLinkData.
 * A broadcast that arrives before the first start is held until the start has run, and its report
 * then also carries the signed-in user.
 */
package im.getsocial.sdk.core.gms;

import static im.getsocial.sdk.core.SdkTestSupport.APP;
import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.facebook.applinks.AppLinkData;
import com.google.gson.JsonObject;

import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    /**
     * Calls onReceive directly with the application context instead of sending a broadcast, so the
     * receiver runs on the test thread with only the referrer extra set.
     */
    private static void installReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
        new InstallReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void aPlainReferrerIsReportedWithTheAdvertisingIdOnceTheStartRan() throws Exception {
        StandInServer server = freshServer();
        freshDevice();
        // Resets the advertising-id client, so the report must wait for an id read by this test's
        // start.
        AdvertisingIdClientTest.freshProcess();

        // The referrer arrives before start, so the receiver has to keep it until the start has
        // run.
        installReferrer("utm_source=friend&utm_medium=invite");
        assertNull(start(hostActivity().get(), APP));

        // The report goes out in the background, so the test polls the INSTALLS record until it
        // holds one entry.
        waitFor("the install", () -> server.recorded(StandInServer.INSTALLS).size() == 1);
        JsonObject install = server.recorded(StandInServer.INSTALLS).get(0);
        assertEquals("utm_source=friend&utm_medium=invite", install.get("referrer").getAsString());
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.ADVERTISING_ID, install.get("advertising_id").getAsString());
        assertEquals(false, install.get("limit_ad_tracking").getAsBoolean());
        assertEquals(APP, install.get("$app").getAsString());
    }

    @Test
    public void aFacebookReferrerReportsTheTokenOfItsDeferredAppLink() {
        // Here the SDK is already started, so the report can be sent straight away.
        startedHost();
        StandInServer server = StandInServer.running();
        // The deferred link carries its token in a token query parameter. The receiver is expected
        // to send fb-token-1 in place of the referrer text.
        AppLinkData.setDeferredAppLinkUrl("demogame://invite?token=fb-token-1");
        try {
            installReferrer("utm_source=apps.facebook.com&utm_campaign=spring");
        } finally {
            // Cleared in finally so the static deferred link does not reach later tests, even if
            // onReceive throws.
            AppLinkData.setDeferredAppLinkUrl(null);
        }

        waitFor("the install", () -> server.recorded(StandInServer.INSTALLS).size() == 1);
        assertEquals("fb-token-1", server.recorded(StandInServer.INSTALLS).get(0).get("referrer").getAsString());
    }

    @Test
    public void aFacebookInstallBeforeTheFirstStartIsReportedOnceTheStartRan() throws Exception {
        StandInServer server = freshServer();
        freshDevice();
        AdvertisingIdClientTest.freshProcess();
        // This link uses an al_token parameter instead of token. Its value is still what the
        // report must carry.
        AppLinkData.setDeferredAppLinkUrl("demogame://invite?al_token=fb-early-1");
        try {
            installReferrer("utm_source=apps.facebook.com&utm_campaign=early");
        } finally {
            AppLinkData.setDeferredAppLinkUrl(null);
        }
        // The sleep and the looper drain let any early report through, so a count of zero shows
        // nothing is sent before start.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.recorded(StandInServer.INSTALLS).size());

        assertNull(start(hostActivity().get(), APP));
        waitFor("the install", () -> server.recorded(StandInServer.INSTALLS).size() == 1);
        JsonObject install = server.recorded(StandInServer.INSTALLS).get(0);
        assertEquals("fb-early-1", install.get("referrer").getAsString());
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.ADVERTISING_ID, install.get("advertising_id").getAsString());
        assertEquals(APP, install.get("$app").getAsString());
        // Because the report is held until after start, it also names the user that the start
        // signed in.
        assertEquals(currentUserGuid(), install.get("$user").getAsString());
    }
}
