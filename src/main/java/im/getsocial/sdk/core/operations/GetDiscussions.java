/*
 * Reads one page of activities for a named group of the current app, using "recent" when no group
 * is given. The request URI is built by an anonymous subclass from the session's app entity and
 * the encoded group name. The request declares the app as a session requirement, and when that
 * requirement is missing it is only logged. Besides the paging fields, the body carries totalCount
 * and the device's time-zone offset and current time, both in seconds. The parsed reply is stored
 * in activities.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.util.List;
import java.util.TimeZone;

public class GetDiscussions extends Operation {

    public ResourceFactory<Activity> activities;

    private String group;
    private String anchorID;
    private boolean newer;
    /**
     * Passed through unchanged into the request body.
     */
    private int totalCount;
    private static final String TAG = GetDiscussions.class.getName();
    /**
     * The page size, used for both the first page and anchored pages.
     */
    private static final int COUNT = 15;

    public GetDiscussions(String anchorID, boolean newer, int totalCount, String group) {
        this.anchorID = anchorID;
        this.newer = newer;
        this.totalCount = totalCount;
        // A null or blank group falls back to "recent"; any other name is URI-encoded so it can
        // sit in a path segment, for example "my group" becomes "my%20group".
        if (group == null || group.trim().isEmpty()) {
            this.group = "recent";
        } else {
            this.group = Uri.encode(group);
        }
    }

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication() {

            @Override
            public String buildUri() {

                // Uses the string form of the app entity, read when the URI is built.
                return "games/" + GetDiscussions.this.session.get(Session.Entity.Type.APP)
                    + "/activities/" + GetDiscussions.this.group;
            }

            @Override
            protected void onMissingSessionRequirements(List<Session.Entity.Type> missingRequirements) {
                Log.d(TAG, "onMissingSessionRequirements called");

            }
        };

        communication.setWAMPRequest(true);

        communication.setSessionRequirements(new Session.Entity.Type[]{Session.Entity.Type.APP});

        communication.setOperation(GetSocialCommunication.Operation.READ);

        JsonObject jsonObject = new JsonObject();

        if (anchorID == null) {
            JsonArray limitArray = new JsonArray();

            // The first page sends "limit" as the two-element array [0, 15]. Anchored pages
            // instead send afterID or beforeID plus a count of 15.
            limitArray.add(0);
            limitArray.add(COUNT);

            jsonObject.add("limit", limitArray);
        } else {
            jsonObject.addProperty(newer ? "afterID" : "beforeID", anchorID);
            jsonObject.addProperty("count", COUNT);
        }
        jsonObject.addProperty("totalCount", totalCount);

        TimeZone timeZone = TimeZone.getDefault();
        // getRawOffset is in milliseconds and ignores daylight saving; dividing by 1000 gives
        // seconds, so UTC+2 gives 7200.
        jsonObject.addProperty("offsetFromGMT", timeZone.getRawOffset() / 1000);
        // The current time in whole seconds since the epoch.
        jsonObject.addProperty("timestamp", System.currentTimeMillis() / 1000);
        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {

                try {
                    // The HTTP status is not checked; only a parsing error leads to failure.
                    activities = new ResourceFactory<>(Activity.class, communication.getResponseBodyAsJSONObject());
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
