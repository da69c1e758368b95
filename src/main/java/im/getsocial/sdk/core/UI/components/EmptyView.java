/*
 * Lays out a centred vertical column of an image, a title and a text. Each is styled from the
 * configuration and tagged with a content description, and the setters fill them in.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;

/**
 * The placeholder shown where a list has nothing to show: an image, a title and a text.
 */
public class EmptyView extends LinearLayout {

    private final ImageView image;
    private final TextView title;
    private final TextView text;

    public EmptyView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // A fixed 10 scaled by the configuration. It is used below the image, below the title and
        // text, and doubled at their sides.
        int margin = GetSocial.getConfiguration().scaleHardcodedValue(10);

        LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams.bottomMargin = margin;
        image = new ImageView(context);
        image.setLayoutParams(imageLayoutParams);
        // The three parts can be found by the descriptions "Empty Image", "Empty Title" and "Empty
        // Text".
        image.setContentDescription("Empty Image");
        addView(image);

        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(margin * 2, 0, margin * 2, margin);

        title = new TextView(context);
        title.setLayoutParams(textLayoutParams);
        title.setGravity(Gravity.CENTER);
        Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("placeholder-title.text-style"));
        title.setContentDescription("Empty Title");
        addView(title);

        text = new TextView(context);
        // A copy of the title's params, so the two text views do not share one LayoutParams
        // object.
        text.setLayoutParams(new LayoutParams(textLayoutParams));
        text.setGravity(Gravity.CENTER);
        Utilities.setTextStyle(text, GetSocial.getConfiguration().getTextStyle("placeholder-text.text-style"));
        text.setContentDescription("Empty Text");
        addView(text);
    }

    public void setEmptyImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
        // A null bitmap hides the image and frees its space; until this is called the image is
        // visible with nothing in it.
        image.setVisibility(null != bitmap ? VISIBLE : GONE);
    }

    public void setEmptyTitle(String title) {
        this.title.setText(title);
    }

    public void setEmptyText(String text) {
        this.text.setText(text);
    }
}
