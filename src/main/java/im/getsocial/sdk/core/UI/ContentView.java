/*
 * An abstract screen shown inside a Window. The constructor builds a vertical staticContent
 * column. That column holds a weighted ScrollView wrapping scrollingContent, and the ScrollView
 * stays hidden until a scrolling view is added. It also builds a touch-swallowing loading overlay
 * that is attached only while setLoading(true) is in effect. Title and badge changes are pushed to
 * the attached Window. The package-private resume() and pause() skip repeated calls, fire
 * CONTENT_OPEN or CONTENT_CLOSE events, and then call the overridable onResume() or onPause().
 * next() and previous() hand navigation to the controller.
 */
package im.getsocial.sdk.core.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.util.InstanceCounter;

import java.util.Locale;

@SuppressLint("ViewConstructor")
public abstract class ContentView extends RelativeLayout {

    protected Session session;

    enum State {
        Initial,
        Paused,
        Running
    }

    /**
     * Starts as null, so the first resume() or first pause() call always runs its body.
     */
    protected State state;
    protected OperationHandler operationHandler;
    private Window window;
    private String title = "";
    private Bitmap titleBadge = null;
    protected LinearLayout staticContent;
    protected LinearLayout scrollingContent;
    /**
     * Insertion index for static views, counting addStaticView calls, so static views stack above
     * the scroll view in call order. For example, the first static view goes in at index 0 and
     * pushes the scroll view to 1, and the second goes in at 1 and pushes it to 2.
     */
    private int viewsAdded;
    protected ScrollView scrollView;
    private FrameLayout loadingIndicator;

    protected boolean isOnTop;

    public ContentView(Context context) {
        super(context);

        InstanceCounter.addReference("ContentView: " + getClass().getName(), this);

        operationHandler = OperationHandler.getInstance();
        session = Session.getInstance();

        staticContent = new LinearLayout(getContext());
        staticContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        staticContent.setOrientation(LinearLayout.VERTICAL);
        addView(staticContent);

        // A height of 0 with weight 1 lets the scroll view take whatever vertical space the static
        // views leave.
        LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        scrollViewLayoutParams.weight = 1f;

        scrollView = new ScrollView(getContext());
        // GONE until addScrollingView is called, so a screen with only static content gives no
        // space to an empty scroller.
        scrollView.setVisibility(GONE);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        // Stretches scrollingContent to at least the viewport height when its content is short.
        scrollView.setFillViewport(true);
        staticContent.addView(scrollView);

        scrollingContent = new LinearLayout(getContext());
        // FrameLayout params because ScrollView is a FrameLayout and lays its child out with them.
        scrollingContent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollingContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollingContent);

        // Returning true without dispatching consumes every touch, so content under the overlay
        // cannot be tapped while loading.
        loadingIndicator = new FrameLayout(getContext()) {

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        loadingIndicator.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The spinner is 48 units, run through the configuration's scaling, and centred in the
        // full-size overlay.
        FrameLayout.LayoutParams loadingIndicatorLayoutParams = new FrameLayout.LayoutParams(scale(48.0f), scale(48.0f));
        loadingIndicatorLayoutParams.gravity = Gravity.CENTER;
        LoadingIndicator loadingIndicatorChild = new LoadingIndicator(getContext());
        loadingIndicatorChild.setLayoutParams(loadingIndicatorLayoutParams);
        loadingIndicator.addView(loadingIndicatorChild);
    }

    protected int scale(float f) {
        return GetSocial.getConfiguration().scaleHardcodedValue(f);
    }

    /**
     * Pushes the current title at once, so a title set before the window was attached still shows.
     * A null window just detaches.
     */
    public void setWindow(Window window) {
        this.window = window;
        if (null != window) {
            window.onTitleChanged(this, this.title);
        }
    }

    /**
     * Post-increment inserts each static view after the earlier ones but before the scroll view.
     */
    public void addStaticView(View view) {
        staticContent.addView(view, viewsAdded++);
    }

    /**
     * Making the scroll view visible here is what reveals the scrolling area.
     */
    public void addScrollingView(View view) {
        scrollingContent.addView(view);
        scrollView.setVisibility(VISIBLE);
    }

    public void next(ContentView cv) {
        GetSocial.getController().showContentView(cv);
    }

    protected void previous() {
        GetSocial.getController().removeContentView();
    }

    /**
     * Tracks the last requested loading state, so repeated calls with the same value do nothing.
     */
    private boolean loading;

    public void setLoading(boolean isLoading) {
        if (loading == isLoading) {
            return;
        }
        loading = isLoading;
        if (loading) {
            // Checking the parent avoids adding the overlay twice, because adding a view that
            // already has a parent throws. Adding it last draws it above staticContent.
            if (loadingIndicator.getParent() == null) {
                addView(loadingIndicator);
            }
        } else {
            if (loadingIndicator.getParent() != null) {
                removeView(loadingIndicator);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (null != window)
            window.onTitleChanged(this, title);
    }


    public void setTitleBadge(Bitmap titleBadge) {
        this.titleBadge = titleBadge;
        if (null != window)
            window.onTitleBadgeChanged(this, titleBadge);
    }

    public Bitmap getTitleBadge() {
        return titleBadge;
    }

    public Window getScreen() {
        return window;
    }

    public String getTitle() {
        return title;
    }

    public void onDestroy() {

    }

    /**
     * Called every time the view is about to appear. Use this to refresh your UI.
     */
    public void onResume() {

    }

    /**
     * Runs only when not already Running. The analytics event fires before the subclass hook.
     */
    final void resume() {
        if (state == State.Running) {
            return;
        }
        state = State.Running;

        JsonObject data = new JsonObject();
        data.addProperty("source", getNameForAnalytics());
        Bus.getInstance().fireEvent(Event.Type.CONTENT_OPEN, data);

        onResume();
    }

    /**
     * Called every time the view is about to disappear. Save your work, stop animations and similar here.
     */
    public void onPause() {

    }

    /**
     * Runs only when not already Paused. The close event carries no data.
     */
    final void pause() {
        if (state == State.Paused) {
            return;
        }
        state = State.Paused;

        Bus.getInstance().fireEvent(Event.Type.CONTENT_CLOSE, null);

        onPause();
    }

    /**
     * A class named FriendsView gives "friendsview". Locale.ENGLISH keeps the lowercasing the same
     * whatever the device locale is.
     */
    protected String getNameForAnalytics(){
        return getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Subclasses may override this. The base value is 0.
     */
    public int getSourceIdentifier() {
        return 0;
    }
}
