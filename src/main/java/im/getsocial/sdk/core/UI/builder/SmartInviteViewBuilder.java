/*
 * Configures the smart invite screen from a subject, text, optional image URI and referral
 * key-value data, and records the source that opened it. The setters are chainable, and
 * onSerialize and onDeserialize map these values to the JSON keys "subject", "text", "image" and
 * "referralData". getContentView loads the image bitmap through the content resolver only when the
 * view is built. It then creates the SmartInvite view, applies the title, and delivers the view
 * either directly or through the optional action-perform approval.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SmartInviteViewBuilder extends ViewBuilder {

    private static final String TAG = "SmartInviteViewBuilder";

    /**
     * source is not written to JSON; onDeserialize replaces it with Developer.
     */
    private PluginUtils.Source source;
    private String subject;
    private String text;
    private String imageUriString;
    private Map<String, String> referralData;

    public static SmartInviteViewBuilder construct(PluginUtils.Source source) {
        SmartInviteViewBuilder smartInviteViewBuilder = new SmartInviteViewBuilder();
        smartInviteViewBuilder.source = source;
        return smartInviteViewBuilder;
    }

    protected SmartInviteViewBuilder() {
        super();
    }

    public SmartInviteViewBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public SmartInviteViewBuilder setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * The string is stored unchanged and is parsed as a URI only in getContentView, so a bad value
     * only shows up when the view is opened.
     */
    public SmartInviteViewBuilder setImageUrl(String imageUrl) {
        this.imageUriString = imageUrl;
        return this;
    }

    public SmartInviteViewBuilder setReferralData(Map<String, String> data) {
        this.referralData = data;
        return this;
    }

    @Override
    public SmartInviteViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject serializationJsonObject) {
        super.onSerialize(serializationJsonObject);

        // Gson's addProperty stores a null String as JSON null, so these three keys are always
        // present.
        serializationJsonObject.addProperty("subject", subject);
        serializationJsonObject.addProperty("text", text);
        serializationJsonObject.addProperty("image", imageUriString);
        // referralData is left out when null; when deserializing, a missing key leaves the current
        // map in place.
        if (referralData != null) {
            JsonObject referralDataJsonObject = Utilities.mapToJsonObject(referralData);
            serializationJsonObject.add("referralData", referralDataJsonObject);
        }

    }

    @Override
    public void onDeserialize(JsonObject viewBuilderJsonObject) {
        super.onDeserialize(viewBuilderJsonObject);
        // Every deserialized builder reports the Developer source, whatever the source was before
        // serialization.
        source = PluginUtils.Source.Developer;
        subject = GsonHelper.asString(viewBuilderJsonObject.get("subject"), null);
        text = GsonHelper.asString(viewBuilderJsonObject.get("text"), null);
        imageUriString = GsonHelper.asString(viewBuilderJsonObject.get("image"), null);

        if (viewBuilderJsonObject.has("referralData")) {
            referralData = Utilities.jsonObjectToMap(viewBuilderJsonObject.getAsJsonObject("referralData"));
        }
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        // image stays null when there is no URI, when opening the stream throws, or when
        // BitmapFactory cannot decode the data; SmartInvite is then built without an image.
        Bitmap image = null;
        if (imageUriString != null) {
            ContentResolver resolver = context.getContentResolver();
            try {
                InputStream is = resolver.openInputStream(Uri.parse(imageUriString));
                image = BitmapFactory.decodeStream(is);
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Only a warning is logged; the invite view still opens.
                Log.w(TAG, "Could not load the selected image - " + e.toString());
            }
        }

        final SmartInvite smartInvite = new SmartInvite(context, subject, text, image, referralData, source);
        if (getTitle() != null) {
            smartInvite.setTitle(getTitle());
        }

        // A registered listener can decline via finalize(false), in which case the listener
        // receives null instead of the invite view.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            final GetSocial.OnActionPerformListener listener = GetSocial.getInstance().getOnActionPerformListener();
            listener.onActionPerform(GetSocial.Action.OPEN_SMART_INVITES, new GetSocial.OnActionPerformListener.ActionFinalizer() {

                @Override
                public void finalize(boolean execute) {
                    if (execute) {
                        onContentViewListener.onContentView(smartInvite);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(smartInvite);
        }
    }

}
