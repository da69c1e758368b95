/*
 * Watches scroll-state changes. When a scroll that the person started comes to rest at the very
 * end of the list, the listener's onLoadNewer is called; at the very start, onLoadOlder is called.
 * requestComplete reports back to the same listener with onRequestComplete and then
 * onLoadMoreFinished.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks its {@link OnRefreshListener} for more items when the person scrolls to its start (older) or to
 * its end (newer); the owner calls {@link #requestComplete()} when a load is done.
 */
public class LoadMoreListView extends ListView {

    public interface OnRefreshListener {
        void onLoadNewer();

        void onLoadOlder();

        void onLoadMoreClicked();

        void onLoadMoreFinished();

        void onRequestComplete();
    }

    private OnRefreshListener onRefreshListener;

    public LoadMoreListView(Context context) {
        super(context);

        setOnScrollListener(new OnScrollListener() {
            // Set by any non-idle state. The next idle state clears it, so each scroll triggers at
            // most one request, and an idle report with no scroll before it requests nothing.
            private boolean scrolledByUser;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    scrolledByUser = true;
                    return;
                }
                if (!scrolledByUser) {
                    return;
                }
                scrolledByUser = false;
                // The end is checked first, so a list short enough to be at both ends asks only
                // for newer items.
                if (isAtEnd()) {
                    request(false);
                } else if (isAtStart()) {
                    request(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Tells the listener that a load is done.
     */
    public void requestComplete() {
        // Without a listener this does nothing.
        if (null != onRefreshListener) {
            onRefreshListener.onRequestComplete();
            onRefreshListener.onLoadMoreFinished();
        }
    }

    private void request(boolean older) {
        if (null == onRefreshListener) {
            return;
        }
        if (older) {
            onRefreshListener.onLoadOlder();
        } else {
            onRefreshListener.onLoadNewer();
        }
    }

    private boolean isAtStart() {
        // True only when the first item is shown and its top is not above the top padding. An
        // empty layout is never at the start.
        return getChildCount() > 0 && getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    private boolean isAtEnd() {
        // True only when the last item is shown and its bottom is not below the bottom padding. An
        // empty layout is never at the end.
        return getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
    }
}
