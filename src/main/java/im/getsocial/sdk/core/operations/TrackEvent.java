/*
 * Sends an analytics event as a CREATE to analytics/events. It is not flagged as WAMP, so send
 * runs the request on the executor thread that called execute. The body holds the event name, the
 * properties map and the copied persistent properties, both converted to JSON objects. Success
 * needs a 2xx API code.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an analytics event with its properties and the persistent (app, device, sdk) properties.
 */
public class TrackEvent extends Operation {

    private final String event;
    private final Map<String, Object> properties;
    private final Map<String, Object> persistentProperties;

    public TrackEvent(String event, Map<String, Object> properties, Map<String, Object> persistentProperties) {
        this.event = event;
        this.properties = properties;
        // The copy is made while holding the shared map's monitor, so writers that lock it too
        // cannot change it mid-copy. Later edits to the shared map do not reach this event.
        synchronized (persistentProperties) {
            this.persistentProperties = new HashMap<>(persistentProperties);
        }
    }

    @Override
    public void execute() {
        JsonObject body = new JsonObject();
        body.addProperty("event", event);
        body.add("properties", GsonHelper.createJsonObjectFromGenericMap(properties));
        body.add("persistent_properties", GsonHelper.createJsonObjectFromGenericMap(persistentProperties));
        GetSocialCommunication communication = new GetSocialCommunication("analytics/events");
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(body.toString());
        send(communication, true);
    }
}
