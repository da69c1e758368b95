// Stands in for the chat module's im.getsocial.sdk.chat.UI.components.PresenceView, which is not in this repository
// (core's UserRow imports it): a small dot coloured by the user's presence.
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import im.getsocial.sdk.core.resources.PresenceType;

public class PresenceView extends View {

    private static final int DOT_SIZE_DP = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PresenceType presence = PresenceType.UNKNOWN;

    public PresenceView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPresence(PresenceType presence) {
        this.presence = presence == null ? PresenceType.UNKNOWN : presence;
        setContentDescription("Presence " + this.presence.name());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DOT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (presence == PresenceType.UNKNOWN) {
            return;
        }
        paint.setColor(presence == PresenceType.ONLINE ? Color.rgb(0x4C, 0xD9, 0x64) : Color.rgb(0xBB, 0xBB, 0xBB));
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, paint);
    }
}
