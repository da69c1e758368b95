/*
 * A Layer that puts window content straight into the activity's view tree, above existing content,
 * through addContentView. Its root is a nested RelativeLayout subclass that reports size changes
 * to the controller, so the other layers can refit. invalidate() and removeSelf() do nothing here,
 * because the root stays attached.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import im.getsocial.sdk.core.GetSocial;

class LayerView extends Layer {

    RelativeLayout root;

    LayerView(final Activity activity) {

        root = new RelativeLayout(activity);
        // Lets the view group run its own drawing, which ViewGroups skip by default.
        root.setWillNotDraw(false);
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The keyboard pans the activity instead of resizing it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    void removeView(View view) {
        root.removeView(view);
    }

    @Override
    int getChildCount() {
        return root.getChildCount();
    }

    /**
     * Shadows android.widget.RelativeLayout, so the root field and constructor use this subclass.
     */
    class RelativeLayout extends android.widget.RelativeLayout {

        public RelativeLayout(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Rotation or keyboard size changes make the controller re-show and refit the dialog
            // and popup layers.
            GetSocial.getController().invalidateLayers(this);
        }
    }

    @Override
    void invalidate(View source) {}

    @Override
    void removeSelf() {}

    @Override
    void addView(View view) {
        root.addView(view);
    }

    @Override
    void addView(View view, int index) {
        root.addView(view, index);
    }
}
