/*
 * Builds an activities view, optionally limited to one group and a set of tags, and saves group
 * and tags to JSON and reads them back. getContentView chooses the Activities constructor based on
 * whether a group is set and applies the title. If an action-perform listener is registered, it
 * decides through a finalizer whether the caller receives the view or null; otherwise the view is
 * delivered at once.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.util.GsonHelper;

public class ActivitiesViewBuilder extends ViewBuilder {

    private String group;
    private String[] tags;

    public static ActivitiesViewBuilder construct() {
        return new ActivitiesViewBuilder();
    }

    /**
     * The tags array is stored by reference, so changes made to it later show up when the builder
     * is serialized or opened.
     */
    public static ActivitiesViewBuilder construct(String group, String[] tags) {

        ActivitiesViewBuilder activitiesViewBuilder = new ActivitiesViewBuilder();
        activitiesViewBuilder.group = group;
        activitiesViewBuilder.tags = tags;


        return activitiesViewBuilder;
    }

    protected ActivitiesViewBuilder() {
        super();
    }

    @Override
    public ActivitiesViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject serializationJsonObject) {
        super.onSerialize(serializationJsonObject);
        GsonHelper.putOptProperty(serializationJsonObject, "group", group);
        // "tags" is always written, as an empty array when tags is null, so a round trip turns
        // null tags into a zero-length String array.
        JsonArray tagsArray = new JsonArray();
        if (tags != null) {
            for (String tag : tags) {
                tagsArray.add(tag);
            }
        }
        serializationJsonObject.add("tags", tagsArray);
    }

    @Override
    public void onDeserialize(JsonObject viewBuilderJsonObject) {
        super.onDeserialize(viewBuilderJsonObject);
        group = GsonHelper.asString(viewBuilderJsonObject.get("group"), null);

        // If "tags" is absent, tags keeps its current value; every element present must be
        // readable as a string.
        JsonArray tagsArray = viewBuilderJsonObject.getAsJsonArray("tags");
        if (tagsArray != null) {
            tags = new String[tagsArray.size()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = tagsArray.get(i).getAsString();
            }
        }
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        final Activities activities;
        // Tags take effect only together with a group; for example {"a","b"} is passed as "a,b",
        // and without a group the tags are ignored.
        if (group != null) {
            final String tagsString = tags != null ? TextUtils.join(",", tags) : null;
            activities = new Activities(context, group, tagsString);
        } else {
            activities = new Activities(context);
        }

        if (getTitle() != null) {
            activities.setTitle(getTitle());
        }

        // When a listener exists, delivery waits for its finalizer, and declining delivers null
        // instead of the view.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {

            final GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
            listener.onActionPerform(GetSocial.Action.OPEN_ACTIVITIES, new GetSocial.OnActionPerformListener.ActionFinalizer() {

                @Override
                public void finalize(boolean execute) {
                    if (execute) {
                        onContentViewListener.onContentView(activities);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(activities);
        }
    }

}
