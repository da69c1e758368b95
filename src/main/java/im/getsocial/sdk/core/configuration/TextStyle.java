package im.getsocial.sdk.core.configuration;

import android.graphics.Typeface;

/**
 * A text look from the UI configuration: typeface, size and colour of the text and of its outline.
 * Sizes are in pixels, already scaled for the display.
 */
public class TextStyle {

    private final Typeface typeface;
    private final float textSizeInPixels;
    private final int textColor;
    private final float strokeSize;
    private final int strokeColor;

    TextStyle(Typeface typeface, float textSizeInPixels, int textColor, float strokeSize, int strokeColor) {
        this.typeface = typeface;
        this.textSizeInPixels = textSizeInPixels;
        this.textColor = textColor;
        this.strokeSize = strokeSize;
        this.strokeColor = strokeColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getTextSizeInPixels() {
        return textSizeInPixels;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getStrokeSize() {
        return strokeSize;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
