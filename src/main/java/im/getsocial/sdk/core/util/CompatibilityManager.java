/*
 * Sets a view's background through the call each Android version offers: setBackground from Jelly
 * Bean on, and setBackgroundDrawable on older versions.
 */
package im.getsocial.sdk.core.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Calls that differ between Android versions.
 */
public class CompatibilityManager {

    @SuppressWarnings("deprecation")
    public static void viewSetBackground(View view, Drawable drawable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
