/*
 * Draws a 270-degree arc in a square centered in the padded area and rotates it according to the
 * uptime clock. Each draw schedules the next one, so the arc keeps turning for as long as the view
 * is drawn.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import im.getsocial.sdk.core.GetSocial;

/**
 * A spinner: an arc that turns while the view is drawn.
 */
public class LoadingIndicator extends View {

    /**
     * Integer division gives 33 ms between frames, about 30 frames per second.
     */
    private static final int FRAME_DELAY = 1000 / 30;
    private static final long TURN_DURATION = 1000;
    private static final float ARC_SWEEP = 270f;

    private final Paint paint;
    private final RectF arcBounds = new RectF();

    public LoadingIndicator(Context context) {
        super(context);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(GetSocial.getConfiguration().getColor("loading-indicator.color"));
        paint.setStrokeWidth(GetSocial.getConfiguration().scaleHardcodedValue(3));

        setContentDescription("Loading Indicator");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - paint.getStrokeWidth();
        // Returning here skips posting the next frame, so a view too small to draw stops
        // scheduling redraws.
        if (size <= 0) {
            return;
        }

        float left = getPaddingLeft() + (width - size) / 2f;
        float top = getPaddingTop() + (height - size) / 2f;
        arcBounds.set(left, top, left + size, top + size);

        // The angle comes from the clock, not a frame count, so missed frames do not slow the
        // turn. For example, at an uptime of 12,250 ms, 250 of 1000 gives 90 degrees.
        float angle = 360f * (SystemClock.uptimeMillis() % TURN_DURATION) / TURN_DURATION;
        canvas.drawArc(arcBounds, angle, ARC_SWEEP, false, paint);

        // keep turning while we are drawn
        postInvalidateDelayed(FRAME_DELAY);
    }
}
