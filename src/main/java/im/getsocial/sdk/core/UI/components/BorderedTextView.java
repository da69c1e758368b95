/*
 * TextView preset with 12sp text, fixed text and background colours, and left-aligned, vertically
 * centred text, plus a density-based pixel conversion.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class BorderedTextView extends TextView {

    private float scale = getContext().getResources().getDisplayMetrics().density;

    public BorderedTextView(Context context) {
        super(context);

        setTextSize(12f);
        setTextColor(0xFFFA5A59);
        setBackgroundColor(0xFFF6F6F6);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    /**
     * Example: at density 1.5, scale(5) computes 7.5 + 0.5 = 8.0 and returns 8.
     */
    protected int scale(int v) {
        return (int) (v * scale + 0.5); // add 0.5 for rounding
    }

}
