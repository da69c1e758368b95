/*
 * Builds a stretchable nine-patch drawable from a configured bitmap and cap insets, and draws it
 * through an offscreen bitmap. createNinePatchWithCapInsets resizes the source bitmap and asks
 * getByteBuffer for a binary chunk built from the insets. It then passes both to the private
 * constructor. draw renders the platform nine-patch into a cached bitmap the size of the current
 * bounds, then copies that bitmap onto the target canvas.
 */
package im.getsocial.sdk.core.UI.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchDrawable extends android.graphics.drawable.NinePatchDrawable {

    /**
     * Size of the cached offscreen bitmap. Both start at 0, so the first draw with a non-empty
     * size allocates it.
     */
    private int currentWidth;
    private int currentHeight;
    /**
     * The offscreen bitmap, its canvas and an origin rect of the same size are replaced together
     * in draw whenever the size changes.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private Rect bounds;
    private final static int NO_COLOR = 0x00000001;

    /**
     * Returns null when the configuration has no bitmap for bitmapPropertyPath. Otherwise the
     * drawable uses a resized copy of that bitmap, with the insets marking one stretchable column
     * band and one row band.
     */
    public static NinePatchDrawable createNinePatchWithCapInsets(final Resources resources, final Configuration configuration, final String bitmapPropertyPath, final String insetPropertyPath) {
        NinePatchDrawable ninePatchDrawable = null;

        final Rect insets = configuration.getInsets(insetPropertyPath);
        final Bitmap sourceBitmap = configuration.getBitmap(bitmapPropertyPath);
        if (sourceBitmap != null) {
            // The final true enables filtering for this resize, and setFilterBitmap below does the
            // same when the drawable is drawn.
            final Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, configuration.scaleResizableImageHardcodedValue(sourceBitmap.getWidth()), configuration.scaleResizableImageHardcodedValue(sourceBitmap.getHeight()), true);
            final ByteBuffer chunk = getByteBuffer(bitmap, new Rect(insets.left, insets.top, insets.right, insets.bottom));
            ninePatchDrawable = new NinePatchDrawable(resources, bitmap, chunk.array());
            ninePatchDrawable.setFilterBitmap(true);
        }
        return ninePatchDrawable;
    }

    private static ByteBuffer getByteBuffer(final Bitmap bitmap, final Rect inset) {
        // 84 bytes are needed: 4 single-byte counts (4), 7 zero ints (28), 4 divider ints (16) and
        // 9 color ints (36).
        final ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buffer.put((byte) 0x01); // wasDeserialized
        buffer.put((byte) 0x02); // numXDivs
        buffer.put((byte) 0x02); // numYDivs
        // Two x dividers and two y dividers cut the image into 3x3 = 9 regions, and one color
        // entry is written for each.
        buffer.put((byte) 0x09); // numColors

        buffer.putInt(0);
        buffer.putInt(0); // pad

        buffer.putInt(0);
        buffer.putInt(0); // pad

        buffer.putInt(0);
        buffer.putInt(0); // pad

        buffer.putInt(0);
        // xDivs
        buffer.putInt(inset.left); // shift end point right

        // The stretch band runs from inset.left to the width minus inset.right; e.g. width 100,
        // left 10 and right 20 give dividers 10 and 80. When the insets meet or exceed the width,
        // the second divider becomes inset.left - 1 instead, e.g. 9 for left 10.
        if (bitmap.getWidth() > inset.left + inset.right) {
            buffer.putInt(bitmap.getWidth() - inset.right); // shift start point left
        } else {
            buffer.putInt(inset.left - 1);
        }
        // yDivs
        buffer.putInt(inset.top); // shift end point down

        // Rows follow the same rule using top and bottom; e.g. height 60 with top 8 and bottom 8
        // gives dividers 8 and 52.
        if (bitmap.getHeight() > inset.top + inset.bottom) {
            buffer.putInt(bitmap.getHeight() - inset.bottom); // shift start point up
        } else {
            buffer.putInt(inset.top - 1);
        }

        // One entry is written for each of the nine regions.
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color
        buffer.putInt(NO_COLOR); // no color

        return buffer;
    }

    /**
     * Passes an empty padding rect and no source name to the platform constructor.
     */
    private NinePatchDrawable(final Resources resources, final Bitmap bitmap, final byte[] chunk) {
        super(resources, bitmap, chunk, new Rect(), null);
    }

    /**
     * Draws onto a temporary bitmap sized to the current bounds and then draws this bitmap on the canvas.
     */
    @Override
    public void draw(final Canvas canvas) {
        try {
            final Rect bound = new Rect(getBounds());
            final int currentWidth = bound.right - bound.left;
            final int currentHeight = bound.bottom - bound.top;
            // Reallocates only when the size changes, so repeated draws at the same size reuse the
            // bitmap; e.g. bounds (10,20)-(110,70) give a 100x50 bitmap.
            if (currentWidth != this.currentWidth || currentHeight != this.currentHeight) {
                this.currentWidth = currentWidth;
                this.currentHeight = currentHeight;
                bitmap = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(bitmap);
                bounds = new Rect(0, 0, currentWidth, currentHeight);
            }

            // Bounds are moved to the origin rect so the parent paints the whole offscreen bitmap.
            // They are then restored from the copy taken above, so getBounds still returns what
            // callers set, and the result is copied with this drawable's paint.
            this.setBounds(bounds);
            super.draw(this.canvas);
            this.setBounds(bound);
            canvas.drawBitmap(bitmap, bounds, bound, this.getPaint());
        } catch (Exception e) {
            // Any failure, such as bitmap creation rejecting a zero width or height, is logged and
            // this draw is skipped.
            Log.e("NinePatchDrawable", e, e.getMessage());
        }
    }
}
