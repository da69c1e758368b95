/*
 * Shows one activity's comment thread above a comment bar. A post builds a Discuss targeted at the
 * activity's guid. On success it adds one to the activity's local comment count and asks the
 * comment list to load more. While the screen is resumed it also follows the WAMP connection state
 * and reloads comments on each change to connected; onPause drops that subscription.
 */
package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.CommentList;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.strings.Localisation;

@SuppressLint("ViewConstructor")
public class Activity extends ContentView {

	private CommentList comments;
	private Input input;
	private Subscription connectionListeningSubscription;
	private Discuss postComment;
	
	public Activity(Context context, final im.getsocial.sdk.core.resources.entities.Activity activity, boolean scrollToBottom) {
		super(context);
		
		setTitle(Localisation.getLanguageStrings().CommentsTitle);

		// create linear container
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout container = new LinearLayout(getContext());
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);
		addStaticView(container);
		
		// add comments
		LinearLayout.LayoutParams commentsWrapperLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		
		LinearLayout commentsWrapper = new LinearLayout(getContext());
		commentsWrapper.setLayoutParams(commentsWrapperLayoutParams);
		commentsWrapper.setOrientation(LinearLayout.VERTICAL);

		container.addView(commentsWrapper);
		comments = new CommentList(context, this, activity, scrollToBottom);
		comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the first row focuses the comment bar and forces the soft keyboard open.
				if (position == 0) {
					input.requestFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		commentsWrapper.addView(comments);

		// add input
		LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A negative top margin of one scaled unit pulls the bar up so it overlaps the list's
		// bottom edge.
		inputLayoutParams.topMargin = scale(-1f);
		input = new Input(getContext(), Localisation.getLanguageStrings().CommentsPostPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input input, String text) {
                if (!input.isPostEnabled()) {
                    return;
                }

                postComment = new Discuss();
                postComment.target = activity.getGuid();
                postComment.comment = input.getText().trim();

                postComment.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        setLoading(false);
                        input.setEnabled(true);
                        input.clear();

                        // increase the number of comments
                        activity.getCommentsSummary().setNumberOfComments(activity.getCommentsSummary().getNumberOfComments() + 1);

                        comments.loadMore(true, true);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        setLoading(false);
                        input.setEnabled(true);

                        // With no connection the no-internet error is shown; content that was not
                        // approved is just cleared from the bar; any other failure shows the
                        // generic error.
                        if (!GSWAMPClient.getInstance().isConnected()) {
                            ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                        } else {
                            if (postComment.contentNotApproved) {
                                input.clear();
                            } else {
                                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                            }
                        }
                    }
                });
                // A host listener can decide whether to post: the operation runs only if its
                // finalizer gets true, and with no listener it runs at once; either way loading
                // shows and the bar is disabled until the observer runs.
                if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                    GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
                    listener.onActionPerform(GetSocial.Action.POST_COMMENT, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                        @Override
                        public void finalize(boolean perform) {
                            if (perform) {
                                setLoading(true);
                                input.setEnabled(false);

                                operationHandler.execute(postComment);
                            }
                        }
                    });
                } else {
                    setLoading(true);
                    input.setEnabled(false);

                    operationHandler.execute(postComment);
                }
            }

            @Override
            public void onTextChanged() {

            }
        });
		input.setLayoutParams(inputLayoutParams);
		input.showTopDivider();
		input.setBackgroundConfiguration(GetSocial.getConfiguration(), "comment-input-bar.bg-color");
		container.addView(input);
	}

    @Override
    protected String getNameForAnalytics () {
        // Screen name reported to analytics.
        return "comments";
    }
	
	@Override
	public int getSourceIdentifier() {
		return 6;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		subscribeToWampConnectivityChanges();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unSubscribeFromWampConnectivityChanges();
	}
	
	private void subscribeToWampConnectivityChanges() {
		// Subscribes only when there is no live subscription, so resuming twice without a pause
		// does not add a second listener.
		if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {
			connectionListeningSubscription = GSWAMPClient.getInstance()
					.getConnectionState()
					.subscribe(new Action1<GSWAMPClient.ConnectionState>() {
						@Override
						public void call(GSWAMPClient.ConnectionState connectionState) {
							// Every change to CONNECTED reloads comments, so the thread catches up
							// after a reconnect.
							if (connectionState == GSWAMPClient.ConnectionState.CONNECTED && comments != null) {
								comments.loadMore(false, false);
							}
						}
					});
		}
	}
	
	private void unSubscribeFromWampConnectivityChanges() {
		// The field stays set after unsubscribing; isUnsubscribed then lets the next resume create
		// a new subscription.
		if (connectionListeningSubscription != null) {
			connectionListeningSubscription.unsubscribe();
		}
	}
}
