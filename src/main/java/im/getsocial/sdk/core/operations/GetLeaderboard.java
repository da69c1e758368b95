/*
 * Fetches a leaderboard by ID through RawData rather than a Communication. The raw string is
 * parsed with Gson into a JSON object, and the first element of a ResourceFactory is kept as the
 * leaderboard. Any exception during parsing, such as a reply that is not a JSON object, reports
 * failure, as does a failure callback from RawData.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetLeaderboard extends Operation {

    public String leaderboardId;
    /**
     * Assigned only on success.
     */
    public Leaderboard leaderboard;

    @Override
    public void execute() {

        RawData.getLeaderboard(leaderboardId, new OnRawDataListener() {
            @Override
            public void onSuccess(String rawData) {
                try {
                    JsonObject json = GsonHelper.parse(rawData).getAsJsonObject();
                    ResourceFactory<Leaderboard> resourceFactory = new ResourceFactory<>(Leaderboard.class, json);
                    leaderboard = resourceFactory.get(0);
                    callObserversOnSuccess();
                } catch (Exception e) {
                    callObserversOnFailure();
                }

            }

            @Override
            public void onFailure(String errorReason) {
                callObserversOnFailure();
            }
        });
    }
}
