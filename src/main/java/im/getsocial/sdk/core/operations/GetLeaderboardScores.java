/*
 * Fetches one page of scores for a leaderboard through RawData and keeps the parsed page in
 * leaderboardScores. Callers set leaderboardId, offset, count and scoreType before execute. The
 * request completes asynchronously, so leaderboardScores is only meaningful once observers have
 * been told of success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * GetLeaderboardScores
 * <p>
 * Get a page of leaderboard scores filtered by leaderboard ID, score type, offset and count.
 */
public class GetLeaderboardScores extends Operation {

    public ResourceFactory<LeaderboardScore> leaderboardScores;

    public int offset;
    public int count;
    public int scoreType;
    public String leaderboardId;

    @Override
    public void execute() {
        // The four public fields are passed by value at this call, so changing them after execute
        // does not affect this request.
        RawData.getLeaderboardScores(leaderboardId, offset, count, scoreType, new OnRawDataListener() {

            @Override
            public void onSuccess(String data) {
                try {
                    JsonObject responseObject = GsonHelper.parse(data).getAsJsonObject();
                    leaderboardScores = new ResourceFactory<LeaderboardScore>(LeaderboardScore   .class, responseObject);
                    callObserversOnSuccess();
                } catch (Exception e) {
                    callObserversOnFailure();
                }
            }

            @Override
            public void onFailure(String reason) {
                callObserversOnFailure();
            }
        });
    }
}
