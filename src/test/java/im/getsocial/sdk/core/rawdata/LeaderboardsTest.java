/*
 * Reads leaderboards and scores in two ways, as the returning user u-alice. RawData hands the JSON
 * response text to an OnRawDataListener, while the typed operations fill Leaderboard and
 * LeaderboardScore objects. The @Before step writes Alice's session into shared preferences and
 * rebuilds the Session before start, so the start signs her in instead of creating a user. raw
 * turns the callback into a return value by waiting for either callback. Both tests expect scores
 * in rank order and a failure for an unknown leaderboard id.
 */
package im.getsocial.sdk.core.rawdata;

import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.run;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.operations.GetLeaderboard;
import im.getsocial.sdk.core.operations.GetLeaderboardScores;
import im.getsocial.sdk.core.operations.GetLeaderboardsByIds;
import im.getsocial.sdk.core.operations.GetLeaderboardsByPage;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.resources.LeaderboardScore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {

    /** The device of a returning player: Alice's session is on it, so the start signs her in. */
    @Before
    public void startAsAlice() {
        freshServer();
        freshDevice();
        // Writes Alice's guid, secret and uri under the USER_ keys of the "Session" preferences;
        // commit writes them synchronously before the Session is rebuilt.
        RuntimeEnvironment.getApplication().getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                .putString("USER_guid", "u-alice").putString("USER_secret", "alice-secret").putString("USER_uri", "users/u-alice")
                .commit();
        // Rebuilds the Session from the application so it picks up the preferences just written.
        Session.getNewInstance(RuntimeEnvironment.getApplication());
        assertNull(start(hostActivity().get(), "demo-app"));
        // Confirms that the start reused the stored session instead of creating a new user.
        assertEquals("u-alice", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
    }

    /**
     * Runs request with a listener and waits until it answers. The result is {data, null} on
     * success or {null, reason} on failure, so callers check which slot is set.
     */
    private static String[] raw(java.util.function.Consumer<OnRawDataListener> request) {
        // An AtomicReference because the listener may fire on another thread while waitFor polls.
        final AtomicReference<String[]> result = new AtomicReference<>();
        request.accept(new OnRawDataListener() {
            @Override
            public void onSuccess(String data) {
                result.set(new String[]{data, null});
            }

            @Override
            public void onFailure(String reason) {
                result.set(new String[]{null, reason});
            }
        });
        waitFor("the raw data", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void rawDataGivesTheLeaderboardsAndTheScoresInRankOrder() {
        // The raw JSON wraps each resource in a data object, so the name sits at
        // data.leaderboard.data.name.
        JsonObject highscore = JsonParser.parseString(raw(l -> RawData.getLeaderboard("lb-highscore", l))[0]).getAsJsonObject();
        assertEquals("High Score", highscore.getAsJsonObject("data").getAsJsonObject("leaderboard")
                .getAsJsonObject("data").get("name").getAsString());

        JsonArray byIds = JsonParser.parseString(raw(l -> RawData.getLeaderboards(new HashSet<>(Arrays.asList("lb-speedrun")), l))[0])
                .getAsJsonObject().getAsJsonArray("data");
        assertEquals(1, byIds.size());
        // A page of up to 10 from offset 0 returns 2 leaderboards; the typed page below, with
        // offset 1, gets only 1.
        assertEquals(2, JsonParser.parseString(raw(l -> RawData.getLeaderboards(0, 10, l))[0])
                .getAsJsonObject().getAsJsonArray("data").size());

        JsonArray scores = JsonParser.parseString(raw(l -> RawData.getLeaderboardScores("lb-highscore", 0, 10, 0, l))[0])
                .getAsJsonObject().getAsJsonArray("data");
        // The highscore scores come back highest first: 5150 at index 0 down to 3100 at index 2.
        assertEquals(3, scores.size());
        assertEquals(5150, scores.get(0).getAsJsonObject().getAsJsonObject("data").get("value").getAsInt());
        assertEquals(3100, scores.get(2).getAsJsonObject().getAsJsonObject("data").get("value").getAsInt());

        // An unknown board reaches onFailure, so only the reason slot is set.
        String[] unknown = raw(l -> RawData.getLeaderboard("no-such-board", l));
        assertNull(unknown[0]);
        assertTrue(unknown[1] != null);
    }

    @Test
    public void theTypedOperationsGiveLeaderboardsAndScores() {
        GetLeaderboard getLeaderboard = new GetLeaderboard();
        getLeaderboard.leaderboardId = "lb-highscore";
        assertTrue(run(getLeaderboard));
        Leaderboard highscore = getLeaderboard.leaderboard;
        assertEquals("High Score", highscore.getLeaderboardMetaData().getName());
        assertEquals("points", highscore.getLeaderboardMetaData().getUnits());
        // The current score is the signed-in user's own: Alice has 4200, ranked 2, between the
        // 5150 and 3100 seen in the raw scores.
        assertEquals(4200, highscore.getCurrentScore().getValue());
        assertEquals(2, highscore.getCurrentScore().getRank());

        GetLeaderboardsByIds byIds = new GetLeaderboardsByIds();
        byIds.leaderboardIds = new HashSet<>(Arrays.asList("lb-highscore", "lb-speedrun"));
        assertTrue(run(byIds));
        assertEquals(2, byIds.leaderboards.size());

        // With offset 1 and count 5, only one of the two leaderboards is left.
        GetLeaderboardsByPage page = new GetLeaderboardsByPage();
        page.offset = 1;
        page.count = 5;
        assertTrue(run(page));
        assertEquals(1, page.leaderboards.size());

        GetLeaderboardScores getScores = new GetLeaderboardScores();
        getScores.leaderboardId = "lb-speedrun";
        getScores.offset = 0;
        getScores.count = 10;
        assertTrue(run(getScores));
        // For lb-speedrun, rank order puts Carol first with 88 and Alice second.
        LeaderboardScore first = getScores.leaderboardScores.get(0);
        assertEquals("Carol", first.getUser().getDisplayName());
        assertEquals(88, first.getValue());
        assertEquals(1, first.getRank());
        assertEquals("Alice", getScores.leaderboardScores.get(1).getUser().getDisplayName());

        GetLeaderboard unknown = new GetLeaderboard();
        unknown.leaderboardId = "no-such-board";
        // The typed operation reports the unknown board as a failed run.
        assertTrue(!run(unknown));
    }
}
