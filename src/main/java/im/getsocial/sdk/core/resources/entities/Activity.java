/*
 * Represents a feed activity parsed from an envelope that holds the activity, its relations and
 * its like and comment summaries. parse passes the inner activity object to Entity for the guid,
 * then reads the date, featured flag, text, images, button and action, resolves the owner through
 * Entity.getEntity and builds the summaries. toggleLike sends a like request and flips likeStatus
 * and likesSummary locally at once. If the request fails, the observer flips them back and reports
 * a generic error.
 */
package im.getsocial.sdk.core.resources.entities;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ToggleLike;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.CommentsSummary;
import im.getsocial.sdk.core.resources.LikeStatus;
import im.getsocial.sdk.core.resources.LikesSummary;
import im.getsocial.sdk.core.util.GsonHelper;

public class Activity extends Entity {

    private Long date;
    private boolean featured;
    private CoreEntity owner;

    private String text;
    /**
     * Raw JSON array; only its first element is ever used as the image URL.
     */
    private JsonArray imageList;
    private String buttonText;
    private String action;

    private CommentsSummary commentsSummary;
    private LikesSummary likesSummary;
    private LikeStatus likeStatus;

    public Long getDate() {
        return date;
    }

    public boolean hasText() {
        // Null means properties was absent, and an empty string means it was present without text;
        // both count as no text.
        return text != null && !text.isEmpty();
    }

    public String getText() {
        return text;
    }

    public boolean hasImageUrl() {
        // True only when a first element exists and is not JSON null; any later elements are
        // ignored.
        return imageList != null && imageList.size() > 0 && !GsonHelper.isNull(imageList.get(0));
    }

    public String getImageUrl() {
        return hasImageUrl() ? imageList.get(0).getAsString() : null;
    }

    public CoreEntity getOwner() {
        return owner;
    }

    public CommentsSummary getCommentsSummary() {
        return commentsSummary;
    }

    public LikesSummary getLikesSummary() {
        return likesSummary;
    }

    public LikeStatus getLikeStatus() {
        return likeStatus;
    }

    public boolean hasButton() {
        // A button needs both a non-empty label and a non-empty action.
        return buttonText != null && !buttonText.isEmpty() && hasAction();
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean hasAction() {
        return action != null && !action.isEmpty();
    }

    public String getAction() {
        return action;
    }


    /**
     * @return true if activity was marked as featured
     */
    public boolean isFeatured() {
        return featured;
    }

    @Override
    protected void parse(JsonObject object) {
        // Entity.parse takes the guid from activity.data.guid and throws if it is null.
        super.parse(object.getAsJsonObject("activity"));
        final JsonObject dataObject = object.getAsJsonObject("activity").getAsJsonObject("data");

        // created_date has no default and must be present; most of the fields below fall back
        // through GsonHelper defaults.
        date = dataObject.get("created_date").getAsLong();

        JsonObject propertiesObject = dataObject.getAsJsonObject("properties");
        featured = GsonHelper.asBoolean(dataObject.get("featured"), false);

        // Without properties, text, imageList, buttonText and action stay null rather than taking
        // the empty-string defaults.
        if (propertiesObject != null) {
            text = GsonHelper.asString(propertiesObject.get("text"), "");
            imageList = GsonHelper.asJsonArray(propertiesObject.get("image_list"), null);
            buttonText = GsonHelper.asString(propertiesObject.get("button_text"), "");
            action = GsonHelper.asString(propertiesObject.get("action"), "");
        }


        // The owner comes from relations.data.owner; a null result from getEntity passes through
        // the cast unchanged.
        owner = (CoreEntity) Entity.getEntity(object.getAsJsonObject("relations").getAsJsonObject("data").getAsJsonObject("owner"));

        // Comment counts are optional, so commentsSummary stays null when commentsCount is absent,
        // while the two like objects below are read without any check.
        if (object.has("commentsCount")) {
            commentsSummary = new ResourceFactory<>(CommentsSummary.class, object.getAsJsonObject("commentsCount")).get(0);
        }

        likesSummary = new ResourceFactory<>(LikesSummary.class, object.getAsJsonObject("likesCount")).get(0);
        likeStatus = new ResourceFactory<>(LikeStatus.class, object.getAsJsonObject("likeStatus")).get(0);
    }

    public void toggleLike(final Context context, boolean isComment) {
        final ToggleLike toggleLike = new ToggleLike();
        toggleLike.id = getGuid();
        // Read before any local flip, so the request carries the like state as it was when
        // toggleLike was called.
        toggleLike.liked = likeStatus.isLiked();

        toggleLike.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {

            }

            @Override
            protected void onFailure(OperationBase operation) {
                // Undoes the optimistic flip made after execute, restoring both the liked flag and
                // the count.
                toggleLikeLocaly();
                ErrorManager.error(context, ErrorManager.Error.GenericErrorOccurred);
            }
        });

        // With a listener installed, nothing is sent or changed until the app calls finalize, and
        // finalize(false) drops the action.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            // isComment only chooses which Action is reported to the listener; the request that is
            // sent is the same either way.
            onActionPerformListener.onActionPerform(isComment ? GetSocial.Action.LIKE_COMMENT : GetSocial.Action.LIKE_ACTIVITY, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean shouldPerformAction) {
                    if (shouldPerformAction) {
                        // The local state flips right after execute is called, without waiting for
                        // the result.
                        OperationHandler.getInstance().execute(toggleLike);
                        toggleLikeLocaly();
                    }
                }
            });
        } else {
            OperationHandler.getInstance().execute(toggleLike);
            toggleLikeLocaly();
        }
    }

    private void toggleLikeLocaly() {
        // Adjusts the count before flipping the flag: liked with 5 likes becomes unliked with 4,
        // and unliked with 5 becomes liked with 6.
        if (likeStatus.isLiked()) {
            likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes() - 1);
        } else {
            likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes() + 1);
        }

        // The flag is flipped last because the branch above must read the old value.
        likeStatus.setLiked(!likeStatus.isLiked());
    }
}
