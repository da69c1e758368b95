/*
 * A Layer that hosts window content in a full-screen, transparent, untitled Dialog over the
 * activity instead of in its view tree. Views go into the dialog's root RelativeLayout.
 * invalidate() shows the dialog only while root has children, and removeSelf() dismisses it. The
 * back button goes to the SDK handler first, and the dialog closes only if that handler returns
 * false.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;

class LayerDialogForUnity extends Layer {

    private Dialog dialog;
    private RelativeLayout root;

    private Activity activity;

    LayerDialogForUnity(Activity activity) {

        this.activity = activity;

        dialog = new Dialog(activity) {

            @Override
            public void onBackPressed() {
                // Dismisses the dialog only when the SDK did not consume the back press.
                if (!GetSocial.getInstance().handleBackButtonPressed()) {
                    dialog.dismiss();
                }
            }
        };
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(root = new RelativeLayout(activity));
        // The keyboard resizes the dialog content instead of covering it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setType(WindowManager.LayoutParams.LAST_SUB_WINDOW);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Clearing the dim and fullscreen flags leaves the activity behind visible and undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND
                // clear this dialog flag, this should not exist at the beginning
        );
        dialog.getWindow().setWindowAnimations(android.R.style.Animation);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Shows the dialog with FLAG_NOT_FOCUSABLE set, then clears it so the dialog can take focus.
     * The dialog's decor copies the activity's system UI visibility so the two match. That copy is
     * guarded because getWindowSystemUiVisibility needs Jelly Bean or later.
     */
    @Override
    void invalidate(View source) {
        if (root.getChildCount() > 0) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            }
            dialog.show();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            updateWindowManager();
        }
    }

    /**
     * Re-applies the activity window's own attributes to its decor view after the dialog has been
     * shown.
     */
    private void updateWindowManager() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.updateViewLayout(activity.getWindow().getDecorView(), activity.getWindow().getAttributes());
    }

    @Override
    void removeSelf() {
        dialog.dismiss();
    }

    @Override
    void addView(View view) {
        root.addView(view);
    }

    @Override
    void addView(View view, int index) {
        root.addView(view, index);
    }

    @Override
    void removeView(View view) {
        root.removeView(view);
    }

    @Override
    int getChildCount() {
        return root.getChildCount();
    }
}
