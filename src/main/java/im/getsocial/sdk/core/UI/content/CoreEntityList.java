/*
 * Shows a paged list of users for one guid and list type, and reports which one is tapped. The
 * first onResume calls refresh, which clears the rows and asks GetCoreEntityList for the first
 * page. Scrolling to the end calls loadMore for the next page at the current row count; loading
 * and hasMore allow one request at a time and stop after a short page. Selection and cancellation
 * both pass through finish, which sets finished and removes the window-state listener, so the
 * listener hears at most one of onCoreEntitySelected or onCancel. addList builds the frame, empty
 * view and list, and NotificationList shares it.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.UserRow;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

/**
 * A list of users: the users following / followed by a user, or the users who liked an activity.
 * Pages are loaded with {@link GetCoreEntityList} when the screen is first shown and when the list is scrolled to
 * its end. Tapping a row reports the user to the {@link OnCoreEntitySelectedListener}; when the screen goes away
 * without a selection, the listener's {@code onCancel()} is called once.
 */
@SuppressLint("ViewConstructor")
public class CoreEntityList extends ContentView {

    private static final String TAG = "CoreEntityList";
    /**
     * This is both the count asked for in each request and the threshold for hasMore: a page
     * shorter than this ends the paging.
     */
    private static final int PAGE_SIZE = 20;

    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity coreEntity);

        void onCancel();
    }

    /**
     * Set this before the screen is first resumed. While it is null, loadMore returns at once and
     * no request is sent.
     */
    private String guid;
    private GetCoreEntityList.EntityListType listType = GetCoreEntityList.EntityListType.FOLLOWERS;
    private OnCoreEntitySelectedListener onCoreEntitySelectedListener;

    private ResourceFactory<CoreEntity> entities;
    private CoreEntityAdapter adapter;
    private ListView listView;
    private EmptyView emptyView;
    private AssetButton inviteButton;

    /**
     * Set on the first onResume. Until then, end-of-list callbacks from the scroll listener are
     * ignored, so the first page always comes from refresh.
     */
    private boolean initialized;
    /**
     * True while a GetCoreEntityList request is in flight. It keeps the repeated end-of-list
     * callbacks from sending overlapping requests for the same offset.
     */
    private boolean loading;
    private boolean hasMore = true;
    /**
     * Set once a row is selected or the screen is cancelled. After that, no further selection and
     * no onCancel are reported.
     */
    private boolean finished;
    /**
     * Records whether the window listener is registered with the controller, so it is added at
     * most once and removed only if it was added.
     */
    private boolean windowListenerAdded;

    private GetSocial.OnWindowStateChangeListener onWindowStateChangeListener = new GetSocial.OnWindowStateChangeListener() {
        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            // Closing the window counts as leaving the screen without a selection.
            cancel();
        }
    };

    public CoreEntityList(Context context) {
        super(context);

        entities = new ResourceFactory<>(CoreEntity.class);
        adapter = new CoreEntityAdapter();

        // add invite button (hidden until setShowInviteButton(true))
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(68f));
        inviteButton = new AssetButton(context,
                "load-more-button.bg-image-normal", "load-more-button.bg-image-normal-insets",
                "load-more-button.bg-image-pressed", "load-more-button.bg-image-pressed-insets");
        inviteButton.setLayoutParams(buttonLayoutParams);
        int padding = scale(10f);
        inviteButton.setPadding(padding, padding, padding, padding);
        inviteButton.setText(Localisation.getLanguageStrings().InviteFriends);
        inviteButton.setContentDescription(Localisation.getLanguageStrings().InviteFriends);
        inviteButton.setTextStyle(GetSocial.getConfiguration().getTextStyle("load-more-button.text-style"));
        inviteButton.setTextYOffsets(
                GetSocial.getConfiguration().getDimension("load-more-button.text-y-offset-normal"),
                GetSocial.getConfiguration().getDimension("load-more-button.text-y-offset-pressed")
        );
        inviteButton.setVisibility(GONE);
        inviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSmartInvite();
            }
        });
        addStaticView(inviteButton);

        emptyView = new EmptyView(context);
        // The row position indexes entities directly. The bounds check drops taps on positions
        // outside the loaded rows.
        listView = addList(this, emptyView, adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < entities.size()) {
                    select(entities.get(position));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    loadMore();
                }
            }
        });
    }

    /**
     * @param guid the user (FOLLOWING, FOLLOWERS) or the activity (LIKERS) whose list is shown
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @param listType   which list is shown
     * @param selectable kept for the callers; every caller passes false and rows are always plain (UserRow has no check mark)
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean selectable) {
        this.listType = listType;
    }

    public void setShowInviteButton(boolean showInviteButton) {
        inviteButton.setVisibility(showInviteButton ? VISIBLE : GONE);
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener onCoreEntitySelectedListener) {
        this.onCoreEntitySelectedListener = onCoreEntitySelectedListener;
    }

    @Override
    public void onResume() {
        // Registration happens at most once and never after finish. A null controller skips it for
        // now, and a later resume tries again.
        if (!finished && !windowListenerAdded && GetSocial.getController() != null) {
            windowListenerAdded = true;
            GetSocial.getController().addOnWindowStateChangeListener(onWindowStateChangeListener);
        }

        // Only the first resume loads; later resumes keep the rows already shown.
        if (!initialized) {
            initialized = true;
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        cancel();
    }

    @Override
    protected String getNameForAnalytics() {
        return listType == GetCoreEntityList.EntityListType.LIKERS ? "likes" : "user_list";
    }

    private void refresh() {
        // Clearing the rows and resetting hasMore makes the next loadMore start again from offset
        // 0.
        entities.clear();
        adapter.notifyDataSetChanged();
        hasMore = true;

        setLoading(true);
        loadMore();
    }

    private void loadMore() {
        // The call is dropped while a request is running, after a short page, or when no guid is
        // set.
        if (loading || !hasMore || guid == null) {
            return;
        }
        loading = true;

        GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
        getCoreEntityList.guid = guid;
        getCoreEntityList.list = listType;
        // The offset is the number of rows already held. After two full pages it is 40, so the
        // third request asks for rows 40 to 59.
        getCoreEntityList.offset = entities.size();
        getCoreEntityList.count = PAGE_SIZE;
        getCoreEntityList.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                setLoading(false);

                ResourceFactory<CoreEntity> page = ((GetCoreEntityList) operation).coreEntities;
                int loaded = page == null ? 0 : page.size();
                // A full page means more may exist. A page of 20 keeps paging on; 13 rows, or a
                // null page counted as 0, stops it.
                hasMore = loaded >= PAGE_SIZE;
                if (page != null) {
                    entities.append(page);
                }
                adapter.notifyDataSetChanged();

                // The no-friends placeholder appears only when no rows at all are held after the
                // request.
                if (entities.size() > 0) {
                    emptyView.setVisibility(GONE);
                } else {
                    emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-activity-placeholder.bg-image"));
                    emptyView.setEmptyTitle(Localisation.getLanguageStrings().NoFriendsPlaceholderTitle);
                    emptyView.setEmptyText(Localisation.getLanguageStrings().NoFriendsPlaceholderMessage);
                    emptyView.setVisibility(VISIBLE);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                loading = false;
                setLoading(false);
                Log.w(TAG, "Could not load the user list");

                // A failure with rows already shown keeps them and shows no placeholder. hasMore
                // is unchanged, so the next scroll to the end asks for the same offset again.
                if (entities.size() == 0) {
                    emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
                    emptyView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
                    emptyView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
                    emptyView.setVisibility(VISIBLE);
                }
            }
        });
        operationHandler.execute(getCoreEntityList);
    }

    private void select(CoreEntity coreEntity) {
        if (onCoreEntitySelectedListener == null || finished) {
            return;
        }
        // finish runs before the callback. Anything the listener triggers that reaches cancel,
        // such as a window close, then finds finished set and reports no onCancel.
        finish();
        onCoreEntitySelectedListener.onCoreEntitySelected(coreEntity);
    }

    private void cancel() {
        if (finished) {
            return;
        }
        finish();
        if (onCoreEntitySelectedListener != null) {
            onCoreEntitySelectedListener.onCancel();
        }
    }

    private void finish() {
        // Set first, so select and cancel both return early from now on, whichever one arrives
        // later.
        finished = true;
        if (windowListenerAdded && GetSocial.getController() != null) {
            GetSocial.getController().removeOnWindowStateChangeListener(onWindowStateChangeListener);
        }
        windowListenerAdded = false;
    }

    private void openSmartInvite() {
        SmartInviteViewBuilder.construct(PluginUtils.Source.FriendList)
                .setTitle(Localisation.getLanguageStrings().InviteFriends)
                .show();
    }

    private class CoreEntityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entities.size();
        }

        @Override
        public CoreEntity getItem(int position) {
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always a UserRow, since this adapter creates no other view type.
            UserRow userRow = (UserRow) convertView;
            if (userRow == null) {
                userRow = new UserRow(parent.getContext());
                userRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }

            // A new click listener is set on each bind, so it captures this position's entity
            // rather than whatever the recycled row showed before.
            final CoreEntity coreEntity = entities.get(position);
            userRow.setEntity(coreEntity);
            // UserRow.setTag(String) shows the name (it is not View.setTag)
            userRow.setTag(coreEntity.getDisplayName());
            userRow.setContentDescription(coreEntity.getDisplayName());
            // Picasso rejects an empty path; null shows the default avatar
            String avatarUrl = coreEntity.getAvatarUrl();
            userRow.setAvatar(avatarUrl == null || avatarUrl.isEmpty() ? null : avatarUrl);
            userRow.setOnAvatarClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only InternalUser entities can be wrapped as a User; taps on other entities'
                    // avatars do nothing.
                    if (coreEntity instanceof InternalUser) {
                        GetSocial.getInstance().onUserAvatarClickIntent(new User((InternalUser) coreEntity));
                    }
                }
            });
            return userRow;
        }
    }

    /**
     * Fills the screen below its static views with a list over an empty view (hidden at first); a tap on a row
     * goes to the click listener, and scrolling to the end of the list runs onEndReached.
     */
    static ListView addList(ContentView screen, EmptyView emptyView, ListAdapter adapter,
                            AdapterView.OnItemClickListener onItemClick, final Runnable onEndReached) {
        FrameLayout frameLayout = new FrameLayout(screen.getContext());
        // Zero height with weight 1 makes the frame take the height left over by the other views
        // in the parent LinearLayout.
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        frameParams.weight = 1;
        frameLayout.setLayoutParams(frameParams);
        screen.addStaticView(frameLayout);

        emptyView.setVisibility(GONE);
        // The empty view goes in first, so the list added last is drawn above it inside the frame.
        frameLayout.addView(emptyView);

        ListView listView = new ListView(screen.getContext());
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        // The built-in divider is turned off; NotificationRow draws its own divider instead.
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClick);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires on every scroll event while the last item is visible, not once. With
                // 20 items, first visible 12 and 8 visible, 12 + 8 >= 20 fires it, so callers must
                // ignore repeats. An empty list never fires, so the first page has to be loaded
                // some other way.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onEndReached.run();
                }
            }
        });
        frameLayout.addView(listView);
        return listView;
    }
}
