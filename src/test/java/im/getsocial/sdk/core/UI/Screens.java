package im.getsocial.sdk.core.UI;

import static im.getsocial.sdk.core.SdkTestSupport.startedHost;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.Activity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Looks at the SDK window on the Unity layer as a person does: by what is shown and by content descriptions. */
public final class Screens {

    private Screens() {
    }

    /** The SDK started in a host activity that is on screen (its views attached, so the window can open). */
    public static void shownHost() {
        startedHost().visible();
    }

    /**
     * Closes the window while this test's looper still runs: the Controller outlives the test, and the next start
     * takes its layers off the old activity.
     */
    public static void closeWindow() {
        // false closes without keeping the stack for restoreView, unlike closeView(true).
        GetSocial.getController().closeView(false);
    }

    /** Shows the builder's view and returns it once it is on top of the window, laid out. */
    public static ContentView open(ViewBuilder builder) {
        builder.show();
        // The window can appear after show returns, so this waits for a top view.
        waitFor("the window", () -> top() != null);
        // This settles once more so the returned view has been laid out.
        settle();
        return top();
    }

    /** Opens a feed and waits for its first rows. */
    public static ContentView loadedFeed(ViewBuilder builder) {
        ContentView feed = open(builder);
        await("the feed", () -> !rows(feed).isEmpty());
        return feed;
    }

    /** The shown activity (or comment) rows. */
    public static List<Activity> rows(View view) {
        return shown(view, Activity.class);
    }

    /** Scrolls the first list under the view to the position (counting its header views). */
    public static void scroll(View view, int position) {
        // Only the first shown list in layout order is scrolled. With no shown list, get(0) throws
        // IndexOutOfBoundsException.
        shown(view, ListView.class).get(0).setSelection(position);
        settle();
    }

    /** The shown row whose texts contain the text. */
    public static Activity row(View view, String text) {
        for (Activity row : rows(view)) {
            // This matches against the joined "|" text, so a substring of any text in the row
            // counts and the first such row wins.
            if (text(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    public static ContentView top() {
        return GetSocial.getController().getCurrentContentView();
    }

    /** Waits until what is shown meets the condition, laying the views out in between. */
    public static void await(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            // The views are laid out before each check, because rows only count as shown after
            // layout.
            settle();
            return condition.call();
        });
    }

    /** Runs the main looper with some time passing, so that layout happens. */
    public static void settle() {
        // Three rounds of 20 ms each, 60 ms in all. Work posted during one round can run in the
        // next.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The root of the window's layer: the dialog the Unity build draws in. */
    public static View layer() {
        // Only the most recent dialog is examined. The assertion fails once it is dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the Unity layer is showing", dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    public static String title() {
        return ((TextView) described(layer(), Window.TITLE_DESCRIPTION)).getText().toString();
    }

    /** The shown views of a type under the root, in layout order. */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view that is not shown ends the walk there, so none of its children are collected.
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The first shown view with the content description. */
    public static View described(View root, String description) {
        for (View view : shown(root, View.class)) {
            // String.valueOf turns a missing description into the text "null" instead of throwing.
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
        }
        throw new AssertionError("nothing shown is described as " + description);
    }

    /** The texts of the shown text views under the view, joined by "|". */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView textView : shown(view, TextView.class)) {
            // Every text gets a trailing "|", including the last. For example, "Bob" and "Carol"
            // give "Bob|Carol|", so tests can match "|x|" to pin one whole text.
            text.append(textView.getText()).append('|');
        }
        return text.toString();
    }

    /** Types the text into the view's input and taps its post button. */
    public static void post(View view, String text) {
        ((EditText) described(view, "Input Text")).setText(text);
        described(view, "Post Button").performClick();
        settle();
    }
}
