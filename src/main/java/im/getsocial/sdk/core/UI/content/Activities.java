/*
 * Shows an activity feed in a pull-to-refresh list, with a post bar floating at the start of the
 * list. Every fetch goes through loadMore. Pulling down, the REFRESH_ACTIVITIES event, the
 * 30-second timer and a successful post all fetch newer items after newestID, and pulling up
 * fetches older items before oldestID. One loading flag allows only one fetch at a time. The
 * adapter reads the same ResourceFactory that loadMore prepends to and appends to. onResume starts
 * the timer and the bus listener and onPause stops both; the first resume also does a full
 * refresh.
 */
package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.GetDiscussions;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

@SuppressLint("ViewConstructor")
public class Activities extends ContentView {
	private ActivitiesAdapter discussionAdapter;
	private ResourceFactory<im.getsocial.sdk.core.resources.entities.Activity> activities;
	private Input input;
	/**
	 * Receives how many items a fetch added; 0 also covers a fetch that was skipped or failed.
	 */
	interface OnLoadMoreCompleteListener {
		void onLoadMoreComplete(int loadedItemsCount);
	}

	/**
	 * Header or footer of the overscrolling list; before is true for the pull-down header, which
	 * loads newer items, and false for the pull-up footer, which loads older ones.
	 */
	class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {
		private LoadingIndicator progressBar;
		private TextView textView;
		/**
		 * Trigger distance in pixels (64 scaled units), also used as the height of the label and
		 * of the spinner.
		 */
		private int point;
		private boolean before;
		
		public OverscrollView(Context context, boolean before) {
			super(context);
			point = scale(64f);
			this.before = before;
			setOrientation(VERTICAL);
			// The content sits at the edge next to the list, so the header fills from the bottom
			// and the footer from the top.
			setGravity(before ? Gravity.BOTTOM : Gravity.TOP);
			
			LayoutParams layoutParams;
			
			// add text view
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, point);
			textView = new TextView(context);
			Utilities.setTextStyle(textView,GetSocial.getConfiguration().getTextStyle("overscroll.text-style"));
			textView.setLayoutParams(layoutParams);
			textView.setGravity(Gravity.CENTER);
			addView(textView);
			
			// add progress bar
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, point);
			progressBar = new LoadingIndicator(getContext());
			progressBar.setLayoutParams(layoutParams);
			progressBar.setPadding(scale(16f), scale(16f), scale(16f), scale(16f));
			progressBar.setVisibility(View.GONE);
			addView(progressBar);
		}
		
		@Override
		public void onVisiblePixelsChanged(int visiblePixels) {
			textView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			
			// Below the threshold the label asks the user to pull, at or past it to release; with
			// point at 128 px, 100 visible pixels shows the pull text and 130 shows the release
			// text.
			if (visiblePixels < point) {
				textView.setText(before ? Localisation.getLanguageStrings().PullDownToRefresh : Localisation.getLanguageStrings().PullUpToLoadMore);
			}
			else {
				textView.setText(before ? Localisation.getLanguageStrings().ReleaseToRefresh : Localisation.getLanguageStrings().ReleaseToLoadMore);
			}
		}
		
		@Override
		public int onReleasedAt(int visiblePixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
			if (visiblePixels >= point) {
				textView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				
				loadMore(before, new OnLoadMoreCompleteListener() {
					@Override
					public void onLoadMoreComplete(int loadedItems) {
						progressBar.setVisibility(View.GONE);
						// After newer items are prepended, selects position loadedItems + 1 at
						// point pixels from the top; with 3 new items that is position 4, so the
						// list doesn't jump to the new rows.
						if (loadedItems > 0 && OverscrollView.this.before) {
                            overscrollingListView.setSelectionFromTop(loadedItems + 1, point);
                        }

                        // Posting lets the list lay out the new selection before the overscroll
                        // view is told to pull back.
                        overscrollingListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onOverscrollActionDone();
                                }
                            });
					}
				});
				
				return point;
			}
			return 0;
		}
	}
	
	/**
	 * 30,000 ms between automatic fetches of newer items.
	 */
	private final static int AUTO_REFRESH_DELAY = 1000 * 30;

	private OverscrollingListView overscrollingListView;
	/**
	 * Cursors given to GetDiscussions: oldestID is the guid of the last item, newestID the guid of
	 * the first non-featured item, and null means no cursor.
	 */
	private String oldestID;
	private String newestID;
	/**
	 * True while a GetDiscussions is running; loadMore turns away new requests until the observer
	 * clears it.
	 */
	private boolean loading;
	private EmptyView emptyView;
	private boolean initialized;
    private String group;
    private String tags;
	
	/**
	 * Fetches newer items when a REFRESH_ACTIVITIES event arrives; registered only between
	 * onResume and onPause.
	 */
	private EventObserver refreshActivitiesObserver = new EventObserver(true) {
		@Override
		public void onReceive(Event.Type type, Object data) {
			loadMore(true, null);
		}
	};
	
	/**
	 * Each run fetches newer items and reschedules itself when done, including when the fetch was
	 * skipped or failed, so it repeats until onPause removes it.
	 */
	private Runnable autoRefresh = new Runnable() {
		@Override
		public void run() {
			loadMore(true, new OnLoadMoreCompleteListener() {
				@Override
				public void onLoadMoreComplete(int loadedItems) {
					if (loadedItems > 0) {
                        // Shifts the first visible position by the number of prepended items plus
                        // one, so the rows the user was looking at stay in place.
                        overscrollingListView.setSelectionFromTop(overscrollingListView.getFirstVisiblePosition() + loadedItems + 1, scale(64f));
                    }
					
					postDelayed(autoRefresh, AUTO_REFRESH_DELAY);
				}
			});
		}
	};
	private Discuss postActivity;

	
	public Activities(Context context) {
		this(context, null, null);
	}

    public Activities(Context context, String group, String tags) {
        super(context);

        setTitle(Localisation.getLanguageStrings().ActivityTitle);

        activities = new ResourceFactory<im.getsocial.sdk.core.resources.entities.Activity>(im.getsocial.sdk.core.resources.entities.Activity.class);
        this.group = group;
        this.tags = tags;

        discussionAdapter = new ActivitiesAdapter(this, activities);

        FrameLayout frameLayout = new FrameLayout(context);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        frameParams.weight = 1;
        frameLayout.setLayoutParams(frameParams);
        addStaticView(frameLayout);

        // add empty view
        emptyView = new EmptyView(context);
        emptyView.setVisibility(GONE);
        frameLayout.addView(emptyView);

        // add overscrolling list view
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The header view loads newer items and the footer view loads older ones.
        overscrollingListView = new OverscrollingListView(context, new OverscrollView(context, true), new OverscrollView(context, false));
        overscrollingListView.setLayoutParams(layoutParams);
        overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
        overscrollingListView.setDivider(null);
        overscrollingListView.setAdapter(discussionAdapter);
        frameLayout.addView(overscrollingListView);

        // add input
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        input = new Input(getContext(), Localisation.getLanguageStrings().ActivityPostPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input input, String text) {
                if (!input.isPostEnabled()) {
                    return;
                }

                postActivity = new Discuss();
                // The comment is trimmed, targeted at the session's app entity guid, and given
                // this feed's tags.
                postActivity.comment = input.getText().trim();
                postActivity.target = session.get(Session.Entity.Type.APP).getGuid();
                postActivity.tags = Activities.this.tags;

                postActivity.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // On success the bar is cleared and re-enabled, and newer items are
                        // fetched so the new post shows up.
                        setLoading(false);
                        input.clear();
                        input.setEnabled(true);

                        loadMore(true, null);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        setLoading(false);
                        input.setEnabled(true);

                        // With no connection the no-internet error is shown; content that was not
                        // approved is cleared from the bar without a dialog; any other failure
                        // shows the generic error.
                        if (!GSWAMPClient.getInstance().isConnected()) {
                            ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                        } else {
                            if (postActivity.contentNotApproved) {
                                input.clear();
                                Log.d("Activity's content not approved");
                            } else {
                                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                            }
                        }
                    }
                });

                // A host listener can decide whether to post: the operation runs only if its
                // finalizer gets true. With no listener it runs at once. In both cases the bar
                // stays disabled and loading shows until the observer re-enables it.
                if (GetSocial.getInstance().getOnActionPerformListener() != null) {

                    GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
                    listener.onActionPerform(GetSocial.Action.POST_ACTIVITY, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                        @Override
                        public void finalize(boolean perform) {
                            if (perform) {
                                input.setEnabled(false);
                                setLoading(true);

                                operationHandler.execute(postActivity);
                            }
                        }
                    });
                } else {
                    input.setEnabled(false);
                    setLoading(true);

                    operationHandler.execute(postActivity);
                }
            }

            @Override
            public void onTextChanged() {
                // No-op
            }
        });
        input.setLayoutParams(layoutParams);
        input.showBottomDivider();
        input.setBackgroundConfiguration(GetSocial.getConfiguration(), "activity-input-bar.bg-color");
        // The input floats at the start of the list instead of sitting above it, which is why the
        // empty states are padded by the input's height.
        overscrollingListView.addFloatingViewAtStart(input);
    }

	@Override
	public void onResume() {
		// Only the first resume clears and reloads; later resumes keep the loaded list and rely on
		// the timer and events.
		if (!initialized) {
			initialized = true;
			refresh();
		}
		
		Bus.getInstance().addObserverFor(Event.Type.REFRESH_ACTIVITIES, refreshActivitiesObserver);
		
		// onPause removes the callback posted here and the observer added above, so each
		// resume/pause pair leaves no timer or listener behind.
		postDelayed(autoRefresh, AUTO_REFRESH_DELAY);
	}
	
	@Override
	public void onPause() {
		Bus.getInstance().removeObserver(refreshActivitiesObserver);
		
		removeCallbacks(autoRefresh);
	}
	
	public void refresh() {
		// Clears the items and both cursors first, so the fetch starts with no cursor and an
		// offset of 0.
		activities.clear();
		discussionAdapter.notifyDataSetChanged();
		newestID = null;
		oldestID = null;
		
		setLoading(true);
		loadMore(true, null);
	}

	/**
	 * Skips featured items, so a featured item never becomes the newer cursor; returns null if the
	 * list is empty or every item is featured.
	 */
	public im.getsocial.sdk.core.resources.entities.Activity getTopNonStickyActivity() {
		for (int i=0; i<activities.size(); i++) {
			im.getsocial.sdk.core.resources.entities.Activity activity = activities.get(i);
			if (!activity.isFeatured()) {
				return activity;
			}
		}
		return null;
	}
	
	public void loadMore(final boolean newer, final OnLoadMoreCompleteListener onLoadMoreCompleteListener) {
		// A request made while another is running is dropped, but its listener still gets 0, so
		// the auto-refresh reschedules and the overscroll view pulls back.
		if (loading) {
            if (onLoadMoreCompleteListener != null) {
                onLoadMoreCompleteListener.onLoadMoreComplete(0);
            }
            return;
        }
		loading = true;
		
		// Passes the cursor for the chosen direction, the direction, the current item count and
		// the group filter.
		GetDiscussions getDiscussions = new GetDiscussions(newer ? newestID : oldestID, newer, activities.size(), group);
		getDiscussions.setObserver(new OperationObserver(true) {
			@Override
			protected void onSuccess(OperationBase operation) {
				loading = false;
				setLoading(false);
				
				// Newer results go in front and older ones at the end, matching the cursor that
				// was sent.
				if (newer) {
                    activities.prepend(((GetDiscussions)operation).activities);
                } else {
                    activities.append(((GetDiscussions)operation).activities);
                }
				
				discussionAdapter.notifyDataSetChanged();
				if (activities.size() > 0) {
					emptyView.setVisibility(GONE);
					// newestID is updated after newer fetches and while it is unset; if every item
					// is featured it keeps its old value.
					if (newer || newestID == null) {
                        // every loaded activity may be featured
                        im.getsocial.sdk.core.resources.entities.Activity topActivity = getTopNonStickyActivity();
                        if (topActivity != null) {
                            newestID = topActivity.getGuid();
                        }
                    }
					// oldestID takes the last item after older fetches and while it is unset; a
					// newer fetch leaves it alone because prepending doesn't change the tail.
					if (!newer || oldestID == null) {
                        oldestID = activities.get(activities.size() - 1).getGuid();
                    }
				} else {
                    // no discussions
                    emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-activity-placeholder.bg-image"));
                    emptyView.setEmptyTitle(Localisation.getLanguageStrings().ActivityAllNoActivitiesPlaceholderTitle);
                    emptyView.setEmptyText(Localisation.getLanguageStrings().ActivityAllNoActivitiesPlaceholderMessage);
                    // Top padding equal to the input's height keeps the placeholder from hiding
                    // under the floating post bar.
                    emptyView.setPadding(0, input.getHeight(), 0, 0);
                    emptyView.setVisibility(VISIBLE);
                }
				
				if (onLoadMoreCompleteListener != null) {
                    onLoadMoreCompleteListener.onLoadMoreComplete(((GetDiscussions)operation).activities.size());
                }
			}
			
			@Override
			protected void onFailure(OperationBase operation) {
				loading = false;
				setLoading(false);
				
				// The connection-lost placeholder appears only when nothing is loaded; otherwise
				// the loaded items stay and the only sign of failure is the listener's 0.
				if (activities.size() == 0) {
					emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
					emptyView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
					emptyView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
					emptyView.setPadding(0, input.getHeight(), 0, 0);
					emptyView.setVisibility(VISIBLE);
				}
				

				if (onLoadMoreCompleteListener != null) {
                    onLoadMoreCompleteListener.onLoadMoreComplete(0);
                }
			}
		});
		OperationHandler.getInstance().execute(getDiscussions);
	}

    @Override
    public int getSourceIdentifier() {
        // Fixed identifier 5 for this screen; the comments screen uses 6.
        return 5;
    }
}
