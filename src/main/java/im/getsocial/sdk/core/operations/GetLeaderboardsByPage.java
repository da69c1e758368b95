/*
 * Fetches a page of leaderboards, described by offset and count, through RawData and keeps the
 * parsed page in leaderboards; observers learn the outcome from the asynchronous callback.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetLeaderboardsByPage extends Operation {

    public ResourceFactory<Leaderboard> leaderboards;
    public int offset;
    public int count;


    @Override
    public void execute() {
        // offset and count are copied into this call, so they must be set before execute.
        RawData.getLeaderboards(offset, count, new OnRawDataListener() {

            @Override
            public void onSuccess(String data) {
                try {
                    JsonObject responseObject = GsonHelper.parse(data).getAsJsonObject();
                    // Assigned before callObserversOnSuccess so observers can read the page from
                    // their success callback.
                    leaderboards = new ResourceFactory<Leaderboard>(Leaderboard.class, responseObject);
                    callObserversOnSuccess();
                } catch (Exception e) {
                    // A body that does not parse as a JSON object, or that ResourceFactory
                    // rejects, ends as a failure.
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
