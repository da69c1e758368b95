package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.util.Log;

/**
 * Reads a page of users who follow guid or whom guid follows, or of the users who liked the
 * activity guid.
 */
public class GetCoreEntityList extends Operation {

    public enum EntityListType {
        FOLLOWING,
        FOLLOWERS,
        LIKERS
    }

    public int offset = 0;
    public int count = 20;

    public String guid;
    public EntityListType list;

    public ResourceFactory<CoreEntity> coreEntities;

    @Override
    public void execute() {
        String listUrlPostfix = null;
        // list must be non-null, because a switch on null throws. A constant with no case leaves
        // listUrlPostfix null.
        switch (list) {
            case FOLLOWERS:
                listUrlPostfix = "users/" + guid + "/followers/users";
                break;
            case FOLLOWING:
                listUrlPostfix = "users/" + guid + "/following/users";
                break;
            case LIKERS:
                listUrlPostfix = "activities/" + guid + "/likes";
                break;
        }
        GetSocialCommunication communication = new GetSocialCommunication(listUrlPostfix);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);

        JsonObject jsonObject = new JsonObject();
        JsonArray limitArray = new JsonArray();

        // The page goes out as limit [offset, count], which is [0, 20] by default.
        limitArray.add(offset);
        limitArray.add(count);

        jsonObject.add("limit", limitArray);
        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // Replaced on every completion. If parsing fails partway, it keeps the entries
                // added before the error.
                coreEntities = new ResourceFactory<>(CoreEntity.class);
                try {
                    JsonObject json = communication.getResponseBodyAsJSONObject();
                    JsonArray dataArray = json.getAsJsonArray("data");
                    int size = dataArray.size();
                    for (int i = 0; i < size; i++) {
                        JsonObject coreEntityObject = dataArray.get(i).getAsJsonObject();
                        // Non-core entities fail the cast, and the broad catch reports that as a
                        // failure. The response code is not checked.
                        coreEntities.add((CoreEntity) Entity.getEntity(coreEntityObject));
                    }
                    callObserversOnSuccess();
                } catch (Exception e) {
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
