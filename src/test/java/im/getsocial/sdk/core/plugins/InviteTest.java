/*
 * Walks the invite flow on a visible host activity. The smart-invite screen lists one row per
 * invite channel, tagged with its provider name. Clicking a row, or sending through InviteBuilder,
 * creates a referral bundle on the StandInServer and then starts an intent whose text ends in a
 * link built from that bundle's $token. The invite listener hears about each send. Email and SMS
 * rows appear only after installAppFor makes an app answer their SENDTO intent; before that,
 * nativeshare is the one provider. An unregistered provider sends nothing and logs which provider
 * was missing.
 */
package im.getsocial.sdk.core.plugins;

import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** Lets an app on the device handle a SENDTO intent for this scheme. */
    private static void installAppFor(Activity activity, String scheme) {
        // A ResolveInfo with a package name and an activity name is enough for the package manager
        // shadow to report an app that handles the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + scheme;
        info.activityInfo.name = "Send";
        // The intent is matched by action and data, here SENDTO with just the scheme, for example
        // "smsto:".
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":")), info);
    }

    /**
     * The next activity the host starts. The invite image comes through Picasso, whose dispatcher delivers a finished
     * fetch after a 200 ms delay on its own looper; Robolectric's paused clock must move for that delay to pass.
     */
    private static Intent nextStarted(final Activity host) {
        // A one-slot array lets the lambda hand back the intent it found.
        final Intent[] started = new Intent[1];
        waitFor("the invite intent", () -> {
            // Each poll moves the clock by 10 ms, so about 20 polls are enough to pass the 200 ms
            // delivery delay.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            return (started[0] = shadowOf(host).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    @Test
    public void theScreenListsTheChannelsAndSendsInvitesWithReferralUrls() {
        Activity host = startedHost().visible().get();
        // installAppFor has not run yet, so no app answers mailto or smsto and only nativeshare is
        // offered.
        assertEquals("[nativeshare]", Arrays.toString(
                PluginManager.getInstance().getPluginProvidersForType(host, InvitePlugin.class)));
        installAppFor(host, "mailto");
        installAppFor(host, "smsto");
        // Synchronized because the listener may add entries while waitFor reads the list.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        GetSocial.getInstance().setInviteFriendsListener(new GetSocial.InviteFriendsListener() {
            @Override
            public void onInviteFriendsIntent() {
                heard.add("intent");
            }

            @Override
            public void onInvitedFriends(int numberOfInvitedFriends) {
                heard.add("invited " + numberOfInvitedFriends);
            }
        });
        StandInServer server = StandInServer.running();
        // Every invite link is expected to be this prefix followed by a bundle's $token.
        String links = server.baseUrl() + "/r/";

        // The referral data from=screen given here must show up in the bundle created when the
        // nativeshare row is clicked.
        SmartInviteViewBuilder.construct(PluginUtils.Source.Developer)
                .setReferralData(Collections.singletonMap("from", "screen")).show();
        waitFor("the smart-invite screen", () -> GetSocial.getController().getCurrentContentView() instanceof SmartInvite);
        // Rows are tagged with their provider names, so the parent of the nativeshare row holds
        // every row in screen order.
        View share = GetSocial.getController().getCurrentContentView().findViewWithTag("nativeshare");
        ViewGroup rows = (ViewGroup) share.getParent();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(rows.getChildAt(i).getTag());
        }
        // Email and SMS now appear because installAppFor gave each an app; nativeshare comes last.
        assertEquals("[email, sms, nativeshare]", shown.toString());
        InvitePlugin sms = PluginManager.getInstance().findPluginForProvider("sms", InvitePlugin.class);
        assertEquals("SMS", sms.getTitle());
        assertEquals("Invite by text message", sms.getDescription());
        assertEquals("Email", PluginManager.getInstance().findPluginForProvider("email", InvitePlugin.class).getTitle());

        // These properties steer createInviteIntent. contentType becomes the intent type, and
        // [APP_INVITE_TEXT] in data is replaced by the invite text, URL-encoded, so "Join me"
        // becomes "Join+me".
        JsonObject properties = new JsonObject();
        properties.addProperty("contentType", "text/plain");
        properties.addProperty("data", "smsto:?body=[APP_INVITE_TEXT]");
        // The app resource the session holds after start is the AuthGame that createInviteIntent
        // takes.
        AuthGame game = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();
        Intent typed = PluginManager.getInstance().createInviteIntent(host, "Hi", "Join me", links + "t", null, game, properties);
        assertEquals("text/plain", typed.getType());
        assertEquals("smsto:?body=Join+me", typed.getDataString());

        share.performClick();
        // The shared text already contains the bundle's token, so the bundle is recorded before
        // the intent starts.
        Intent shared = nextStarted(host);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        JsonObject bundle = server.recorded(StandInServer.BUNDLES).get(0);
        // The text is the app's invite text followed by the link for this bundle's $token.
        assertEquals("Come play Demo Game: " + links + bundle.get("$token").getAsString(), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("screen", bundle.get("from").getAsString());
        // $provider records which channel created the bundle.
        assertEquals("nativeshare", bundle.get("$provider").getAsString());

        InviteBuilder.construct(host, "email").setReferralData(Collections.singletonMap("level", "7")).send();
        Intent email = nextStarted(host);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Index 1 is the second bundle, the one the email send created.
        bundle = server.recorded(StandInServer.BUNDLES).get(1);
        assertEquals("Play Demo Game with me", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me in Demo Game: " + links + bundle.get("$token").getAsString(), email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("7", bundle.get("level").getAsString());
        assertEquals("email", bundle.get("$provider").getAsString());
        // Bundles also carry the advertising id under $idfa.
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.ADVERTISING_ID, bundle.get("$idfa").getAsString());
        waitFor("the listener", () -> heard.size() == 4);
        // Each send reports onInviteFriendsIntent and then onInvitedFriends with -1, so two sends
        // give four entries.
        assertEquals("[intent, invited -1, intent, invited -1]", heard.toString());

        // Cleared so the log check below sees only the messages from this send.
        ShadowLog.clear();
        InviteBuilder.construct(host, "carrier-pigeon").send();
        // An unknown provider starts no activity, creates no third bundle and calls no listener.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(2, server.recorded(StandInServer.BUNDLES).size());
        assertEquals(4, heard.size());
        boolean said = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GetSocial InviteBuilder")) {
            // The |= keeps said true once any log item matches, and the message must match
            // exactly.
            said |= item.msg.equals("Plugin 'carrier-pigeon' is not registered with GetSocial. Did you call getSocial.registerPlugin(...)?");
        }
        assertTrue("the log says which provider is missing", said);
    }
}
