/*
 * Opens a list of the session user's followed users or followers and reports which user was picked
 * or that the list was cancelled. The list type is saved to JSON as an integer under "viewType"
 * and restored through UserListType.fromInt. getContentView configures a CoreEntityList with the
 * session user's guid, the list type, the invite button flag and the title. It routes selection
 * and cancel events to both the Java observer and the builder's action observer, and the optional
 * action-perform listener controls whether the view is delivered.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * User list view builder
 */
public class UserListViewBuilder extends ViewBuilder {

    /**
     * JSON key holding UserListType.getIntValue().
     */
    private static final String UserListViewTypeProperty = "viewType";

    /**
     * String actions supported by View Builder
     */
    private static final String ACTION_DID_SELECT_USER = "didSelectUser";
    /**
     * Action names sent to the action observer: selection sends the serialized user, and cancel
     * sends an empty string.
     */
    private static final String ACTION_DID_CANCEL_SELECTING_USER = "didCancel";

    private UserListType userListType;
    /**
     * Defaults to true and is not serialized, so a deserialized builder always shows the invite
     * button.
     */
    private boolean showInviteButton = true;
    /**
     * Not serialized; a deserialized builder reports choices only through the action observer.
     */
    private UserListObserver userListObserver;

    /**
     * User list observer interface
     */
    public interface UserListObserver {
        void onUserSelected(User selectedUser);

        void onCancel();
    }


    /**
     * User list type
     */
    public enum UserListType {
        FOLLOWING(1),
        FOLLOWERS(2);

        private int intValue;

        UserListType(final int intValue) {
            this.intValue = intValue;
        }

        public final int getIntValue() {
            return intValue;
        }

        /**
         * Linear search over the constants: fromInt(2) returns FOLLOWERS, while any value other
         * than 1 or 2 throws IllegalArgumentException.
         */
        public static UserListType fromInt(final int i) {
            for (UserListType current : values()) {
                if (current.intValue == i) {
                    return current;
                }
            }
            throw new IllegalArgumentException("User list type is not defined for int value: " + i);
        }

    }

    /**
     * Builds new user list view builder instance
     *
     * @param userListObserver Observer notified about user selection or cancellation
     * @param listType User list type
     * @return New instance of UserListViewBuilder
     */
    public static UserListViewBuilder construct(UserListObserver userListObserver, UserListType listType) {
        // onSerialize requires a non-null listType because it calls getIntValue, while
        // getContentView treats null as FOLLOWERS.
        UserListViewBuilder viewBuilder = new UserListViewBuilder();
        viewBuilder.userListObserver = userListObserver;
        viewBuilder.userListType = listType;
        return viewBuilder;
    }

    protected UserListViewBuilder() {
        super();
    }

    /**
     * Sets a title for the list view
     *
     * @param title user list title
     * @return UserListViewBuilder
     */
    @Override
    public UserListViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject serializationJsonObject) {
        super.onSerialize(serializationJsonObject);
        serializationJsonObject.addProperty(UserListViewTypeProperty, userListType.getIntValue());
    }

    @Override
    public void onDeserialize(JsonObject viewBuilderJsonObject) {
        super.onDeserialize(viewBuilderJsonObject);
        // A missing "viewType" falls back to 1 (FOLLOWING), but a present unknown number throws
        // from fromInt.
        userListType = UserListType.fromInt(GsonHelper.asInt(viewBuilderJsonObject.get(UserListViewTypeProperty),
                UserListType.FOLLOWING.getIntValue()));
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {

        final CoreEntityList list = new CoreEntityList(context);
        // Requires the session to hold a USER entity when the view is built.
        list.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        if (GSWAMPClient.getInstance().isConnected()) {
            list.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }

        // Any value other than FOLLOWING, including null, opens the followers list.
        if (userListType == UserListType.FOLLOWING) {
            list.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
        } else {
            list.setListType(GetCoreEntityList.EntityListType.FOLLOWERS, false);
        }

        list.setShowInviteButton(showInviteButton);

        // Unlike the other builders, an empty title is also skipped, so the list keeps its own
        // title.
        if (getTitle() != null && !getTitle().isEmpty()) {
            list.setTitle(getTitle());
        }

        list.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
            @Override
            public void onCoreEntitySelected(CoreEntity coreEntity) {
                // Assumes each selected entity is an InternalUser; any other CoreEntity type fails
                // the cast.
                final User user = new User((InternalUser) coreEntity);
                if (userListObserver != null) {
                    userListObserver.onUserSelected(user);
                }
                if (getViewBuilderActionObserver() != null) {
                    // The Java observer is notified first, then the action observer with the
                    // user's serialized form.
                    getViewBuilderActionObserver().onAction(ACTION_DID_SELECT_USER, user.serialize());
                }
            }

            @Override
            public void onCancel() {
                if (userListObserver != null) {
                    userListObserver.onCancel();
                }
                if (getViewBuilderActionObserver() != null) {
                    getViewBuilderActionObserver().onAction(ACTION_DID_CANCEL_SELECTING_USER, "");
                }
            }
        });

        // Declining through finalize(false) delivers null instead of the list.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {

            final GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
            listener.onActionPerform(GetSocial.Action.OPEN_FRIENDS_LIST, new GetSocial.OnActionPerformListener.ActionFinalizer() {

                @Override
                public void finalize(boolean execute) {
                    if (execute) {
                        onContentViewListener.onContentView(list);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(list);
        }
    }

    /**
     * Only affects views built by later getContentView calls.
     */
    public UserListViewBuilder setShowInviteButton(boolean value) {
        showInviteButton = value;
        return this;
    }

}
