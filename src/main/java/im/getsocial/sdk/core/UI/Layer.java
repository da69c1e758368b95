package im.getsocial.sdk.core.UI;

import android.view.View;

/**
 * A surface over the host activity that the {@link Controller} puts its {@link Window} on.
 */
abstract class Layer {

    private Window window;

    Window getWindow() {
        return window;
    }

    void setWindow(Window window) {
        this.window = window;
    }

    /**
     * Takes the window (if any) off this layer for good and hides the layer.
     */
    void dispose() {
        if (null != window) {
            window.onDispose();
            removeView(window.root);
            window = null;
        }
        removeSelf();
    }

    abstract void invalidate(View source);

    abstract void removeSelf();

    abstract void addView(View view);

    abstract void addView(View view, int index);

    abstract void removeView(View view);

    abstract int getChildCount();
}
