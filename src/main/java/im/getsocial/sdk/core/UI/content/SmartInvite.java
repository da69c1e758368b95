/*
 * Lists the invite plugins the plugin manager returns for this context, one tappable row per
 * plugin that has a provider name, and rebuilds the list on every resume. Subject, text, image,
 * referral data and source are fixed at construction. Tapping a row passes them to an
 * InviteBuilder for that plugin's provider and sends the invite. Each row shows the plugin's
 * image, loaded with Picasso when there is a URL, and its title, above a divider.
 */
package im.getsocial.sdk.core.UI.content;

import com.squareup.picasso.Picasso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.util.List;
import java.util.Map;

/**
 * The invite channels available on this device, one row each (image and title). Tapping a row sends the invite
 * through that channel with the subject, text, image and referral data this screen was given.
 */
@SuppressLint("ViewConstructor")
public class SmartInvite extends ContentView {

    private static final String TAG = "SmartInvite";

    private final String subject;
    private final String text;
    private final Bitmap image;
    private final Map<String, String> referralData;
    private final PluginUtils.Source source;

    public SmartInvite(Context context, String subject, String text, Bitmap image, Map<String, String> referralData, PluginUtils.Source source) {
        super(context);

        this.subject = subject;
        this.text = text;
        this.image = image;
        this.referralData = referralData;
        // A null source falls back to Developer.
        this.source = source != null ? source : PluginUtils.Source.Developer;

        setTitle(Localisation.getLanguageStrings().InviteFriends);

        // Rows are built here and built again on every resume.
        showChannels();
    }

    @Override
    public void onResume() {
        // the channels may change while the screen is away (e.g. the app's channels are registered after the start)
        showChannels();
    }

    @Override
    protected String getNameForAnalytics() {
        return "smart_invite";
    }

    private void showChannels() {
        // Old rows are cleared first so that rebuilding does not duplicate them.
        scrollingContent.removeAllViews();

        List<InvitePlugin> invitePlugins = PluginManager.getInstance().getPluginsForType(getContext(), InvitePlugin.class);
        for (final InvitePlugin invitePlugin : invitePlugins) {
            // A plugin with no provider can't be given to InviteBuilder or used as the row's tag,
            // so it is logged and skipped.
            if (TextUtils.isEmpty(invitePlugin.getProvider())) {
                Log.w(TAG, "Invite plugin '%s' has no provider name, not shown", invitePlugin.getTitle());
                continue;
            }
            addScrollingView(createRow(invitePlugin));
        }
    }

    private View createRow(final InvitePlugin invitePlugin) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The row is tagged with the provider and described by the plugin's title.
        row.setTag(invitePlugin.getProvider());
        row.setContentDescription(invitePlugin.getTitle());
        row.setClickable(true);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite(invitePlugin);
            }
        });

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Sizes go through scale, so they are scaled hardcoded values, not raw pixels.
        container.setPadding(scale(10f), scale(10f), scale(10f), scale(10f));
        row.addView(container);

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(scale(36f), scale(36f));
        imageLayoutParams.rightMargin = scale(10f);
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!TextUtils.isEmpty(invitePlugin.getImageUrl())) {
            // Picasso fills the image view asynchronously. With no URL, the image is hidden and
            // the title starts at the padding.
            Picasso.with(getContext()).load(invitePlugin.getImageUrl()).into(imageView);
        } else {
            imageView.setVisibility(GONE);
        }
        container.addView(imageView);

        TextView title = new TextView(getContext());
        // A width of 0 with weight 1 makes the title take up the rest of the row.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
        title.setText(invitePlugin.getTitle());
        container.addView(title);

        View divider = new View(getContext());
        // Divider height and color come from the configuration.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height")));
        divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
        row.addView(divider);

        return row;
    }

    private void sendInvite(InvitePlugin invitePlugin) {
        // Each tap builds a new invite for this plugin's provider from the fields fixed at
        // construction. Nothing here checks the result of send.
        InviteBuilder.construct(getContext(), invitePlugin.getProvider())
                .setSubject(subject)
                .setText(text)
                .setImage(image)
                .setReferralData(referralData)
                .setSource(source)
                .send();
    }
}
