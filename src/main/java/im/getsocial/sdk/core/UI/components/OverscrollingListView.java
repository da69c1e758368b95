/*
 * Lets the list be pulled past its first and last items. Touch handling decides when a drag at an
 * edge becomes a pull. It then cancels the list's own tracking of that gesture and grows the
 * matching edge's view by half the finger travel. On release, the edge asks its listener what
 * height to hold and keeps that height until told the action is done. The start container is kept
 * as the last header and the end container as a footer. An optional floating view is pinned over
 * the list or added as a header, depending on the parent.
 */
package im.getsocial.sdk.core.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list that can be pulled past its start and its end. The two views given to it show how far it is pulled
 * ({@link OnOverscrollListener#onVisiblePixelsChanged(int)}) and decide what a release does
 * ({@link OnOverscrollListener#onReleasedAt(int, OnOverscrollActionDoneListener)}, e.g. load newer or older items).
 */
@SuppressLint("ViewConstructor")
public class OverscrollingListView extends ListView {

    public interface OnOverscrollListener {
        void onVisiblePixelsChanged(int visiblePixels);

        /**
         * @return the height to keep showing until {@link OnOverscrollActionDoneListener#onOverscrollActionDone()}
         * is called, 0 to hide at once
         */
        int onReleasedAt(int visiblePixels, OnOverscrollActionDoneListener listener);
    }

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }

    // finger distance per pixel of pull
    private static final float RESISTANCE = 2f;

    private final Edge start;
    private final Edge end;
    /**
     * The edge being pulled in the current gesture, or null while the list scrolls normally. It is
     * cleared on every ACTION_DOWN.
     */
    private Edge pulling;
    /**
     * Outward finger travel since the pull began, in raw pixels.
     */
    private float pullDistance;
    private float lastY;
    /**
     * Captured when a pull starts: true when the list is at both ends at once, meaning its content
     * fits on screen.
     */
    private boolean contentFits;

    private View floatingView;

    public OverscrollingListView(Context context, View startView, View endView) {
        super(context);

        // The platform's own overscroll effect is turned off.
        setOverScrollMode(OVER_SCROLL_NEVER);

        start = new Edge(context, startView);
        end = new Edge(context, endView);
        // Both containers are added as non-selectable header and footer views, not as items.
        addHeaderView(start.container, null, false);
        addFooterView(end.container, null, false);
    }

    /**
     * Pins the view over the start of the list (it stays there while the list scrolls); the list keeps room for it.
     */
    public void addFloatingViewAtStart(View view) {
        floatingView = view;
        attachFloatingView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachFloatingView();
    }

    private void attachFloatingView() {
        // Skips the work if there is no view, if the view already has a parent, or if this list
        // has no ViewGroup parent yet. onAttachedToWindow calls this again, so
        // addFloatingViewAtStart may be called before or after the list is attached.
        if (null == floatingView || null != floatingView.getParent() || !(getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) getParent();
        if (parent instanceof FrameLayout) {
            // float over the list, which keeps a padding as high as the view
            parent.addView(floatingView, parent.indexOfChild(this) + 1);
            // Items scrolled into the top padding still draw, underneath the floating view.
            setClipToPadding(false);
            // Triggers onMeasure, which sets the top padding to the floating view's height.
            requestLayout();
        } else {
            // no layer to float in: first in the list, before the pull view
            removeHeaderView(start.container);
            addHeaderView(floatingView, null, false);
            addHeaderView(start.container, null, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is kept only while the floating view is a sibling in a FrameLayout parent.
        if (null != floatingView && getParent() instanceof FrameLayout && floatingView.getParent() == getParent()) {
            // keep a padding as high as the floating view
            int height = 0;
            if (floatingView.getVisibility() != GONE) {
                ViewGroup.LayoutParams layoutParams = floatingView.getLayoutParams();
                int parentWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
                // Measured at the list's width. A fixed layout height is applied exactly; wrap or
                // match heights are measured without a limit.
                floatingView.measure(getChildMeasureSpec(parentWidth, 0, layoutParams.width),
                        layoutParams.height >= 0 ? MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = floatingView.getMeasuredHeight();
            }
            // Layout changes only when the height differs, so a stable height causes no extra
            // pass. A GONE view gives a padding of 0.
            if (height != getPaddingTop()) {
                // Read before the padding changes, because afterwards the first item no longer
                // lines up with the padding.
                boolean atStart = isAtStart();
                setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (atStart) {
                    // the list keeps its items where they were: start below the floating view again
                    setSelectionFromTop(0, 0);
                }
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                pulling = null;
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                float dy = y - lastY;
                lastY = y;

                if (null == pulling) {
                    // A pull starts only on an outward move at an edge that is not holding:
                    // dragging down at the start, or up at the end.
                    if (dy > 0 && start.isIdle() && isAtStart()) {
                        startPulling(start, event);
                    } else if (dy < 0 && end.isIdle() && isAtEnd()) {
                        startPulling(end, event);
                    }
                }

                if (null != pulling) {
                    // Outward movement adds to the distance at either edge. dy is positive when
                    // dragging down at the start and is negated at the end.
                    pullDistance += pulling == start ? dy : -dy;
                    if (pullDistance <= 0) {
                        // pushed back: the list scrolls again
                        pulling.setVisiblePixels(0);
                        pulling = null;
                        // A synthetic ACTION_DOWN lets the list start tracking again from the
                        // current point.
                        sendToList(event, MotionEvent.ACTION_DOWN);
                    } else {
                        // With RESISTANCE 2, 90 px of finger travel shows 45 px.
                        pulling.setVisiblePixels((int) (pullDistance / RESISTANCE));
                        // If the content fits, the footer is already on screen. Otherwise the list
                        // is scrolled so the growing footer stays in view.
                        if (pulling == end && !contentFits) {
                            keepEndInView();
                        }
                    }
                    // Moves used for the pull are not passed to the list.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null != pulling) {
                    Edge released = pulling;
                    pulling = null;
                    released.release();
                    // The end is re-anchored only if the edge still has height after release, that
                    // is, while it is holding.
                    if (released == end && !contentFits && end.visiblePixels > 0) {
                        keepEndInView();
                    }
                    return true;
                }
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void startPulling(Edge edge, MotionEvent event) {
        pulling = edge;
        pullDistance = 0;
        // Read before the list's tracking is cancelled. Both edge checks count an empty layout as
        // true.
        contentFits = isAtStart() && isAtEnd();
        // the list stops tracking this gesture
        sendToList(event, MotionEvent.ACTION_CANCEL);
    }

    private void sendToList(MotionEvent event, int action) {
        // Only the copy is changed, so the caller's event stays as it was. The copy is recycled
        // once it has been dispatched.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        super.dispatchTouchEvent(copy);
        copy.recycle();
    }

    private boolean isAtStart() {
        if (getChildCount() == 0) {
            return true;
        }
        // a collapsed pull view may not be laid out: then the first item is the start
        int first = getFirstVisiblePosition();
        // Position of the start pull view, which is the last header.
        int pullViewPosition = getHeaderViewsCount() - 1;
        // At the start when the first visible row is the pull view or an earlier header, or when
        // it is the first item while the pull view is collapsed. In either case the first child's
        // top must be no more than one divider above the top padding.
        return (first <= pullViewPosition || (first == pullViewPosition + 1 && start.visiblePixels == 0))
                && getChildAt(0).getTop() >= getPaddingTop() - getDividerHeight();
    }

    private boolean isAtEnd() {
        if (getChildCount() == 0) {
            return true;
        }
        int last = getLastVisiblePosition();
        // Position of the first footer, which is the end pull view.
        int pullViewPosition = getCount() - getFooterViewsCount();
        return (last >= pullViewPosition || (last == pullViewPosition - 1 && end.visiblePixels == 0))
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom() + getDividerHeight();
    }

    private void keepEndInView() {
        // Places the last row's top so that visiblePixels of it show above the bottom padding. For
        // example, with a height of 800, no padding and 40 px pulled, its top lands at 760.
        setSelectionFromTop(getCount() - 1, getHeight() - getPaddingBottom() - getPaddingTop() - end.visiblePixels);
    }

    /**
     * One end of the list: the pull view in a container whose height is what is pulled into view.
     */
    private static class Edge {

        private final FrameLayout container;
        private final View view;
        private final OnOverscrollListener listener;
        /**
         * The pull view's current height, never negative. The list's edge checks and keepEndInView
         * read it.
         */
        private int visiblePixels;
        /**
         * True from a release that holds until its done callback runs. While it is true, isIdle
         * blocks a new pull on this edge.
         */
        private boolean holding;
        /**
         * The done callback of the latest release. Callbacks from earlier releases find a
         * different value here and do nothing.
         */
        private OnOverscrollActionDoneListener doneListener;

        Edge(Context context, View view) {
            this.view = view;
            // Without the interface, the view only resizes, and release collapses it at once.
            this.listener = view instanceof OnOverscrollListener ? (OnOverscrollListener) view : null;

            container = new FrameLayout(context);
            container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // The view starts at height 0, so the edge is collapsed until it is pulled.
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
            container.addView(view);
        }

        boolean isIdle() {
            return !holding;
        }

        void setVisiblePixels(int pixels) {
            setHeight(pixels);
            if (null != listener) {
                listener.onVisiblePixelsChanged(pixels);
            }
        }

        void release() {
            holding = true;
            final OnOverscrollActionDoneListener done = new OnOverscrollActionDoneListener() {
                @Override
                public void onOverscrollActionDone() {
                    // The identity check makes each callback take effect at most once, and only
                    // while it belongs to the latest release.
                    if (doneListener == this) {
                        doneListener = null;
                        holding = false;
                        setHeight(0);
                    }
                }
            };
            doneListener = done;

            // The listener may call done from inside onReleasedAt. That clears doneListener, so
            // the block below is skipped.
            int hold = null != listener ? listener.onReleasedAt(visiblePixels, done) : 0;

            if (doneListener == done) {
                // A positive hold keeps that height until done is called. For example, 60 keeps 60
                // px. Zero or less collapses the edge now.
                if (hold > 0) {
                    setHeight(hold);
                } else {
                    doneListener = null;
                    holding = false;
                    setHeight(0);
                }
            }
        }

        private void setHeight(int pixels) {
            // Negative values are clamped to 0.
            visiblePixels = Math.max(0, pixels);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = visiblePixels;
            view.setLayoutParams(layoutParams);
        }
    }
}
