/*
 * Builds one styled text out of pieces. Each addText appends a piece to a kept builder and marks
 * only that piece's range with size and color spans, plus a style span when the style has a
 * typeface. It then shows a copy of the whole text. clear empties both the builder and the shown
 * text.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

/**
 * A text view whose text is made of pieces, each with its own text style.
 */
public class MultiTextView extends TextView {

    private final SpannableStringBuilder text = new SpannableStringBuilder();

    public MultiTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void clear() {
        text.clear();
        text.clearSpans();
        setText("");
    }

    public void addText(String piece, TextStyle textStyle) {
        // Null or empty pieces add nothing and do not reset the text.
        if (piece == null || piece.length() == 0) {
            return;
        }
        int start = text.length();
        text.append(piece);
        int end = text.length();

        if (textStyle != null) {
            // Exclusive span ends keep text appended later from taking on this piece's style. The
            // size is rounded to whole pixels.
            text.setSpan(new AbsoluteSizeSpan(Math.round(textStyle.getTextSizeInPixels())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(textStyle.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (textStyle.getTypeface() != null) {
                text.setSpan(new StyleSpan(textStyle.getTypeface().getStyle()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // A new builder holding all pieces so far is passed to the view on every call.
        setText(new SpannableStringBuilder(text));
    }
}
