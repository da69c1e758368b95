/*
 * A Layer that hosts window content in a full-size, focusable PopupWindow. invalidate() shows it
 * anchored to a source view and fits it to that view's visible display frame. The back key is
 * routed to the SDK handler. removeSelf() dismisses the popup.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;

class LayerPopupWindow extends Layer {

    private PopupWindow popupWindow;
    private RelativeLayout root;

    LayerPopupWindow(Activity activity) {

        popupWindow = new PopupWindow(root = new RelativeLayout(activity) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed only if the SDK handles it. Other keys fall through to the
                    // default handling.
                    return GetSocial.getInstance().handleBackButtonPressed();
                }
                return super.onKeyDown(keyCode, event);
            }
        }, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        // 0 disables the show and hide animation. Turning clipping off lets the popup be placed
        // anywhere, not just inside the screen bounds.
        popupWindow.setAnimationStyle(0);
        popupWindow.setClippingEnabled(false);

    }

    /**
     * Runs only with content present. A visible frame of (0,48)-(1080,1920) gives update(0, 48,
     * 1080, 1872), which covers the area below the status bar.
     */
    @Override
    void invalidate(View source) {
        if (root.getChildCount() > 0) {
            Rect rect = new Rect();
            source.getWindowVisibleDisplayFrame(rect);
            popupWindow.showAsDropDown(source);
            popupWindow.update(rect.left, rect.top, rect.width(), rect.height());
        }
    }

    @Override
    void removeSelf() {
        popupWindow.dismiss();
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
