/*
 * Draws a heart-shaped like toggle. setLiked stores the flag, copies it into the view's selected
 * state and asks for a redraw. onDraw rebuilds the heart path on every pass to fit the padded
 * area, then fills it in the liked color or outlines it in the normal color.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import im.getsocial.sdk.core.GetSocial;

/**
 * The like button: a heart, outlined when not liked and filled when liked.
 */
public class Like extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private final int normalColor;
    private final int likedColor;
    private boolean liked;

    public Like(Context context) {
        super(context);

        normalColor = GetSocial.getConfiguration().getColor("like.color-normal");
        likedColor = GetSocial.getConfiguration().getColor("like.color-liked");
        paint.setStrokeWidth(GetSocial.getConfiguration().scaleHardcodedValue(1.5f));
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        // Also sets the view's selected state, so anything keyed to that state follows the flag.
        setSelected(liked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke width is subtracted so the stroke, which is centered on the path, stays
        // inside the box. For example, a 40x30 content area with a 1.5 stroke gives a size of
        // 28.5.
        float size = Math.min(width, height) - paint.getStrokeWidth();
        // If the view is too small, nothing is drawn.
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - size) / 2f;
        float top = getPaddingTop() + (height - size) / 2f;

        heart.reset();
        heart.moveTo(left + size / 2f, top + size);
        // The two curves run from the bottom point up to the dip at a quarter of the height and
        // back down, one curve per lobe. The control points at -0.1 and 1.1 let the lobes bulge
        // slightly past the square.
        heart.cubicTo(left - size * 0.1f, top + size * 0.55f, left + size * 0.05f, top - size * 0.1f, left + size / 2f, top + size * 0.25f);
        heart.cubicTo(left + size * 0.95f, top - size * 0.1f, left + size * 1.1f, top + size * 0.55f, left + size / 2f, top + size);
        heart.close();

        paint.setColor(liked ? likedColor : normalColor);
        paint.setStyle(liked ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(heart, paint);
    }
}
