/*
 * Drives the GSWAMPClient singleton over its connection to a StandInServer. The steps are an RPC
 * call, a publish received by the client's own subscription, a server invocation of the user's
 * subscriber procedure, and the disconnect once the server stops. Each step passes a listener from
 * keep and polls the AtomicReference it fills.
 */
package im.getsocial.sdk.core.communication.wamp;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GSWAMPClientTest {

    /**
     * A null kwargs becomes an empty object and a failure becomes {"error": message}. The
     * reference is therefore non-null on either outcome, so waitFor ends and the later assertion
     * shows any error.
     */
    private static WAMPResultListener keep(final AtomicReference<JsonObject> result) {
        return new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject kwargs) {
                result.set(kwargs == null ? new JsonObject() : kwargs);
            }

            @Override
            public void onFailure(String error) {
                JsonObject failure = new JsonObject();
                failure.addProperty("error", error);
                result.set(failure);
            }
        };
    }

    @Test
    public void callsPublishesSubscribesAndServesItsProcedureUntilTheServerGoes() {
        startedHost();
        GSWAMPClient client = GSWAMPClient.getInstance();
        String guid = currentUserGuid();
        assertTrue(client.isConnected());

        AtomicReference<JsonObject> reply = new AtomicReference<>();
        JsonObject read = new JsonObject();
        read.addProperty("_operation", "READ");
        // The call names the user's own resource and puts "_operation" READ in its arguments; the
        // reply is expected to echo that uri.
        client.callRPC("users/" + guid, read, keep(reply));
        waitFor("the call's reply", () -> reply.get() != null);
        assertEquals("users/" + guid, reply.get().get("uri").getAsString());

        AtomicReference<JsonObject> event = new AtomicReference<>();
        WAMPResultListener eventListener = keep(event);
        client.subscribe("chat.room.1", eventListener);
        // Publishing only after isSubscribedToTopic holds puts the subscription in place before
        // the event is sent.
        waitFor("the subscription", () -> client.isSubscribedToTopic("chat.room.1"));
        AtomicReference<JsonObject> published = new AtomicReference<>();
        JsonObject message = new JsonObject();
        message.addProperty("text", "hi all");
        // The client's own subscription above receives this publish, so the event listener gets
        // the published message's fields.
        client.publish("chat.room.1", message, false, keep(published));
        waitFor("the published event", () -> event.get() != null);
        assertEquals("hi all", event.get().get("text").getAsString());

        AtomicReference<JsonObject> invocation = new AtomicReference<>();
        WAMPResultListener rpcListener = keep(invocation);
        client.addWampRPCRequestListener(rpcListener);
        JsonObject push = new JsonObject();
        push.addProperty("message", "you have mail");
        // invokeSubscriber is asserted to return true. The push arguments then reach the listener
        // registered just before with addWampRPCRequestListener.
        assertTrue(StandInServer.running().invokeSubscriber(guid, push));
        waitFor("the invocation of pri/subscriber/" + guid, () -> invocation.get() != null);
        assertEquals("you have mail", invocation.get().get("message").getAsString());

        // Stopping the server ends the connection from its side, and the client must notice this
        // without any call of its own.
        StandInServer.running().stop();
        waitFor("the disconnection", () -> !client.isConnected());
    }
}
