/*
 * Builds a screen with a two-tab segmented control above a frame. The frame holds the notification
 * list and, when chat is enabled and its builder can be loaded through reflection, the chat list.
 * Both views are passed to the control. Lifecycle calls are forwarded to each list. While the
 * screen is resumed, it listens to the unread-notifications monitor to keep the first tab's count
 * current. The second tab's count is read only on resume.
 */
package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.components.BorderedSegmentedControl;
import im.getsocial.sdk.core.introspection.GetSocialChatWrapper;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The notifications screen when the chat module is present: a segmented control with the notification list and
 * the chat list, each segment with its unread counter (UnreadNotificationsCountMonitor, GetSocialChatWrapper).
 * The chat list comes from the chat module's ChatListViewBuilder; without the chat module that segment is empty.
 */
@SuppressLint("ViewConstructor")
public class Notifications extends ContentView {

    private static final String TAG = "Notifications";
    private static final String CHAT_LIST_VIEW_BUILDER_CLASS_NAME = "im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder";

    private BorderedSegmentedControl segmentedControl;
    private FrameLayout contentContainer;
    private NotificationList notificationList;
    private ContentView chatList;

    /**
     * Added in onResume and removed in onPause and onDestroy, so counts arrive only between a
     * resume and the next pause.
     */
    private UnreadNotificationsCountMonitor.OnUnreadNotificationsCountChangedListener unreadNotificationsCountListener =
            new UnreadNotificationsCountMonitor.OnUnreadNotificationsCountChangedListener() {
                @Override
                public void onUnreadNotificationsCountChanged(int count) {
                    // setCount1 posts to the UI thread itself
                    segmentedControl.setCount1(count);
                }
            };

    public Notifications(Context context) {
        super(context);

        setTitle(Localisation.getLanguageStrings().NotificationTitle);

        segmentedControl = new BorderedSegmentedControl(context);
        segmentedControl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        segmentedControl.setHeader1(Localisation.getLanguageStrings().NotificationTitle);
        segmentedControl.setHeader2(Localisation.getLanguageStrings().ChatListTitle);
        addStaticView(segmentedControl);

        contentContainer = new FrameLayout(context);
        // A height of 0 with weight 1 makes the frame fill the space left under the control.
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        frameParams.weight = 1;
        contentContainer.setLayoutParams(frameParams);
        addStaticView(contentContainer);

        notificationList = new NotificationList(context);
        addSegment(notificationList);
        segmentedControl.setContentView1(notificationList);

        // Null when chat is disabled or the builder fails. The second segment then gets no content
        // view.
        chatList = createChatList(context);
        if (chatList != null) {
            addSegment(chatList);
            segmentedControl.setContentView2(chatList);
        }

        // show the first segment
        segmentedControl.onClick(segmentedControl.findViewById(BorderedSegmentedControl.TAB1_ID));
    }

    private void addSegment(ContentView contentView) {
        // A view can have only one parent, and adding a view that already has one throws, so it is
        // detached first.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentContainer.addView(contentView);
    }

    /**
     * The chat module's chat list, built by its ChatListViewBuilder (looked up by name, as ViewBuilder does),
     * or null when the chat module is absent.
     */
    private static ContentView createChatList(Context context) {
        // When chat is disabled, no reflection is attempted.
        if (!GetSocialChatWrapper.isChatEnabled()) {
            return null;
        }
        try {
            // Looked up by name, so a missing class goes to the catch block and yields null.
            Class<?> clazz = Class.forName(CHAT_LIST_VIEW_BUILDER_CLASS_NAME);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            ViewBuilder viewBuilder = (ViewBuilder) constructor.newInstance();

            // The method is looked up as declared on ViewBuilder, made accessible, and then
            // invoked on the chat builder instance.
            Method getContentView = ViewBuilder.class.getDeclaredMethod("getContentView", Context.class, ViewBuilder.OnContentViewListener.class);
            getContentView.setAccessible(true);

            // Holds whatever the listener received before invoke returned. If nothing was
            // delivered by then, null is returned.
            final ContentView[] result = new ContentView[1];
            getContentView.invoke(viewBuilder, context, new ViewBuilder.OnContentViewListener() {
                @Override
                public void onContentView(ContentView contentView) {
                    result[0] = contentView;
                }
            });
            return result[0];
        } catch (Exception e) {
            // Any failure is logged at info level and leaves the chat list out. This includes a
            // missing class or constructor, a failed cast, or an error inside the call.
            Log.i(TAG, "Could not create the chat list: " + e);
            return null;
        }
    }

    @Override
    public void onResume() {
        UnreadNotificationsCountMonitor.getInstance().addListener(unreadNotificationsCountListener);

        notificationList.onResume();
        if (chatList != null) {
            chatList.onResume();
        }

        // Both counts are set from current values on each resume. This class registers no listener
        // for the second tab, so its count is refreshed only here.
        segmentedControl.setCount1(UnreadNotificationsCountMonitor.getInstance().getNumber());
        segmentedControl.setCount2(GetSocialChatWrapper.getUnreadPrivateRoomsCount());
    }

    @Override
    public void onPause() {
        UnreadNotificationsCountMonitor.getInstance().removeListener(unreadNotificationsCountListener);

        notificationList.onPause();
        if (chatList != null) {
            chatList.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Removed here as well, in case the screen is destroyed without being paused first.
        UnreadNotificationsCountMonitor.getInstance().removeListener(unreadNotificationsCountListener);

        notificationList.onDestroy();
        if (chatList != null) {
            chatList.onDestroy();
        }
    }

    @Override
    protected String getNameForAnalytics() {
        return "notifications";
    }
}
