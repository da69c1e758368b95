/*
 * Fetches the leaderboards whose ids are in leaderboardIds through RawData and stores the parsed
 * result in leaderboards. leaderboardIds must be set before execute, and observers are notified
 * only from the asynchronous callback.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Set;

public class GetLeaderboardsByIds extends Operation {

    public ResourceFactory<Leaderboard> leaderboards;
    /**
     * Passed as is to RawData.getLeaderboards; because it is a Set, it holds each id once.
     */
    public Set<String> leaderboardIds;


    @Override
    public void execute() {
        RawData.getLeaderboards(leaderboardIds, new OnRawDataListener() {

            @Override
            public void onSuccess(String data) {
                try {

                    JsonObject responseObject = GsonHelper.parse(data).getAsJsonObject();
                    leaderboards = new ResourceFactory<Leaderboard>(Leaderboard.class, responseObject);
                    callObserversOnSuccess();
                } catch (Exception e) {
                    // Parse errors of any kind become a failure, so success is reported only after
                    // leaderboards has been assigned by this call.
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
