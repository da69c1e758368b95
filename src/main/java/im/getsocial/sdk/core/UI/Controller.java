/*
 * Manages the SDK's UI layers for one Activity and routes ContentViews into a Window on the active
 * Layer. addToActivity must run first, because it sets activity, layerView and activeLayer, which
 * the other methods use. showContentView creates the Window when none exists. removeWindow tears
 * it down, and both then notify window-state listeners and fire open or close analytics.
 * closeView(true) stashes the window's content in restorableContent, and restoreView later
 * re-shows it.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.BuildConfig;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;

import java.util.ArrayList;
import java.util.List;

public class Controller {

    private Activity activity;
    private LayerView layerView;
    private LayerDialogForUnity layerDialog;
    private LayerPopupWindow layerPopupWindow;
    private Layer activeLayer;


    /**
     * Does nothing for the same activity. For a new one, old layers are disposed before new ones
     * are built. The inline LayerView is always created, because post(), postDelayed() and
     * isOurLayerView() use its root and its size changes drive invalidateLayers().
     */
    public void addToActivity(Activity activity) {

        if (activity != this.activity) {
            this.activity = activity;

            if (layerView != null) {
                layerView.dispose();
                layerView = null;
            }

            if (layerDialog != null) {
                layerDialog.dispose();
                layerDialog = null;
            }

            if (layerPopupWindow != null) {
                layerPopupWindow.dispose();
                layerPopupWindow = null;
            }

            activeLayer = layerView = new LayerView(activity);
            // For the UNITY target platform the dialog layer replaces the LayerView as the active
            // layer.
            switch (BuildConfig.TARGET_PLATFORM) {
                case UNITY:
                    activeLayer = layerDialog = new LayerDialogForUnity(activity);
                    break;
            }
        }
    }

    /**
     * Called from the LayerView root's size changes, so the dialog and popup layers re-show and
     * refit.
     */
    void invalidateLayers(View source) {
        if (null != layerDialog) {
            layerDialog.invalidate(source);
        }
        if (null != layerPopupWindow) {
            layerPopupWindow.invalidate(source);
        }
    }


    /**
     * Content is extracted before close() so it survives for restoreView(). A layer with no window
     * is left alone.
     */
    public void closeView(boolean saveState) {
        Window window = activeLayer.getWindow();
        if (null != window) {
            if (saveState) {
                restorableContent = window.extractContent();
            }
            window.close(saveState);
        }
    }

    /**
     * Without saveState the window is disposed first. The root is removed before notifying, so the
     * layer's child count drops to 0 and listeners get onClose.
     */
    void removeWindow(boolean saveState) {
        Window window = activeLayer.getWindow();
        if (null != window) {
            if (!saveState) {
                window.onDispose();
            }
            activeLayer.removeView(window.root);
            activeLayer.setWindow(null);
            activeLayer.removeSelf();
            notifyOnWindowStateChangeListeners();
            doAnalytics(null);
        }
    }

    /**
     * Null means there is nothing to restore.
     */
    private List<ContentView> restorableContent;

    public boolean canRestoreView() {
        return null != restorableContent ? true : false;
    }

    /**
     * Call only when canRestoreView() is true, since the loop reads the list directly. Each view
     * is detached from its old parent first, because adding a parented view throws. Views are
     * re-added in their saved order, and the stash is then cleared.
     */
    public void restoreView() {
        for (ContentView contentView : restorableContent) {
            if (null != contentView.getParent()) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            showContentView(contentView);
        }
        restorableContent = null;
    }

    /**
     * A window is created only on the first call. Its root goes in at index 0, below the layer's
     * other children. The layer is invalidated against the LayerView root. Listeners are notified
     * after the add, so the child count is above 0 and they get onOpen. Analytics fire only for a
     * new window.
     */
    public void showContentView(ContentView cv) {
        Window window = activeLayer.getWindow();
        if (null == window) {
            window = new Window(activity);
            activeLayer.setWindow(window);
            activeLayer.addView(window.root, 0);
            activeLayer.invalidate(layerView.root);
            notifyOnWindowStateChangeListeners();
            doAnalytics(cv);
        }
        window.addContentView(cv);
    }

    public void replaceContent(ContentView cv) {
        Window window = activeLayer.getWindow();
        if (null != window) {
            window.replaceContent(cv);
        }
    }

    /**
     * Returns whether a window was present to remove from.
     */
    public boolean removeContentView() {
        Window window = activeLayer.getWindow();
        if (null != window) {
            window.removeContentView();
        }
        return null != window ? true : false;
    }


    /**
     * A view gives SOCIAL_BAR_OPEN with its analytics name. Null gives SOCIAL_BAR_CLOSE.
     */
    private void doAnalytics(ContentView cv) {
        if (null != cv) {
            JsonObject properties = new JsonObject();
            properties.addProperty("source", cv.getNameForAnalytics());
            Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_OPEN, properties);
        } else {
            Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_CLOSE);
        }
    }


    /**
     * The state last reported to listeners, so onOpen and onClose fire only on a change.
     */
    private boolean open;
    private List<GetSocial.OnWindowStateChangeListener> onWindowStateChangeListeners = new ArrayList<>();

    public void addOnWindowStateChangeListener(GetSocial.OnWindowStateChangeListener listener) {
        onWindowStateChangeListeners.add(listener);
    }

    public void removeOnWindowStateChangeListener(GetSocial.OnWindowStateChangeListener listener) {
        onWindowStateChangeListeners.remove(listener);
    }

    private void notifyOnWindowStateChangeListeners() {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without breaking the loop.
        List<GetSocial.OnWindowStateChangeListener> listeners = new ArrayList<>(onWindowStateChangeListeners);
        if (!open && activeLayer.getChildCount() > 0) {
            open = true;
            for (GetSocial.OnWindowStateChangeListener listener : listeners) {
                listener.onOpen();
            }
        } else if (open && activeLayer.getChildCount() == 0) {
            open = false;
            for (GetSocial.OnWindowStateChangeListener listener : listeners) {
                listener.onClose();
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Silently dropped when there is no layer view.
     */
    public void post(Runnable runnable) {
        if ((null != layerView) && (null != layerView.root)) {
            layerView.root.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, int delay) {
        if ((null != layerView) && (null != layerView.root)) {
            layerView.root.postDelayed(runnable, delay);
        }
    }

    /**
     * Requires addToActivity first, because layerView is dereferenced.
     */
    public boolean isOurLayerView(View view) {
        if (view == layerView.root) {
            return true;
        }
        return false;
    }

    public ContentView getCurrentContentView() {
        return (null != activeLayer && null != activeLayer.getWindow()) ? activeLayer.getWindow().getCurrentContentView() : null;
    }


}
