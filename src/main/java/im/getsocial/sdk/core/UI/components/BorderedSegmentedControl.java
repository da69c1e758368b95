/*
 * Two-tab horizontal selector: a left and a right tab, each with a rounded outer border, a centred
 * header and a top-right count badge, joined by a thin separator. Both tabs use this class as
 * their click listener. A click recolours both tabs and shows only the content view registered for
 * the clicked tab, recording it as current. The constructor ends by selecting tab 1. Badge counts
 * are applied through a runnable posted to the badge view.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.util.CompatibilityManager;

public class BorderedSegmentedControl extends LinearLayout implements View.OnClickListener {

    /**
     * onClick compares view ids against the tab ids to decide which tab is selected; the count ids
     * go to the badge text views.
     */
    public static final int TAB1_ID = 100;
    public static final int TAB2_ID = 200;
    public static final int COUNT1_ID = 300;
    public static final int COUNT2_ID = 400;

    private FrameLayout count1container;
    private FrameLayout count2container;

    private MultiTextView count1;
    private MultiTextView count2;

    private TextView header1;
    private TextView header2;
    private RelativeLayout tab1;
    private RelativeLayout tab2;
    private ContentView contentView1;
    private ContentView contentView2;

    /**
     * Content view of the selected tab, or null when that tab has no content view registered.
     */
    private ContentView current;

    private Configuration configuration = GetSocial.getConfiguration();

    /**
     * These drawables stay attached to the tabs; the setTab*Enabled methods only change their fill
     * colour.
     */
    private GradientDrawable leftDrawable = new GradientDrawable();
    private GradientDrawable rightDrawable = new GradientDrawable();

    public BorderedSegmentedControl(Context context) {
        super(context);

        setPadding(GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10),
                                   GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10));

        setOrientation(HORIZONTAL);


        // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the left tab's outer (left) corners are rounded.
        leftDrawable.setCornerRadii(new float[] {   configuration.getDimension("segment-bar.border-radius"),
                                                     configuration.getDimension("segment-bar.border-radius"),
                                                     0,0,0,0,
                                                     configuration.getDimension("segment-bar.border-radius"),
                                                     configuration.getDimension("segment-bar.border-radius")
                                                 });

        // Mirror of the left tab: only the top-right and bottom-right corners are rounded.
        rightDrawable.setCornerRadii(new float[] {  0,0,
                                                     configuration.getDimension("segment-bar.border-radius"),  configuration.getDimension("segment-bar.border-radius"),
                                                     configuration.getDimension("segment-bar.border-radius"),  configuration.getDimension("segment-bar.border-radius"),
                                                     0,0
                                                });


        leftDrawable.setStroke(configuration.getDimension("segment-bar.border-size"), configuration.getColor("segment-bar.border-color"));
        rightDrawable.setStroke(configuration.getDimension("segment-bar.border-size"), configuration.getColor("segment-bar.border-color"));

        // Width 0 with weight 1 makes the two tabs split the remaining row width equally; the
        // height is a scaled 34.
        LayoutParams tab1LayoutParams = new LinearLayout.LayoutParams(0, GetSocial.getConfiguration().scaleHardcodedValue(34), 1);

        tab1 = new RelativeLayout(getContext());
        tab1.setId(TAB1_ID);
        CompatibilityManager.viewSetBackground(tab1,leftDrawable);
        tab1.setLayoutParams(tab1LayoutParams);
        // The tab is its own click source, so onClick receives a view whose id is TAB1_ID.
        tab1.setOnClickListener(this);

        addView(tab1);

        RelativeLayout.LayoutParams header1LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header1LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        header1 = new TextView(getContext());
        Utilities.setTextStyle(header1, GetSocial.getConfiguration().getTextStyle("segment-bar.text-style-normal"));
        header1.setGravity(Gravity.CENTER);

        tab1.addView(header1, header1LayoutParams);

        RelativeLayout.LayoutParams count1ContainerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the badge to the tab's top-right corner, inset by a scaled 3 on the top and right.
        count1ContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        count1ContainerLayoutParams.setMargins(0, GetSocial.getConfiguration().scaleHardcodedValue(3), GetSocial.getConfiguration().scaleHardcodedValue(3), 0);

        // Each badge gets its own drawable instance, because a drawable holds a single set of
        // bounds and cannot size two views at once.
        final NinePatchDrawable bg1 = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), "badge.bg-image", "badge.bg-image-insets");


        count1container = new FrameLayout(context);
        count1container.setLayoutParams(count1ContainerLayoutParams);
        CompatibilityManager.viewSetBackground(count1container, bg1);

        // Text insets are applied only when the badge image exists, keeping the count inside the
        // art's border; without an image there is no padding.
        if (bg1 != null) {
            Rect rect = GetSocial.getConfiguration().getInsets("badge.text-insets");
            count1container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
        // Hidden until setCount receives a positive count.
        count1container.setVisibility(View.GONE);

        tab1.addView(count1container);


        // Centres the count text within the badge.
        FrameLayout.LayoutParams count1LayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        count1 = new MultiTextView(getContext());
        count1.setId(COUNT1_ID);
        count1.setLayoutParams(count1LayoutParams);

        count1container.addView(count1);


        // The separator is 2 wide, and the margins of -1 on each side cancel its width. The tabs
        // therefore fill the full row and the separator overlaps their shared border edge, drawn
        // in the selected colour.
        LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(GetSocial.getConfiguration().scaleHardcodedValue(2), GetSocial.getConfiguration().scaleHardcodedValue(34));

        separatorLayoutParams.leftMargin = -GetSocial.getConfiguration().scaleHardcodedValue(1);
        separatorLayoutParams.rightMargin = -GetSocial.getConfiguration().scaleHardcodedValue(1);

        View separator = new View(context);
        separator.setLayoutParams(separatorLayoutParams);
        separator.setBackgroundColor(configuration.getColor("segment-bar.bg-color-selected"));

        addView(separator);

        LinearLayout.LayoutParams tab2LayoutParams = new LinearLayout.LayoutParams(0, GetSocial.getConfiguration().scaleHardcodedValue(34), 1);

        tab2 = new RelativeLayout(getContext());
        tab2.setId(TAB2_ID);
        CompatibilityManager.viewSetBackground(tab2,rightDrawable);
        tab2.setLayoutParams(tab2LayoutParams);
        tab2.setOnClickListener(this);

        addView(tab2);

        RelativeLayout.LayoutParams header2LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header2LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        header2 = new TextView(getContext());
        Utilities.setTextStyle(header2, GetSocial.getConfiguration().getTextStyle("segment-bar.text-style-normal"));
        header2.setGravity(Gravity.CENTER);

        tab2.addView(header2, header2LayoutParams);

        RelativeLayout.LayoutParams count2ContainerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        count2ContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        count2ContainerLayoutParams.setMargins(0, GetSocial.getConfiguration().scaleHardcodedValue(3), GetSocial.getConfiguration().scaleHardcodedValue(3), 0);

        // Same badge construction as tab 1, again with a separate drawable.
        final NinePatchDrawable bg2 = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), "badge.bg-image", "badge.bg-image-insets");


        count2container = new FrameLayout(context);
        count2container.setLayoutParams(count2ContainerLayoutParams);
        CompatibilityManager.viewSetBackground(count2container , bg2);

        if (bg2 != null) {
            Rect rect = GetSocial.getConfiguration().getInsets("badge.text-insets");
            count2container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
        count2container.setVisibility(View.GONE);
        tab2.addView(count2container);


        FrameLayout.LayoutParams count2LayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        count2 = new MultiTextView(getContext());
        count2.setId(COUNT2_ID);
        count2.setLayoutParams(count2LayoutParams);

        count2container.addView(count2);

        // Both content views are still null here, so this only sets the tab colours and leaves
        // current null.
        onClick(tab1);
    }

    public void setHeader1(String header) {
        header1.setText(header);
    }

    public void setHeader2(String header) {
        header2.setText(header);
    }

    public void setCount1(final int count) {
        setCount(count1container, count1, count);
    }

    public void setCount2(final int count) {
        setCount(count2container, count2, count);
    }

    /**
     * Posted to the badge's message queue so callers on other threads do not touch views directly.
     * Counts above 99 display as "99" (for example, 150 shows "99"), and zero or negative counts
     * hide the badge. clear() runs before addText so the new number replaces the old one rather
     * than being appended.
     */
    private void setCount(final FrameLayout container, final MultiTextView textView , final int count) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    textView.clear();
                    textView.addText(count > 99 ? "99" : Integer.toString(count), GetSocial.getConfiguration().getTextStyle("badge.text-style"));
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each tab is selected only when its id matches. A view with any other id deselects both
        // tabs, hides both content views and leaves current null.
        setTab1Enabled(v.getId() == TAB1_ID);
        setTab2Enabled(v.getId() == TAB2_ID);

        // Reset first so current ends up null when the clicked tab has no registered content view.
        current = null;

        // Only registered content views have their visibility toggled.
        if (contentView1 != null) {
            contentView1.setVisibility(v.getId() == TAB1_ID ?  View.VISIBLE : View.GONE);
            if (v.getId() == TAB1_ID) {
                current = contentView1;
            }
        }

        if (contentView2 != null) {
            contentView2.setVisibility(v.getId() == TAB2_ID ?  View.VISIBLE : View.GONE);
            if (v.getId() == TAB2_ID) {
                current = contentView2;
            }
        }
    }

    private void setTab1Enabled(boolean enabled) {
        // The background is reassigned after the colour change so the tab redraws with the new
        // fill.
        leftDrawable.setColor((enabled  ? configuration.getColor("segment-bar.bg-color-selected") : configuration.getColor("segment-bar.bg-color-normal")));
        CompatibilityManager.viewSetBackground(tab1, leftDrawable);
        // Only the text colour switches between the selected and normal styles; typeface and size
        // stay as set from the normal style in the constructor.
        header1.setTextColor(GetSocial.getConfiguration().getTextStyle((enabled ? "segment-bar.text-style-selected" : "segment-bar.text-style-normal")).getTextColor());
    }

    private void setTab2Enabled(boolean enabled) {
        rightDrawable.setColor((enabled  ? configuration.getColor("segment-bar.bg-color-selected") : configuration.getColor("segment-bar.bg-color-normal")));
        CompatibilityManager.viewSetBackground(tab2, rightDrawable);
        header2.setTextColor(GetSocial.getConfiguration().getTextStyle((enabled ? "segment-bar.text-style-selected" : "segment-bar.text-style-normal")).getTextColor());
    }

    /**
     * Makes the view current without changing any visibility. This matches the control's state
     * only while tab 1 is selected, as it is after construction.
     */
    public void setContentView1(ContentView view) {
        contentView1 = view;
        current = view;
    }

    /**
     * Neither current nor visibility changes here; the view keeps its own visibility until the
     * next tab click.
     */
    public void setContentView2(ContentView view) {
        contentView2 = view;
    }

    /**
     * May be null, for example before setContentView1 is called, or when the selected tab has no
     * content view.
     */
    public ContentView getCurrentContentView() {
        return current;
    }
}
