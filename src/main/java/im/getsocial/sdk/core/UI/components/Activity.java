/*
 * Builds one post row for a feed: owner avatar and name with a badge, text, relative time, an
 * optional image and action button, a likes counter, a comments counter, a like toggle, a divider
 * and a hidden load-more bar. The constructor only builds the views. setResource then binds an
 * activity resource and the owner, likes summary, like status and comments summary taken from it,
 * and attaches ResourceChangedObserver instances that repaint their part of the row. Each observer
 * is also run once at bind time. Taps either push a new screen onto the ContentView given to the
 * constructor or call listeners held by GetSocial. setCommentsViewBehaviour switches the row into
 * the header mode used above a comments list.
 */
package im.getsocial.sdk.core.UI.components;

import com.squareup.picasso.Picasso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.CommentsSummary;
import im.getsocial.sdk.core.resources.LikeStatus;
import im.getsocial.sdk.core.resources.LikesSummary;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Game;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class Activity extends LinearLayout
{
    /**
     * Both bitmaps are static, so they are read from configuration once when the class loads and
     * shared by every row.
     */
    private static final Bitmap placeholderActivityImage = GetSocial.getConfiguration().getBitmap("activity-image.default-image");
    private static final Bitmap verifiedAccountBadge = GetSocial.getConfiguration().getBitmap("verified-account-badge.bg-image");
    /**
     * These drawables need Resources, so the first constructor call creates them and later rows
     * reuse them.
     */
    private static BitmapDrawable PlaceholderActivityImageDrawable;
    private static BitmapDrawable VerifiedAccountBadgeDrawable;

    /**
     * True when the row heads a comments screen. In that mode a row tap does nothing, the comments
     * counter is hidden and the like handler passes true to toggleLike.
     */
    private boolean commentsViewBehaviour;

    /**
     * The bound activity, with the sub-resources read from it at bind time. They are kept so
     * setResource can remove observers from the same objects they were added to.
     */
    private im.getsocial.sdk.core.resources.entities.Activity activity;
    private CoreEntity owner;
    private LikesSummary likesSummary;
    private LikeStatus likeStatus;
    private CommentsSummary commentsSummary;

    private AvatarView avatar;
    private MultiTextView name;
    private ImageView gameBadge;
    private TextView content;
    private TextView time;

    private FrameLayout extrasContainer;
    private ImageView image;
    private AssetButton button;

    private Likes likes;
    private Comments comments;
    private Like like;

    private AssetButton loadMore;
    private View divider;

    /**
     * The order of the addView calls below sets the vertical order: header row, extras (image and
     * button), likes row, divider, then the load-more bar. Content is filled in later by
     * setResource.
     */
    public Activity(final Context context, final ContentView contentView)
    {
        super(context);

        if (PlaceholderActivityImageDrawable == null)
        {
            PlaceholderActivityImageDrawable = new BitmapDrawable(getResources(), placeholderActivityImage);
        }

        if (VerifiedAccountBadgeDrawable == null)
        {
            VerifiedAccountBadgeDrawable = new BitmapDrawable(getResources(), verifiedAccountBadge);
        }

        this.setContentDescription("Post container");
        this.setOrientation(VERTICAL);
        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // In comments mode the details screen is already open, so a row tap is ignored.
                if (!commentsViewBehaviour)
                {
                    // A registered action listener decides through the finalizer: performAction
                    // false cancels the navigation. Without a listener the details screen opens at
                    // once. Either way the third argument is false, where the comments counter
                    // passes true.
                    if (GetSocial.getInstance().getOnActionPerformListener() != null)
                    {
                        GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
                        onActionPerformListener.onActionPerform(GetSocial.Action.OPEN_ACTIVITY_DETAILS, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                            @Override
                            public void finalize(boolean performAction) {
                                if (performAction) {
                                    contentView.next(new im.getsocial.sdk.core.UI.content.Activity(getContext(), activity, false));
                                }
                            }
                        });
                    }
                    else
                    {
                        contentView.next(new im.getsocial.sdk.core.UI.content.Activity(getContext(), activity, false));
                    }
                }
            }
        });

        // This local is given a fresh LayoutParams before each reuse. setLayoutParams stores the
        // object itself, so changing an old instance instead would also change the view that
        // already holds it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(layoutParams);
        container.setOrientation(HORIZONTAL);
        addView(container);

        // The avatar takes its fixed size from AvatarView, with a scaled margin of 10 on all four
        // sides.
        layoutParams = new LinearLayout.LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
        layoutParams.setMargins(
                GetSocial.getConfiguration().scaleHardcodedValue(10),
                GetSocial.getConfiguration().scaleHardcodedValue(10),
                GetSocial.getConfiguration().scaleHardcodedValue(10),
                GetSocial.getConfiguration().scaleHardcodedValue(10)
        );

        this.avatar = new AvatarView(getContext());
        avatar.setLayoutParams(layoutParams);
        avatar.setContentDescription("User Avatar");
        avatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only user and game owners react to an avatar tap; any other owner type does
                // nothing.
                if (Activity.this.owner instanceof InternalUser)
                {
                    final User user = new User((InternalUser) Activity.this.owner);
                    GetSocial.getInstance().onUserAvatarClickIntent(user);
                }
                else if (Activity.this.owner instanceof Game)
                {
                    GetSocial.getInstance().onAppAvatarClickIntent();
                }
            }
        });
        container.addView(avatar);

        // A width of 0 with weight 1 gives dataContainer all the horizontal space left after the
        // avatar.
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.setMargins(0, GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), 0);

        LinearLayout dataContainer = new LinearLayout(getContext());
        dataContainer.setLayoutParams(layoutParams);
        dataContainer.setOrientation(VERTICAL);
        container.addView(dataContainer);

        LinearLayout.LayoutParams nameContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout nameContainer = new LinearLayout(getContext());
        nameContainer.setLayoutParams(nameContainerLayoutParams);
        nameContainer.setOrientation(HORIZONTAL);
        dataContainer.addView(nameContainer);


        // The name takes the space left after the badge, so the one-line name is shortened while
        // the 14-unit badge stays fully visible.
        LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLayoutParams.weight = 1;

        this.name = new MultiTextView(getContext());
        name.setLayoutParams(nameLayoutParams);
        name.setContentDescription("Owner Name");
        name.setMaxLines(1);
        nameContainer.addView(name);

        LinearLayout.LayoutParams gameBadgeLayoutParams =
                new LinearLayout.LayoutParams(GetSocial.getConfiguration().scaleHardcodedValue(14),
                        GetSocial.getConfiguration().scaleHardcodedValue(14));
        gameBadgeLayoutParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(5);
        gameBadgeLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The badge stays hidden until ownerBasicChangedObserver finds that the owner is a Game.
        gameBadge = new ImageView(context);
        gameBadge.setLayoutParams(gameBadgeLayoutParams);
        gameBadge.setImageBitmap(verifiedAccountBadge);
        gameBadge.setVisibility(GONE);

        nameContainer.addView(gameBadge);

        this.content = new TextView(getContext());
        Utilities.setTextStyle(content, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        // The end ellipsis only shows when setMaxLinesLimit(true) caps the text at three lines.
        content.setEllipsize(TextUtils.TruncateAt.END);
        dataContainer.addView(content);

        this.time = new TextView(getContext());
        Utilities.setTextStyle(time, GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
        time.setContentDescription("Time");
        dataContainer.addView(time);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The scaled left inset of 56 is also used for the likes row padding and the divider
        // margin, so the image, counters and divider line up under the text column rather than
        // under the avatar.
        layoutParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(56), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), 0);

        extrasContainer = new FrameLayout(context);
        extrasContainer.setLayoutParams(layoutParams);
        extrasContainer.setVisibility(GONE);
        addView(extrasContainer);

        GetSocial.getInstance();
        // The image width in pixels is the window width minus the content margins and the extras
        // container's own left and right margins. For example, window 720, content margins 0 and
        // scaled margins of 112 and 20 give 588, and an aspect ratio of 2.0 gives a height of 294.
        // The int cast drops any fraction.
        int width = GetSocial.getConfiguration().getDimension("window.width") - GetSocial.getConfiguration().getDimension("content.margin-left") - GetSocial.getConfiguration().getDimension("content.margin-right") - layoutParams.leftMargin - layoutParams.rightMargin;
        int height = (int) (width / GetSocial.getConfiguration().getAspectRatio("activity-image.aspect-ratio"));

        // The size is fixed once here, so rows for every activity share the same image box.
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(width, height);
        image = new ImageView(context);
        image.setLayoutParams(imageLayoutParams);
        image.setImageBitmap(placeholderActivityImage);
        image.setVisibility(GONE);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A tap on the image runs whatever listener activityChangedObserver last set on the
        // button, so the image and the button trigger the same action.
        image.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                button.performClick();
            }
        });
        extrasContainer.addView(image);

        FrameLayout.LayoutParams actionButtonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, GetSocial.getConfiguration().scaleHardcodedValue(32));
        // The button sits at the bottom right of the frame, over the image;
        // activityChangedObserver changes these parameters when there is no image.
        actionButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        actionButtonLayoutParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), 0, GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10));
        button = new AssetButton(context, "activity-action-button.bg-image-normal", "activity-action-button.bg-image-normal-insets", "activity-action-button.bg-image-pressed", "activity-action-button.bg-image-pressed-insets");
        button.setLayoutParams(actionButtonLayoutParams);
        button.setPadding(GetSocial.getConfiguration().scaleHardcodedValue(8), 0, GetSocial.getConfiguration().scaleHardcodedValue(8), 0);
        button.setMinimumWidth(GetSocial.getConfiguration().scaleHardcodedValue(64));
        button.setVisibility(GONE);
        button.setTextStyle(GetSocial.getConfiguration().getTextStyle("activity-action-button.text-style"));
        button.setTextYOffsets(
                GetSocial.getConfiguration().getDimension("activity-action-button.text-y-offset-normal"),
                GetSocial.getConfiguration().getDimension("activity-action-button.text-y-offset-pressed")
        );
        extrasContainer.addView(button);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout likesContainer = new RelativeLayout(getContext());
        likesContainer.setLayoutParams(layoutParams);
        likesContainer.setPadding(GetSocial.getConfiguration().scaleHardcodedValue(56), 0, 0, 0);
        addView(likesContainer);

        RelativeLayout.LayoutParams likesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        likesLayoutParams.setMargins(0, 0, GetSocial.getConfiguration().scaleHardcodedValue(4), 0);
        likesLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.likes = new Likes(context);
        // RelativeLayout.RIGHT_OF needs the anchor's id, so the likes view gets an id (its hash
        // code) that the comments rule below refers to.
        likes.setId(likes.hashCode());
        likes.setLayoutParams(likesLayoutParams);
        likes.setContentDescription("Likes");
        likes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The likes, comments and like handlers all check the connection first. When
                // offline they show a no-connection error and do nothing else.
                if (!GSWAMPClient.getInstance().isConnected()) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                    return;
                }
                final CoreEntityList likesList = new CoreEntityList(getContext());
                likesList.setGuid(activity.getGuid());
                likesList.setListType(GetCoreEntityList.EntityListType.LIKERS, false);
                // The title is the count plus a singular or plural word: 1 likes gives "1 " and
                // ViewLikeLink, and 5 gives "5 " and ViewLikesLink.
                likesList.setTitle(Activity.this.likes.getNumberOfLikes() + " " + (Activity.this.likes.getNumberOfLikes() == 1 ? Localisation.getLanguageStrings().ViewLikeLink : Localisation.getLanguageStrings().ViewLikesLink));
                contentView.next(likesList);
            }
        });
        likesContainer.addView(likes);

        RelativeLayout.LayoutParams commentsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // This places the comments counter right after the likes counter, using the id set on
        // likes above.
        commentsLayoutParams.addRule(RelativeLayout.RIGHT_OF, likes.hashCode());

        comments = new Comments(getContext());
        comments.setLayoutParams(commentsLayoutParams);
        comments.setContentDescription("Comments");
        comments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GSWAMPClient.getInstance().isConnected()) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                    return;
                }
                // This opens the same details screen as a row tap, but with true as the third
                // argument.
                contentView.next(new im.getsocial.sdk.core.UI.content.Activity(getContext(), activity, true));
            }
        });
        likesContainer.addView(comments);

        // The like toggle is pinned to the right edge of the likes row. With a fixed 32-unit size
        // and 7-unit padding, the icon area inside is about 18 units.
        RelativeLayout.LayoutParams likeLayoutParams = new RelativeLayout.LayoutParams(GetSocial.getConfiguration().scaleHardcodedValue(32), GetSocial.getConfiguration().scaleHardcodedValue(32));
        likeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        likeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        likeLayoutParams.setMargins(0, 0, GetSocial.getConfiguration().scaleHardcodedValue(3), 0);
        like = new Like(getContext());
        like.setLayoutParams(likeLayoutParams);
        like.setPadding(
                GetSocial.getConfiguration().scaleHardcodedValue(7),
                GetSocial.getConfiguration().scaleHardcodedValue(7),
                GetSocial.getConfiguration().scaleHardcodedValue(7),
                GetSocial.getConfiguration().scaleHardcodedValue(7)
        );
        like.setContentDescription("Activity Like");
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GSWAMPClient.getInstance().isConnected()) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                    return;
                }
                // The like icon is not changed here; it only changes when
                // likeStatusChangedObserver runs.
                activity.toggleLike(getContext(), commentsViewBehaviour);
            }
        });
        likesContainer.addView(like);

        // The divider takes its height and colour from configuration and is inset by 56 by
        // default; setCommentsViewBehaviour may set that inset to zero.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
        layoutParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(56);
        this.divider = new View(getContext());
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
        addView(divider);

        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().scaleHardcodedValue(68));

        this.loadMore = new AssetButton(getContext(),
                "load-more-button.bg-image-normal", "load-more-button.bg-image-normal-insets",
                "load-more-button.bg-image-pressed", "load-more-button.bg-image-pressed-insets");
        loadMore.setBackgroundColor(GetSocial.getConfiguration().getColor("activity-comment.bg-color"));
        int padding = GetSocial.getConfiguration().scaleHardcodedValue(10);
        loadMore.setPadding(padding, padding, padding, padding);
        loadMore.setLayoutParams(layoutParams);
        loadMore.setText(Localisation.getLanguageStrings().CommentsMoreCommentsButton);
        loadMore.setTextStyle(GetSocial.getConfiguration().getTextStyle("load-more-button.text-style"));
        loadMore.setTextYOffsets(
                GetSocial.getConfiguration().getDimension("load-more-button.text-y-offset-normal"),
                GetSocial.getConfiguration().getDimension("load-more-button.text-y-offset-pressed")
        );
        loadMore.setVisibility(GONE);
        // The load-more bar only fires a bus event; whatever listens for LOAD_MORE_COMMENTS does
        // the loading. The bar stays hidden until showMoreCommentsBar(true).
        loadMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bus.getInstance().fireEvent(Event.Type.LOAD_MORE_COMMENTS);
            }
        });
        addView(loadMore);
    }


    /**
     * value turns comments mode on or off. viewAsComment picks a full-width divider (true) or the
     * 56-unit inset (false). The comment background colour is applied only when value is true and
     * viewAsComment is false, and this method never clears it.
     */
    public void setCommentsViewBehaviour(boolean value, boolean viewAsComment)
    {
        this.commentsViewBehaviour = value;

        LayoutParams layoutParams = (LayoutParams) divider.getLayoutParams();
        layoutParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(viewAsComment ? 0 : 56);

        if (value & !viewAsComment)
        {
            setBackgroundColor(GetSocial.getConfiguration().getColor("activity-comment.bg-color"));
        }

        // The margin object was changed in place, so it is set again to have the view laid out
        // with the new margin.
        divider.setLayoutParams(layoutParams);

        // The comments counter is hidden in comments mode, where the comments are already listed.
        comments.setVisibility(value ? GONE : VISIBLE);
    }

    public boolean getCommentsViewBehaviour()
    {
        return this.commentsViewBehaviour;
    }


    /**
     * true caps the text at three lines with an end ellipsis; false allows up to 100 lines.
     */
    public void setMaxLinesLimit(boolean limit)
    {
        content.setMaxLines(limit ? 3 : 100);
    }

    public void showMoreCommentsBar(boolean value)
    {
        this.loadMore.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * The argument must not be null, because its owner and summaries are read at once. Binding the
     * instance that is already bound does nothing, and its observers are not run again.
     */
    public void setResource(im.getsocial.sdk.core.resources.entities.Activity activity)
    {
        if (activity != this.activity)
        {
            // Observers are removed from the objects saved at the last bind, not from whatever the
            // old activity returns now. Otherwise the old resources would keep updating this row.
            if (this.activity != null)
            {
                this.activity.removeResourceChangedObserver(activityChangedObserver);
                owner.removeResourceChangedObserver(ownerBasicChangedObserver);
                likesSummary.removeResourceChangedObserver(likesSummaryChangedObserver);
                likeStatus.removeResourceChangedObserver(likeStatusChangedObserver);
                // The comments summary may be null, so it is checked both when observers are
                // removed and when they are added; the other sub-resources are used without a
                // check.
                if (commentsSummary != null) {
                    commentsSummary.removeResourceChangedObserver(commentsSummaryChangedObserver);
                }

            }

            this.activity = activity;
            this.owner = activity.getOwner();
            this.likesSummary = activity.getLikesSummary();
            this.likeStatus = activity.getLikeStatus();
            this.commentsSummary = activity.getCommentsSummary();

            activity.addResourceChangedObserver(this.activityChangedObserver);
            owner.addResourceChangedObserver(this.ownerBasicChangedObserver);
            likesSummary.addResourceChangedObserver(this.likesSummaryChangedObserver);
            likeStatus.addResourceChangedObserver(this.likeStatusChangedObserver);

            // Each observer runs at once so the row shows the new activity's data right away,
            // without waiting for a change event.
            this.activityChangedObserver.callOnResourceChanged();
            this.ownerBasicChangedObserver.callOnResourceChanged();
            this.likesSummaryChangedObserver.callOnResourceChanged();
            this.likeStatusChangedObserver.callOnResourceChanged();

            if (commentsSummary != null) {
                commentsSummary.addResourceChangedObserver(this.commentsSummaryChangedObserver);
                this.commentsSummaryChangedObserver.callOnResourceChanged();
            }
        }
    }

    /**
     * This removes only the row and comments-counter listeners. The avatar, likes counter, like
     * toggle, image and action button still respond to taps.
     */
    public void disableClick()
    {
        this.comments.setOnClickListener(null);
        this.setOnClickListener(null);
    }

    private ResourceChangedObserver activityChangedObserver = new ResourceChangedObserver(true)
    {
        @Override
        protected void onResourceChanged()
        {
            // getDate is multiplied by 1000L to turn seconds into milliseconds. The long multiply
            // avoids int overflow: 1,500,000,000 seconds times 1000 is far above
            // Integer.MAX_VALUE.
            time.setText(Utilities.getRelativeTime(activity.getDate() * 1000L, System.currentTimeMillis()));

            content.setVisibility(activity.hasText() ? VISIBLE : GONE);

            if (activity.hasText())
            {
                content.setText(activity.getText());
            }

            // The extras frame is shown if there is an image, a button or both, and hidden when
            // there are neither.
            extrasContainer.setVisibility(activity.hasImageUrl() || activity.hasButton() ? VISIBLE : GONE);
            // Image work is posted to the view's message queue. Any Picasso load still pending for
            // this ImageView is cancelled first, so an image from an earlier bind cannot replace
            // the new one. The "_thumbnail" suffix is added to the URL, and the shared placeholder
            // shows while loading.
            image.post(new Runnable() {
                @Override
                public void run() {
                    image.setVisibility(activity.hasImageUrl() ? VISIBLE : GONE);

                    if (activity.hasImageUrl()) {
                        Picasso.with(getContext()).cancelRequest(Activity.this.image);
                        Picasso.with(getContext()).load(activity.getImageUrl() + "_thumbnail")
                                .placeholder(PlaceholderActivityImageDrawable)
                                .into(Activity.this.image);
                    }
                }
            });

            button.setVisibility(activity.hasButton() ? VISIBLE : GONE);
            // The listener is replaced on every change, so it always reads the current activity.
            // With an action it notifies the optional listener and records an analytics event even
            // when no listener is set. Without an action it behaves like a row tap.
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (activity.hasAction())
                    {
                        GetSocial.OnActivityActionClickListener onActivityActionClickListener = GetSocial.getInstance().getOnActivityActionClickListener();

                        if (onActivityActionClickListener != null)
                        {
                            onActivityActionClickListener.onActivityActionClick(activity.getAction());
                        }

                        Map map = new HashMap<>();
                        map.put("action", activity.getAction());
                        map.put("activity_id", activity.getGuid());
                        Analytics.getInstance().track("user_activity_action_click", map);
                    }
                    else
                    {
                        performClick();
                    }
                }
            });

            // With an image the button is a wrap-content overlay with 10-unit margins. Without one
            // it fills the frame's width with no margins, since it is then the frame's only
            // visible child.
            if (activity.hasButton())
            {
                FrameLayout.LayoutParams buttonLayoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();

                if (activity.hasImageUrl())
                {
                    buttonLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    buttonLayoutParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), 0, GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10));
                }
                else
                {
                    buttonLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    buttonLayoutParams.setMargins(0, 0, 0, 0);
                }

                button.setLayoutParams(buttonLayoutParams);
                button.setPadding(GetSocial.getConfiguration().scaleHardcodedValue(8), 0, GetSocial.getConfiguration().scaleHardcodedValue(8), 0);
                // The button label is looked up through Localisation instead of being shown as it
                // comes from the activity.
                button.setText(Localisation.getLocalisedString(activity.getButtonText()));
            }
        }
    };

    /**
     * The game badge is shown only for Game owners. The name view is cleared before the text is
     * added, so each change replaces the name instead of appending to it.
     */
    private ResourceChangedObserver ownerBasicChangedObserver = new ResourceChangedObserver(true)
    {
        @Override
        protected void onResourceChanged()
        {
            final String displayName = owner.getDisplayName();
            final String avatarURL = owner.getAvatarUrl();
            if (owner instanceof Game) {
                gameBadge.setVisibility(VISIBLE);
            } else {
                gameBadge.setVisibility(GONE);
            }

            name.clear();
            name.addText(displayName, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
            avatar.loadFromUrl(avatarURL);
        }
    };

    /**
     * The likes counter is hidden when the count is zero and shown with the number otherwise.
     */
    private ResourceChangedObserver likesSummaryChangedObserver = new ResourceChangedObserver(true)
    {
        @Override
        protected void onResourceChanged()
        {
            likes.setNumberOfLikes(likesSummary.getNumberOfLikes());
            likes.setVisibility(likesSummary.getNumberOfLikes() == 0 ? GONE : VISIBLE);
        }
    };

    /**
     * This observer alone sets the like icon's state, including after a toggle from the like
     * handler.
     */
    private ResourceChangedObserver likeStatusChangedObserver = new ResourceChangedObserver(true)
    {
        @Override
        protected void onResourceChanged()
        {
            like.setLiked(likeStatus.isLiked());
        }
    };

    /**
     * The null check covers an activity without a comments summary, although the observer is only
     * attached when one exists.
     */
    private ResourceChangedObserver commentsSummaryChangedObserver = new ResourceChangedObserver(true)
    {
        @Override
        protected void onResourceChanged() {
            if (commentsSummary != null) {
                comments.setCommentsCount(commentsSummary.getNumberOfComments());
            }
        }
    };

}
