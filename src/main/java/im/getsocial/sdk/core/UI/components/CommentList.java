/*
 * Paged list of the comments on one activity. The backing factory holds the parent activity at
 * index 0, followed by comments from oldest to newest. loadMore runs a GetComments operation that
 * appends newer comments at the end or inserts older ones after index 0, with newestID and
 * oldestID as the paging cursors. A loading flag keeps only one request in flight. Refresh
 * callbacks, the load-more click and LOAD_MORE_COMMENTS bus events (observed only while attached)
 * all go through loadMore.
 */
package im.getsocial.sdk.core.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;

import im.getsocial.sdk.core.UI.content.ActivitiesAdapter;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetComments;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;

@SuppressLint("ViewConstructor")
public class CommentList extends LoadMoreListView implements LoadMoreListView.OnRefreshListener {

    /**
     * Index 0 is always the parent activity; the adapter in comment mode renders from this same
     * list.
     */
    private ResourceFactory<Activity> activities;

    private ActivitiesAdapter adapter;

    private Activity activity;

    /**
     * Null until a load returns at least one comment, so the first request passes a null cursor.
     */
    private String oldestID;
    private String newestID;
    private boolean loading = false;

    public CommentList(Context context, im.getsocial.sdk.core.UI.content.Activity activityView, im.getsocial.sdk.core.resources.entities.Activity activity, final boolean scrollToBottom) {
        super(context);
        this.activity = activity;
        activities = new ResourceFactory<>(im.getsocial.sdk.core.resources.entities.Activity.class);
        activities.add(activity);
        setonRefreshListener(this);

        adapter = new ActivitiesAdapter(activityView, activities);
        adapter.setCommentViewBehaviour(true);
        setAdapter(adapter);

        // Initial load of newer comments starting from the null cursor.
        loadMore(true, scrollToBottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so a detached list does not start loads from
        // bus events.
        Bus.getInstance().addObserverFor(new Event.Type[] {Event.Type.LOAD_MORE_COMMENTS}, loadMoreCommentsObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bus.getInstance().removeObserver(loadMoreCommentsObserver);
    }

    private EventObserver loadMoreCommentsObserver = new EventObserver(true) {
        @Override
        public void onReceive(Event.Type type, Object details) {
            CommentList.this.loadMore(false, false);
        }
    };

    public void loadMore(final boolean newer, final boolean scrollToBottom) {
        // Calls made while a request is in flight are dropped, not queued.
        if (!loading) {
            loading = true;
            GetComments op = new GetComments(activity.getGuid(), newer ? newestID : oldestID, newer);
            op.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    loading = false;
                    if (newer) {
                        activities.append(((GetComments)operation).comments);
                    } else {
                        // Inserting at 1 keeps the parent activity at index 0 above the older
                        // comments.
                        activities.addAll(1, ((GetComments)operation).comments);
                    }
                    // More than one entry means at least one comment exists. Example: [parent, c1,
                    // c2, c3] gives oldestID c1 and newestID c3.
                    if (activities.size() > 1) {
                        newestID = activities.get(activities.size() - 1).getGuid();
                        oldestID = activities.get(1).getGuid();
                    }

                    loading = false;
                    requestComplete();

                    // Posted so the adapter notification runs on the view's message queue.
                    CommentList.this.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });

                    if (scrollToBottom) {
                        // Posted after the notify runnable, so it runs once the adapter count
                        // includes the new comments; the last position is count - 1.
                        CommentList.this.post(new Runnable() {
                            @Override
                            public void run() {
                                setSelection(getAdapter().getCount() - 1);
                            }
                        });
                    }
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    // Only the flag is cleared, so the next trigger retries with the same cursor.
                    loading = false;
                }
            });

            OperationHandler.getInstance().execute(op);
        }
    }

    @Override
    public void onLoadNewer() {
        loadMore(true, false);
    }

    /**
     * Intentionally a no-op; older comments are loaded only through the load-more click or the bus
     * event.
     */
    @Override
    public void onLoadOlder() {
    }

    @Override
    public void onLoadMoreClicked() {
        loadMore(false, false);
    }

    @Override
    public void onLoadMoreFinished() {

    }

    @Override
    public void onRequestComplete() {

    }
}
