/*
 * Draws a two-state button with a centred, outlined text label. The background art is either a
 * pair of configured bitmaps (first constructor) or a pair of nine-patch drawables (second
 * constructor). Touch events flip the pressed flag, and onDraw then picks the pressed or normal
 * art and the matching text Y offset. The drawing area is recomputed from the view size and
 * padding whenever either changes. The text bounds measured in setText and setTextStyle are what
 * onDraw uses to centre the label vertically.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.configuration.TextStyle;

public class AssetButton extends View {

    private Paint paint;
    private Paint stroke;
    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;
    private Rect normalSource;
    private Rect pressedSource;
    /**
     * Area inside the padding where both the art and the text are drawn; only updateDestination
     * writes it.
     */
    private Rect destination = new Rect();
    /**
     * Bounds of the current text as measured with paint; only setText and setTextStyle refresh it,
     * so changing one without the other still re-measures with the latest state.
     */
    private Rect rect = new Rect();
    private boolean pressed;
    /**
     * Mirrors setEnabled for drawing: when false, pressed is ignored and the fill paint is drawn
     * at half alpha.
     */
    private boolean enabled;
    private NinePatchDrawable pressedNPD;
    private NinePatchDrawable normalNPD;
    private int backgroundColor;
    private String text = "";

    private int normalTextYOffset;
    private int pressedTextYOffset;


    /**
     * Shared by both constructors. Centre alignment makes the x passed to drawText the horizontal
     * midpoint of the label, and bitmap filtering smooths the stretched bitmaps.
     */
    private void setUp() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFilterBitmap(true);

        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setTextAlign(Paint.Align.CENTER);
        stroke.setStyle(Paint.Style.STROKE);

        enabled = true;
    }

    /**
     * Bitmap mode: the nine-patch fields stay null, so onDraw falls through to drawBitmap, and
     * each source rect spans the whole bitmap so the full image is stretched into destination.
     */
    public AssetButton(Context context, Configuration configuration, String normal, String pressed) {
        super(context);
        setUp();

        normalBitmap = configuration.getBitmap(normal);
        pressedBitmap = configuration.getBitmap(pressed);

        normalSource = new Rect(0, 0, normalBitmap.getWidth(), normalBitmap.getHeight());
        pressedSource = new Rect(0, 0, pressedBitmap.getWidth(), pressedBitmap.getHeight());
    }


    /**
     * Nine-patch mode: the bitmaps stay null, and onDraw draws through the drawables whenever they
     * are non-null.
     */
    public AssetButton(Context context, String normalBG, String normalInsets, String pressedBG, String pressedInsets) {
        super(context);
        setUp();


        normalNPD = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), normalBG, normalInsets);
        pressedNPD = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), pressedBG, pressedInsets);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        updateDestination();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding feeds destination, so it must be recomputed here as well as on resize. Before
        // layout getWidth() is 0, which makes right and bottom negative until onSizeChanged
        // corrects them.
        updateDestination();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Overridden to store the colour rather than set a background drawable; onDraw paints it
        // over the whole canvas, padding included.
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    public void setTextStyle(TextStyle ts) {
        paint.setTypeface(ts.getTypeface());
        paint.setTextSize(ts.getTextSizeInPixels());
        // Measured after the new typeface and size are set, so the centring uses the new metrics.
        paint.getTextBounds(text, 0, text.length(), rect);
        paint.setColor(ts.getTextColor());

        // The stroke paint gets the same typeface and size so that its outline lines up exactly
        // with the filled glyphs.
        stroke.setTypeface(ts.getTypeface());
        stroke.setTextSize(ts.getTextSizeInPixels());
        stroke.setStrokeWidth(ts.getStrokeSize());
        stroke.setColor(ts.getStrokeColor());

        invalidate();
    }

    public void setText(String text) {
        // Null becomes an empty string, so getTextBounds and drawText never receive null.
        if (text == null) {
            text = "";
        }
        this.text = text;

        paint.getTextBounds(text, 0, text.length(), rect);
        invalidate();
    }

    /**
     * No invalidate here; the offsets take effect on the next draw.
     */
    public void setTextYOffsets(int normal, int pressed) {
        normalTextYOffset = normal;
        pressedTextYOffset = pressed;
    }

    /**
     * Example: a 200x60 view with padding 10 on every side gives destination (10, 10, 190, 50).
     */
    private void updateDestination() {
        destination.left = getPaddingLeft();
        destination.top = getPaddingTop();
        destination.right = getWidth() - getPaddingRight();
        destination.bottom = getHeight() - getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painted first so the art and text sit on top of it.
        canvas.drawColor(backgroundColor);

        paint.setAlpha(enabled ? 255 : 128);

        // Pressed art is shown only while the button is enabled.
        if (enabled && pressed) {
            if (pressedNPD != null) {
                pressedNPD.setBounds(destination);
                pressedNPD.draw(canvas);
            } else {
                canvas.drawBitmap(pressedBitmap, pressedSource, destination, paint);
            }

            // The baseline is centreY - rect.top - rect.height()/2, which puts the middle of the
            // measured glyph box on centreY. For example, top 10 and height 40 give centreY 30;
            // with rect.top -20 and rect.height() 24 the baseline is 38 and the glyphs span
            // 18..42. The stroke is drawn before the fill so the fill covers the inner half of the
            // outline.
            canvas.drawText(text,
                    destination.left + destination.width() / 2,
                    destination.top + destination.height() / 2 - rect.top - rect.height() / 2 + pressedTextYOffset,
                    stroke);

            canvas.drawText(text,
                    destination.left + destination.width() / 2,
                    destination.top + destination.height() / 2 - rect.top - rect.height() / 2 + pressedTextYOffset,
                    paint);
        } else {
            if (normalNPD != null) {
                normalNPD.setBounds(destination);
                normalNPD.draw(canvas);
            } else {
                canvas.drawBitmap(normalBitmap, normalSource, destination, paint);
            }

            canvas.drawText(text,
                    destination.left + destination.width() / 2,
                    destination.top + destination.height() / 2 - rect.top - rect.height() / 2 + normalTextYOffset,
                    stroke);

            canvas.drawText(text,
                    destination.left + destination.width() / 2,
                    destination.top + destination.height() / 2 - rect.top - rect.height() / 2 + normalTextYOffset,
                    paint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls super so View's own enabled state, which its click handling reads, stays in step
        // with the local flag.
        super.setEnabled(enabled);
        this.enabled = enabled;

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked drops the pointer index, so multi-touch DOWN/UP codes do not leak into
        // the switch. Pressed is set even while disabled, but onDraw ignores it then.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
            default:
                break;
        }

        // Later events of a gesture, such as UP, reach this method only if super consumes the
        // DOWN, which View does when the view is clickable.
        return super.onTouchEvent(event);
    }

}
