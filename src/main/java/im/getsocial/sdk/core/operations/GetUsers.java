/*
 * Collects users for a set of guids, first from the local cache and then from one batch request
 * for the guids not found there. Cached entries are added to users as they are read and the batch
 * response adds the rest, so cached users come first. Observers are called once: after the cache
 * pass if every guid was cached, or after the batch response otherwise.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Set;

/**
 * GetUsers
 * <p>
 * Get multiple users details based on the given guids.
 */
public class GetUsers extends Operation {

    /**
     * Created with the operation rather than in execute, so each call to execute adds to the same
     * collection.
     */
    public ResourceFactory<InternalUser> users = new ResourceFactory<>(InternalUser.class);
    public Set<String> guids;

    @Override
    public void execute() {

        final Cache cache = Cache.getInstance();
        JsonArray leftoverGuids = new JsonArray();

        for (String guid : guids) {
            try {
                // The cache key is the API base followed by users/<guid>. Any exception while
                // reading or parsing the entry sends that guid to the batch request.
                String response = new String(cache.retrieve(GetSocial.API + "users/" + guid, null));
                JsonObject data = GsonHelper.parse(response).getAsJsonObject();
                users.add(data);
            } catch (Exception e) {
                leftoverGuids.add(guid);
            }
        }

        // If every guid was cached, no request is made and success is reported at once.
        if (leftoverGuids.size() == 0) {
            callObserversOnSuccess();
            return;
        }

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("pattern", "users/*");
        requestBody.add("parameters", leftoverGuids);
        final GetSocialCommunication communication = new GetSocialCommunication("batch");
        communication.setWAMPRequest(true);
        communication.setPreferCache(false);
        communication.setRequestBody(requestBody.toString());

        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                try {
                    // Each element of the data array is parsed on its own, and its first resource
                    // is appended to users.
                    JsonArray elements = communication.getResponseBodyAsJSONObject().getAsJsonArray("data");
                    int elementCount = elements.size();
                    for (int i = 0; i < elementCount; i++) {
                        users.add(new ResourceFactory<>(
                                InternalUser.class,
                                elements.get(i).getAsJsonObject()
                        ).get(0));
                    }

                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
