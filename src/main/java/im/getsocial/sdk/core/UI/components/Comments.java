/*
 * Horizontal row that shows a comment count in the link style, a 4-unit spacer, and a localised
 * "view comment(s)" label in the content style. setCommentsCount uses the singular label only when
 * the count is exactly 1; 0 and every other value use the plural label.
 */
package im.getsocial.sdk.core.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.strings.Localisation;

@SuppressLint("ViewConstructor")
public class Comments extends LinearLayout {

    private TextView commentCount;
    private TextView commentText;

    public Comments(Context context) {
        super(context);

        // Vertical padding of a scaled 8 only; the row has no horizontal padding.
        setPadding(0, GetSocial.getConfiguration().scaleHardcodedValue(8), 0, GetSocial.getConfiguration().scaleHardcodedValue(8));

        commentCount = new TextView(context);
        Utilities.setTextStyle(commentCount, GetSocial.getConfiguration().getTextStyle("link.text-style"));
        // Content descriptions label these views for accessibility services.
        commentCount.setContentDescription("Comment Count");

        addView(commentCount);

        View spacer = new View(context);
        // Fixed-width gap of a scaled 4 between the number and the label.
        spacer.setLayoutParams(new ViewGroup.LayoutParams(GetSocial.getConfiguration().scaleHardcodedValue(4), ViewGroup.LayoutParams.MATCH_PARENT));
        addView(spacer);

        commentText = new TextView(context);
        Utilities.setTextStyle(commentText, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        commentText.setContentDescription("Comment Output");

        addView(commentText);
    }

    public void setCommentsCount(int count) {
        commentCount.setText(Integer.toString(count));
        // For example, 1 shows the singular link text, while 0 or 5 show the plural.
        commentText.setText(count == 1 ? Localisation.getLanguageStrings().ViewCommentLink : Localisation.getLanguageStrings().ViewCommentsLink);
    }
}
