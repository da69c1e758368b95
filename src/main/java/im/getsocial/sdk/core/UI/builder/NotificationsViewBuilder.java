/*
 * Builds the notifications screen, choosing between a Notifications view when chat is enabled and
 * a plain NotificationList otherwise. As in the other builders, a registered action-perform
 * listener can approve or decline the opening through a finalizer, and the content view listener
 * receives the view or null.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.NotificationList;
import im.getsocial.sdk.core.UI.content.Notifications;
import im.getsocial.sdk.core.introspection.GetSocialChatWrapper;

public class NotificationsViewBuilder extends ViewBuilder {


    public static NotificationsViewBuilder construct() {
        return new NotificationsViewBuilder();
    }

    protected NotificationsViewBuilder() {
        super();
    }

    @Override
    public NotificationsViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        final ContentView contentView;
        // The builder's title is applied only in the NotificationList branch; the Notifications
        // view is opened without it.
        if (GetSocialChatWrapper.isChatEnabled()) {

            contentView = new Notifications(context);
        } else {

            contentView = new NotificationList(context);
            if (getTitle() != null) {
                contentView.setTitle(getTitle());
            }
        }

        if (GetSocial.getInstance().getOnActionPerformListener() != null) {

            final GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
            // finalize(false) hands null to the listener, so callers must handle a missing view.
            listener.onActionPerform(GetSocial.Action.OPEN_NOTIFICATIONS, new GetSocial.OnActionPerformListener.ActionFinalizer() {

                @Override
                public void finalize(boolean execute) {
                    if (execute) {
                        onContentViewListener.onContentView(contentView);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(contentView);
        }
    }

}
