/*
 * Picasso transformation that redraws an avatar bitmap into a copy clipped to a rectangle whose
 * corners are rounded by the configured radius, then strokes an optional border. Paints and
 * dimensions are built once in the constructor, while rect and rectF are reused and reset on every
 * transform call. key() encodes both settings, so Picasso caches results separately for each
 * configuration.
 */
package im.getsocial.sdk.core.util;

import com.squareup.picasso.Transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.Configuration;

public class AvatarTransformation implements Transformation {
    private final Paint transferPaint;
    private final Paint fillPaint;
    private Paint borderPaint;
    private final int borderSize;

    private int cornerRadius;
    private Rect rect = new Rect();
    private RectF rectF = new RectF();

    public AvatarTransformation() {
        // get config
        Configuration configuration = GetSocial.getConfiguration();

        this.cornerRadius = configuration.getDimension("avatar.radius");
        this.borderSize = configuration.getDimension("avatar.border-size");

        // prepare border paint
        if (borderSize > 0) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(configuration.getColor("avatar.border-color"));
            borderPaint.setStrokeWidth(borderSize);
        }

        // prepare fill and transfer paints
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps source pixels only where the canvas already has alpha, so the image shows
        // only inside the shape painted with fillPaint.
        transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();

        rect.set(0, 0, width, height);
        rectF.set(0, 0, width, height);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);

        // crop border
        if (cornerRadius == 0) {
            canvas.drawRect(rect, fillPaint);
        } else {
            canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, fillPaint);
        }

        // place source over the canvas
        canvas.drawBitmap(source, rect, rect, transferPaint);

        // draw border
        if (borderSize > 0) {
            // Insets the rectangle by half the stroke width so the stroke stays inside the bitmap.
            // With a 4-pixel border on a 100x100 image, the rectangle runs from 2 to 98 and the
            // stroke covers 0 to 100.
            rectF.left += borderPaint.getStrokeWidth() / 2;
            rectF.top += borderPaint.getStrokeWidth() / 2;
            rectF.right -= borderPaint.getStrokeWidth() / 2;
            rectF.bottom -= borderPaint.getStrokeWidth() / 2;

            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, borderPaint);
        }

        // Picasso expects the source to be recycled whenever a different bitmap is returned.
        if (source != null && source != bitmap) {
            source.recycle();
        }

        return bitmap;
    }

    @Override
    public String key() {
        return "AvatarTransformation:" +
                "borderSize=" + borderSize +
                ":cornerRadius=" + cornerRadius;
    }
}
