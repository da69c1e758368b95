/*
 * Shows a like count followed by a localised word. The singular string is used only when the count
 * is exactly one. The count is also kept in a field so callers can read it back.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.strings.Localisation;

/**
 * The likes counter: "N likes".
 */
public class Likes extends TextView {

    private int numberOfLikes;

    public Likes(Context context) {
        super(context);

        setPadding(0, GetSocial.getConfiguration().scaleHardcodedValue(8), 0, GetSocial.getConfiguration().scaleHardcodedValue(8));
        Utilities.setTextStyle(this, GetSocial.getConfiguration().getTextStyle("link.text-style"));
        // Sets text straight away, so a new view shows 0 followed by the plural string.
        setNumberOfLikes(0);
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
        setText(numberOfLikes + " " + (numberOfLikes == 1 ? Localisation.getLanguageStrings().ViewLikeLink : Localisation.getLanguageStrings().ViewLikesLink));
    }
}
