/*
 * Image view that shows a user avatar: Picasso loads it from a URL, resizes it to a scaled 36-unit
 * square and passes it through AvatarTransformation. The default avatar, scaled and transformed
 * the same way, serves as the image and the placeholder. That drawable is built by the first
 * instance and then shared by all later instances.
 */
package im.getsocial.sdk.core.UI.components;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.AvatarTransformation;

public class AvatarView extends ImageView {

    /**
     * Static, so it is read when the class is first initialised; the GetSocial configuration must
     * be available by then.
     */
    private static final Bitmap defaultAvatar = GetSocial.getConfiguration().getBitmap("avatar.default-image");

    // Scaled and transformed default avatar, shared as placeholder while remote avatars load
    private static BitmapDrawable defaultAvatarDrawable;

    public AvatarView(Context context) {
        super(context);

        // Built once, using the first instance's resources and the current scaled size.
        if (defaultAvatarDrawable == null) {
            defaultAvatarDrawable = new BitmapDrawable(getResources(), generatePlaceholder(defaultAvatar, getAvatarWidth(), getAvatarHeight()));
        }
        setImageBitmap(defaultAvatarDrawable.getBitmap());
    }

    public static int getAvatarWidth() {
        return GetSocial.getConfiguration().scaleHardcodedValue(36);
    }

    public static int getAvatarHeight() {
        return GetSocial.getConfiguration().scaleHardcodedValue(36);
    }

    public static Bitmap generatePlaceholder(Bitmap source, int width, int height) {
        return new AvatarTransformation().
                transform(Bitmap.createScaledBitmap(source, width, height, true));
    }

    public void loadFromUrl(String url) {
        // Cancels any earlier request aimed at this view, so an older URL cannot finish later and
        // replace the new avatar.
        Picasso.with(getContext()).cancelRequest(this);
        Picasso.with(getContext())
               .load(url)
                .placeholder(defaultAvatarDrawable)
               .resize(getAvatarWidth(), getAvatarHeight())
               .transform(new AvatarTransformation())
               .into(this);
    }
}
