/*
 * Shows the current user's notifications in one list kept newest first, merged by guid from pages
 * fetched by GetNotifications. Every onResume resets the unread counter. The first resume loads
 * the latest page, later ones load what is newer than index 0, and reaching the end of the list
 * loads what is older than the last index. One loading flag serializes all these requests, and
 * hasOlder stops older paging after a short page. A tap marks the row read at once through
 * ToggleRead, rolling back on failure, then opens the activity details or the followed user.
 * NotificationRow turns each notification into an avatar, styled text from a localised template, a
 * relative time and an unread highlight.
 */
package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetNotifications;
import im.getsocial.sdk.core.operations.ResetNotificationCounter;
import im.getsocial.sdk.core.operations.ToggleRead;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.LanguageStrings;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The current user's notifications, newest first. Opening the screen resets the unread counter; older pages are
 * loaded when the list is scrolled to its end. Tapping a notification marks it read and opens what it is about.
 */
@SuppressLint("ViewConstructor")
public class NotificationList extends ContentView {

    private static final String TAG = "NotificationList";
    private static final int PAGE_SIZE = 20;
    /**
     * This status value is written locally and sent by ToggleRead when a notification is tapped.
     */
    private static final String READ = "1";
    /**
     * This placeholder in the localised templates is replaced by the origin's display name.
     */
    private static final String OTHER_USER_DISPLAY_NAME = "[OTHER_USER_DISPLAY_NAME]";

    /**
     * Sorted with NEWEST_FIRST after every merge, so index 0 is the newest and the last index the
     * oldest. These two are the anchors for newer and older requests.
     */
    private final List<Notification> notifications = new ArrayList<>();
    private NotificationAdapter adapter;
    private ListView listView;
    private EmptyView emptyView;

    private boolean initialized;
    private boolean loading;
    /**
     * Only the first page and older pages update this flag; newer pages leave it unchanged.
     */
    private boolean hasOlder = true;

    /**
     * Sorts by creation date, descending. A null date counts as 0, so undated notifications sink
     * to the end. Equal dates fall back to id, larger first, which keeps the order the same each
     * time the list is sorted.
     */
    private static final Comparator<Notification> NEWEST_FIRST = new Comparator<Notification>() {
        @Override
        public int compare(Notification lhs, Notification rhs) {
            long lhsDate = lhs.getCreated_date() == null ? 0 : lhs.getCreated_date();
            long rhsDate = rhs.getCreated_date() == null ? 0 : rhs.getCreated_date();
            if (lhsDate != rhsDate) {
                return lhsDate > rhsDate ? -1 : 1;
            }
            return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() > rhs.getId() ? -1 : 1);
        }
    };

    public NotificationList(Context context) {
        super(context);

        setTitle(Localisation.getLanguageStrings().NotificationTitle);

        adapter = new NotificationAdapter();

        emptyView = new EmptyView(context);
        listView = CoreEntityList.addList(this, emptyView, adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < notifications.size()) {
                    onNotificationClick(notifications.get(position));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Scroll callbacks before the first resume are ignored, so the first page comes
                // from refresh.
                if (initialized) {
                    loadOlder();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // This runs on every resume, not only the first.
        resetUnreadCounter();

        if (!initialized) {
            initialized = true;
            refresh();
        } else {
            // Later resumes fetch only what arrived since the newest row and keep the rows already
            // loaded.
            loadNewer();
        }
    }

    @Override
    protected String getNameForAnalytics() {
        return "notifications";
    }

    private void resetUnreadCounter() {
        // The local count drops to 0 at once. The server reset follows, and its failure is only
        // logged, so the local count stays 0.
        UnreadNotificationsCountMonitor.getInstance().setNumber(0);

        ResetNotificationCounter resetNotificationCounter = new ResetNotificationCounter();
        resetNotificationCounter.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.w(TAG, "Could not reset the unread notifications counter");
            }
        });
        operationHandler.execute(resetNotificationCounter);
    }

    private void refresh() {
        notifications.clear();
        adapter.notifyDataSetChanged();
        // hasOlder is reset because the first page decides it afresh.
        hasOlder = true;

        setLoading(true);
        // A null anchor asks for the latest page.
        load(null, true);
    }

    private void loadNewer() {
        // With nothing loaded there is no anchor, so this falls back to the latest page.
        if (notifications.isEmpty()) {
            load(null, true);
        } else {
            load(notifications.get(0).getGuid(), true);
        }
    }

    private void loadOlder() {
        // Nothing loaded means the first page has not arrived yet. A false hasOlder means the last
        // older page was short.
        if (!hasOlder || notifications.isEmpty()) {
            return;
        }
        load(notifications.get(notifications.size() - 1).getGuid(), false);
    }

    private void load(final String anchorId, final boolean newer) {
        // One request at a time in either direction. A newer load in flight makes a scroll to the
        // end do nothing; the scroll listener fires again on later scroll events.
        if (loading) {
            return;
        }
        loading = true;

        GetNotifications getNotifications = new GetNotifications(anchorId, newer, PAGE_SIZE);
        getNotifications.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                setLoading(false);

                int loaded = 0;
                if (((GetNotifications) operation).notifications != null) {
                    // The merge goes by guid: a notification already held is skipped, so pages
                    // that overlap add no duplicate rows.
                    Set<String> known = new HashSet<>();
                    for (Notification notification : notifications) {
                        known.add(notification.getGuid());
                    }
                    for (Notification notification : ((GetNotifications) operation).notifications) {
                        // loaded counts every returned item, duplicates included, so a full page
                        // of 20 keeps hasOlder true even if some items were already held.
                        loaded++;
                        if (known.add(notification.getGuid())) {
                            notifications.add(notification);
                        }
                    }
                    // The sort runs after the merge, so newer pages appended at the end still move
                    // to the top.
                    Collections.sort(notifications, NEWEST_FIRST);
                }

                // the first page and the older pages tell if there are more older notifications
                if (anchorId == null || !newer) {
                    // For example, a first page of 20 gives true, and an older page of 7 then
                    // gives false and stops paging.
                    hasOlder = loaded >= PAGE_SIZE;
                }

                adapter.notifyDataSetChanged();
                updateEmptyView(false);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                loading = false;
                setLoading(false);
                Log.w(TAG, "Could not load the notifications");
                // On failure the rows already held stay; the connection-lost placeholder appears
                // only when the list is empty.
                updateEmptyView(true);
            }
        });
        operationHandler.execute(getNotifications);
    }

    /**
     * failed chooses the connection-lost texts over the no-notifications texts. Either way, the
     * placeholder shows only for an empty list.
     */
    private void updateEmptyView(boolean failed) {
        if (!notifications.isEmpty()) {
            emptyView.setVisibility(GONE);
            return;
        }
        if (failed) {
            emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
            emptyView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
            emptyView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        } else {
            emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-activity-placeholder.bg-image"));
            emptyView.setEmptyTitle(Localisation.getLanguageStrings().NotificationPlaceholderTitle);
            emptyView.setEmptyText(Localisation.getLanguageStrings().NotificationPlaceholderMessage);
        }
        emptyView.setVisibility(VISIBLE);
    }

    private void onNotificationClick(final Notification notification) {
        // The row is marked read before anything opens, so it changes even when the tap leads
        // nowhere.
        markRead(notification);

        Resource subject = notification.getSubject();
        if (subject instanceof Activity) {
            final Activity activity = (Activity) subject;
            if (activity.getCommentsSummary() == null) {
                // a comment (comments carry no comment count): there are no details to open for it
                Log.d(TAG, "Notification %s is about a comment, nothing to open", notification.getGuid());
                return;
            }
            openActivity(activity);
        } else if (notification.getOrigin() instanceof InternalUser && Notification.Type.FOLLOW == getType(notification)) {
            GetSocial.getInstance().onUserAvatarClickIntent(new User((InternalUser) notification.getOrigin()));
        }
    }

    private void openActivity(final Activity activity) {
        // When the host app has set an OnActionPerformListener, it decides through the finalizer:
        // perform true opens the details, false leaves the list showing. Without a listener, the
        // details open at once.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
            listener.onActionPerform(GetSocial.Action.OPEN_ACTIVITY_DETAILS, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean perform) {
                    if (perform) {
                        // The name is fully qualified because the imported Activity is the
                        // resource type, not this screen class.
                        next(new im.getsocial.sdk.core.UI.content.Activity(getContext(), activity, false));
                    }
                }
            });
        } else {
            next(new im.getsocial.sdk.core.UI.content.Activity(getContext(), activity, false));
        }
    }

    private void markRead(final Notification notification) {
        // A notification that is already read gets no local change and no request.
        if (notification.isRead()) {
            return;
        }
        // The old status is kept so that a failed request can restore it.
        final String previousStatus = notification.getStatus();
        // The status changes locally before the request returns, so the row loses its highlight at
        // once; onFailure undoes this.
        notification.setStatus(READ);
        adapter.notifyDataSetChanged();

        ToggleRead toggleRead = new ToggleRead();
        toggleRead.id = notification.getGuid();
        toggleRead.status = READ;
        toggleRead.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.w(TAG, "Could not mark notification %s read", notification.getGuid());
                notification.setStatus(previousStatus);
                adapter.notifyDataSetChanged();
            }
        });
        operationHandler.execute(toggleRead);
    }

    private static Notification.Type getType(Notification notification) {
        if (notification.getType() == null) {
            return null;
        }
        try {
            // The name is trimmed and upper-cased with an English locale, so " like " maps to LIKE
            // whatever the device locale is. An unknown name gives null instead of throwing.
            return Notification.Type.valueOf(notification.getType().trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The localised text template for a notification ("**[OTHER_USER_DISPLAY_NAME]** liked your activity, ..."),
     * or null when there is none for its type.
     */
    private static String getTemplate(Notification notification) {
        LanguageStrings strings = Localisation.getLanguageStrings();
        Notification.Type type = getType(notification);
        if (type == null) {
            return null;
        }
        switch (type) {
            case COMMENT:
                return strings.NotificationCommentedOnActivity;
            case LIKE:
                Resource subject = notification.getSubject();
                // An activity with no comments summary is a comment, so a LIKE on it uses the
                // liked-comment text.
                if (subject instanceof Activity && ((Activity) subject).getCommentsSummary() == null) {
                    return strings.NotificationLikedComment;
                }
                return strings.NotificationLikedActivity;
            case FOLLOW:
                return strings.NotificationFollowUser;
            // Any other type gets null and falls back to the name-and-text layout in
            // NotificationRow.
            default:
                return null;
        }
    }

    private class NotificationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Notification getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always a NotificationRow, the only view this adapter creates.
            NotificationRow row = (NotificationRow) convertView;
            if (row == null) {
                row = new NotificationRow(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            row.setNotification(notifications.get(position));
            return row;
        }
    }

    /**
     * One notification: the origin's avatar, "who did what" and when; unread ones have the highlighted background.
     */
    private class NotificationRow extends LinearLayout {

        private AvatarView avatar;
        private MultiTextView text;
        private TextView time;
        /**
         * The notification shown now, which the avatar click reads. It is null until
         * setNotification first runs.
         */
        private Notification notification;

        NotificationRow(Context context) {
            super(context);
            setOrientation(VERTICAL);

            LinearLayout container = new LinearLayout(context);
            container.setOrientation(HORIZONTAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addView(container);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
            layoutParams.setMargins(scale(10f), scale(10f), scale(10f), scale(10f));
            avatar = new AvatarView(context);
            avatar.setLayoutParams(layoutParams);
            avatar.setContentDescription("User Avatar");
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An InternalUser origin opens that user, and any other non-null origin goes
                    // to the app avatar handler. With no notification or no origin, the tap does
                    // nothing.
                    if (notification != null && notification.getOrigin() instanceof InternalUser) {
                        GetSocial.getInstance().onUserAvatarClickIntent(new User((InternalUser) notification.getOrigin()));
                    } else if (notification != null && notification.getOrigin() != null) {
                        GetSocial.getInstance().onAppAvatarClickIntent();
                    }
                }
            });
            container.addView(avatar);

            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            layoutParams.setMargins(0, scale(10f), scale(10f), scale(10f));
            LinearLayout dataContainer = new LinearLayout(context);
            dataContainer.setLayoutParams(layoutParams);
            dataContainer.setOrientation(VERTICAL);
            container.addView(dataContainer);

            text = new MultiTextView(context);
            text.setContentDescription("Notification Text");
            dataContainer.addView(text);

            time = new TextView(context);
            Utilities.setTextStyle(time, GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
            time.setContentDescription("Time");
            dataContainer.addView(time);

            View divider = new View(context);
            // Each row draws its own divider at the bottom, because addList turns the list's
            // built-in divider off.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
            addView(divider);
        }

        void setNotification(Notification notification) {
            this.notification = notification;

            CoreEntity origin = notification.getOrigin();
            // A null origin or a null name gives an empty name, so the placeholder replacement and
            // the name text never receive null.
            String displayName = origin == null || origin.getDisplayName() == null ? "" : origin.getDisplayName();

            // Picasso rejects an empty path; null shows the default avatar
            String avatarUrl = origin == null ? null : origin.getAvatarUrl();
            avatar.loadFromUrl(avatarUrl == null || avatarUrl.isEmpty() ? null : avatarUrl);

            // Rows are recycled, so the previous notification's text is cleared first.
            text.clear();
            TextStyle nameStyle = GetSocial.getConfiguration().getTextStyle("entity-name.text-style");
            TextStyle contentStyle = GetSocial.getConfiguration().getTextStyle("content.text-style");
            String template = getTemplate(notification);
            if (template != null) {
                // "**...**" marks the part written in the name style
                String[] parts = template.split("\\*\\*", -1);
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i].replace(OTHER_USER_DISPLAY_NAME, displayName);
                    // Empty parts, such as the one before a leading marker, add nothing.
                    if (!part.isEmpty()) {
                        text.addText(part, i % 2 == 1 ? nameStyle : contentStyle);
                    }
                }
            } else {
                // ACTIVITY (or an unknown type): who, and the activity's text
                text.addText(displayName, nameStyle);
                Resource subject = notification.getSubject();
                if (subject instanceof Activity && ((Activity) subject).hasText()) {
                    text.addText(" " + ((Activity) subject).getText(), contentStyle);
                }
            }

            Long createdDate = notification.getCreated_date();
            // The created date is multiplied by 1000 before comparing with
            // System.currentTimeMillis, so it is taken as seconds. A null date shows no time.
            time.setText(createdDate == null ? "" : Utilities.getRelativeTime(createdDate * 1000L, System.currentTimeMillis()));

            boolean unread = !notification.isRead();
            // Read rows get the transparent background too, because a recycled row may still carry
            // the unread colour.
            setBackgroundColor(unread ? GetSocial.getConfiguration().getColor("activity-comment.bg-color") : Color.TRANSPARENT);
            setContentDescription(unread ? "Unread Notification" : "Notification");
            setSelected(unread);
        }
    }
}
