/*
 * Builds the SDK window's view tree in code: a header with back button, badge, title and close
 * button, then a divider and a padded content frame that holds ContentViews. The window keeps a
 * stack of them, bottom first; only the top one is attached to the frame and resumed. Adding,
 * replacing and popping all go through show, attach and destroy, which keep the header in step
 * with the top. Closing pauses the top and hands over to the controller. onDispose, called when
 * the layer drops the window, destroys every view left.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK window the {@link Controller} puts on a {@link Layer}: a title bar (back, title with its badge, close) over
 * a stack of {@link ContentView}s, of which only the top one is shown and running.
 * <p>
 * Views a test can look for by content description: "Window Title", "Window Title Badge", "Back Button" and
 * "Close Button".
 */
public class Window {

    static final String TITLE_DESCRIPTION = "Window Title";
    static final String TITLE_BADGE_DESCRIPTION = "Window Title Badge";
    static final String BACK_BUTTON_DESCRIPTION = "Back Button";
    static final String CLOSE_BUTTON_DESCRIPTION = "Close Button";

    /**
     * Layer.dispose removes this view from the layer after calling onDispose.
     */
    final View root;

    private final TextView title;
    private final ImageView titleBadge;
    private final TextView backButton;
    private final FrameLayout content;
    /**
     * Bottom first; the last entry is the top view, the only one attached to the content frame.
     */
    private final List<ContentView> contentViews = new ArrayList<>();

    Window(Activity activity) {
        Configuration configuration = GetSocial.getConfiguration();

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Colours, sizes and text styles all come from the configuration keys named here and
        // below.
        rootLayout.setBackgroundColor(configuration.getColor("window.bg-color"));
        // the window covers the game: touches stop here
        rootLayout.setClickable(true);
        root = rootLayout;

        // title bar
        RelativeLayout header = new RelativeLayout(activity);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, configuration.getDimension("header.height")));
        header.setBackgroundColor(configuration.getColor("header.bg-color"));
        rootLayout.addView(header);

        // A fixed 10 scaled by the configuration, used as side padding on both header buttons.
        int padding = configuration.scaleHardcodedValue(10);

        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton = new TextView(activity);
        // Generated ids let the title container's RIGHT_OF and LEFT_OF rules refer to the back and
        // close buttons.
        backButton.setId(View.generateViewId());
        backButton.setLayoutParams(backLayoutParams);
        backButton.setGravity(Gravity.CENTER_VERTICAL);
        backButton.setPadding(padding, 0, padding, 0);
        Utilities.setTextStyle(backButton, configuration.getTextStyle("header-button.text-style"));
        backButton.setText("\u2039 " + Localisation.getLanguageStrings().BackButton);
        backButton.setContentDescription(BACK_BUTTON_DESCRIPTION);
        // INVISIBLE rather than GONE keeps the button's width in the header, so the title's place
        // does not move when back appears.
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeContentView();
            }
        });
        header.addView(backButton);

        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        TextView closeButton = new TextView(activity);
        closeButton.setId(View.generateViewId());
        closeButton.setLayoutParams(closeLayoutParams);
        closeButton.setGravity(Gravity.CENTER_VERTICAL);
        closeButton.setPadding(padding, 0, padding, 0);
        Utilities.setTextStyle(closeButton, configuration.getTextStyle("header-button.text-style"));
        closeButton.setText("\u2715");
        closeButton.setContentDescription(CLOSE_BUTTON_DESCRIPTION);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        header.addView(closeButton);

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
        titleLayoutParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        LinearLayout titleContainer = new LinearLayout(activity);
        titleContainer.setLayoutParams(titleLayoutParams);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER);
        header.addView(titleContainer);

        LinearLayout.LayoutParams badgeLayoutParams = new LinearLayout.LayoutParams(configuration.scaleHardcodedValue(24), configuration.scaleHardcodedValue(24));
        badgeLayoutParams.rightMargin = configuration.scaleHardcodedValue(6);
        titleBadge = new ImageView(activity);
        titleBadge.setLayoutParams(badgeLayoutParams);
        titleBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleBadge.setContentDescription(TITLE_BADGE_DESCRIPTION);
        // Hidden, taking no space, until onTitleBadgeChanged gets a bitmap for the top view.
        titleBadge.setVisibility(View.GONE);
        titleContainer.addView(titleBadge);

        title = new TextView(activity);
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Utilities.setTextStyle(title, configuration.getTextStyle("header.text-style"));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setContentDescription(TITLE_DESCRIPTION);
        titleContainer.addView(title);

        View divider = new View(activity);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, configuration.getDimension("divider.height")));
        divider.setBackgroundColor(configuration.getColor("divider.bg-color"));
        rootLayout.addView(divider);

        // content area
        content = new FrameLayout(activity);
        // Zero height with weight 1 gives the content frame all the height left under the header
        // and divider.
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        content.setPadding(configuration.getDimension("content.margin-left"), 0, configuration.getDimension("content.margin-right"), 0);
        rootLayout.addView(content);
    }

    /**
     * Puts the view on top: the one below is paused and hidden, the new one is shown and resumed.
     */
    void addContentView(ContentView contentView) {
        // The view below is paused and taken off the frame but stays in the stack, so back can
        // bring it again.
        ContentView below = getCurrentContentView();
        if (null != below) {
            below.pause();
            content.removeView(below);
        }
        show(contentView);
    }

    /**
     * Puts the view in the place of the top one, which goes for good.
     */
    void replaceContent(ContentView contentView) {
        // The top view is destroyed and removed from the stack; on an empty stack the new view is
        // simply shown.
        if (!contentViews.isEmpty()) {
            destroy(contentViews.remove(contentViews.size() - 1));
        }
        show(contentView);
    }

    /**
     * Back: the top view goes for good and the one below is shown and resumed; when the last one goes, the window
     * closes.
     */
    void removeContentView() {
        // With one view or none, back closes the window instead of popping. With two views, the
        // top is destroyed, the bottom is attached and resumed, and the back button is hidden.
        if (contentViews.size() <= 1) {
            close(false);
            return;
        }
        destroy(contentViews.remove(contentViews.size() - 1));

        ContentView top = getCurrentContentView();
        // The view below was taken off the frame when the top was added, so it must be attached
        // again.
        attach(top);
        updateHeader();
        top.resume();
    }

    /**
     * @return the stacked views, bottom first (the window keeps them; see {@link Controller#closeView(boolean)})
     */
    List<ContentView> extractContent() {
        // A copy: changing the returned list does not change the stack, which still holds the same
        // views.
        return new ArrayList<>(contentViews);
    }

    void close(boolean saveState) {
        ContentView top = getCurrentContentView();
        // Only the top can be running, so only it is paused; the views themselves are not
        // destroyed here.
        if (null != top) {
            top.pause();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, hence the check before hiding the soft keyboard.
        if (null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
        GetSocial.getController().removeWindow(saveState);
    }

    /**
     * The window goes for good: every view left on it is paused and destroyed.
     */
    void onDispose() {
        // Destroys from top to bottom; each view is paused and detached before its onDestroy.
        for (int i = contentViews.size() - 1; i >= 0; i--) {
            destroy(contentViews.get(i));
        }
        contentViews.clear();
        // With the stack empty the header gets an empty title, no badge and a hidden back button.
        updateHeader();
    }

    ContentView getCurrentContentView() {
        return contentViews.isEmpty() ? null : contentViews.get(contentViews.size() - 1);
    }

    void onTitleChanged(ContentView contentView, String title) {
        // Only the top view may change the header, so a view below cannot overwrite the shown
        // title.
        if (contentView == getCurrentContentView()) {
            this.title.setText(title);
        }
    }

    void onTitleBadgeChanged(ContentView contentView, Bitmap titleBadge) {
        if (contentView == getCurrentContentView()) {
            this.titleBadge.setImageBitmap(titleBadge);
            this.titleBadge.setVisibility(null != titleBadge ? View.VISIBLE : View.GONE);
        }
    }

    private void show(ContentView contentView) {
        // Pushed before updateHeader reads the top. It is resumed last, once it is attached,
        // linked to this window and titled.
        contentViews.add(contentView);
        attach(contentView);
        contentView.setWindow(this);
        updateHeader();
        contentView.resume();
    }

    private void attach(ContentView contentView) {
        // A view with a parent cannot be added again, so it is first taken off whatever holds it.
        if (null != contentView.getParent()) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(contentView);
    }

    private void destroy(ContentView contentView) {
        contentView.pause();
        content.removeView(contentView);
        // The link is cleared only when it points at this window, leaving one set by another
        // window untouched.
        if (contentView.getScreen() == this) {
            contentView.setWindow(null);
        }
        contentView.onDestroy();
    }

    private void updateHeader() {
        ContentView top = getCurrentContentView();
        title.setText(null != top ? top.getTitle() : "");
        onTitleBadgeChanged(top, null != top ? top.getTitleBadge() : null);
        // Back shows only when there is a view below the top to return to.
        backButton.setVisibility(contentViews.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
