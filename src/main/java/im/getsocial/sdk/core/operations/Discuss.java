/*
 * Creates a new activity post on the server: a comment on some target, or a post on the app's own
 * feed. The post can carry an image, button text, an action and tags. Any comment text first goes
 * through the SDK's user-generated-content hook, and a null result from the hook stops the
 * operation before a request is built or sent. Otherwise the request is sent through runOnMain,
 * and only an HTTP 200 reply counts as success. An exception thrown while the request is being
 * built is logged and reported as failure.
 */
package im.getsocial.sdk.core.operations;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;

public class Discuss extends Operation {

    /**
     * The post's target ID. It is sent as "target" and is also compared with the app guid to
     * choose the content source for moderation.
     */
    public String target;
    public String comment;
    public String image;
    public String buttonText;
    /**
     * A comma-separated list of tags, each of which is trimmed. For example "a, b" becomes
     * ["a","b"], while a null value sends an empty array.
     */
    public String tags;
    public String action;
    /**
     * Set to true only when the moderation hook rejects the text, so callers can tell a rejection
     * apart from a request failure.
     */
    public boolean contentNotApproved = false;

    @Override
    public void execute() {
        try {
            JsonArray tagsParameter = new JsonArray();

            if (tags != null) {
                for (String tag : Arrays.asList(tags.split(","))) {
                    tagsParameter.add(tag.trim());
                }
            }

            GetSocialCommunication communication = new GetSocialCommunication("activities");
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.CREATE);
            JsonObject body = new JsonObject();
            JsonObject properties = new JsonObject();
            if (image != null) {
                JsonArray imageArray = new JsonArray();
                imageArray.add(image);
                // The single image is wrapped in a one-element array stored under "image_list".
                properties.add("image_list", imageArray);
            }
            if (buttonText != null) {
                properties.addProperty("button_text", buttonText);
            }
            if (action != null) {
                properties.addProperty("action", action);
            }
            String approvedText = null;
            // A null or empty comment skips moderation entirely, and approvedText then stays null,
            // so no "text" property is sent.
            if (comment != null && !comment.isEmpty()) {
                final GetSocial.ContentSource contentSource;
                // Posts targeting the app itself are activities, anything else is a comment
                if (TextUtils.equals(target, session.get(Session.Entity.Type.APP).getGuid())) {
                    contentSource = GetSocial.ContentSource.ACTIVITY;
                } else {
                    contentSource = GetSocial.ContentSource.COMMENT;
                }
                // The hook may rewrite the text, and the value it returns, not the original
                // comment, is the text that gets posted.
                approvedText = GetSocial.getInstance().onUserGeneratedContentIntent(contentSource, comment);
                if (approvedText == null) {
                    contentNotApproved = true;
                    callObserversOnFailure();
                    return;
                }
            }
            if (approvedText != null) {
                properties.addProperty("text", approvedText);
            }
            // The properties are sent as a JSON string nested inside the body, not as a nested
            // object.
            body.addProperty("properties", properties.toString());
            // The owner is the string form of the session's user entity.
            body.addProperty("owner", Session.getInstance().get(Session.Entity.Type.USER).toString());
            body.addProperty("target", target);
            body.add("tags", tagsParameter);

            communication.setRequestBody(body.toString());

            communication.setObserver(new CommunicationObserver(false) {

                @Override
                protected void onComplete(Communication communication) {
                    if (communication.getResponseCode() == 200) {
                        callObserversOnSuccess();
                    } else {
                        onFailure(communication);
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });

            runOnMain(communication);
        } catch (Exception ex) {
            Log.e(ex, "");
            callObserversOnFailure();
        }
    }
}
