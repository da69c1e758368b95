/*
 * Builds a horizontal row with a user's avatar next to a vertical stack holding a name line and a
 * presence indicator. Every padding and margin goes through the configuration's scaling of
 * hardcoded values. After construction, callers fill the row through the setters, which pass
 * values straight to the child views, and presence shows offline until it is set.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import im.getsocial.sdk.chat.UI.components.PresenceView;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

public class UserRow extends LinearLayout {
    private AvatarView avatar;
    private MultiTextView tag;
    private PresenceView presenceView;

    public UserRow(Context context) {
        super(context);
        // Ten scaled units of padding on every side; the same scaled value also sets the left gap
        // of the name and presence views, so both sit the same distance from the avatar.
        setPadding(GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f));
        LayoutParams layoutParams;

        // add avatar
        layoutParams = new LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
        avatar = new AvatarView(context);
        avatar.setLayoutParams(layoutParams);
        addView(avatar);

        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout linearContainer = new LinearLayout(context);
        linearContainer.setOrientation(LinearLayout.VERTICAL);
        linearContainer.setLayoutParams(linearLayoutParams);
        addView(linearContainer);

        // add tag
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(10f);
        // Weight 1 gives the name the spare height in the vertical container, and the presence
        // view keeps its wrapped height.
        layoutParams.weight = 1.0f;
        tag = new MultiTextView(context);
        tag.setLayoutParams(layoutParams);
        linearContainer.addView(tag);

        // add presence view
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(10f);
        presenceView = new PresenceView(context);
        presenceView.setLayoutParams(layoutParams);
        presenceView.setPresence(PresenceType.OFFLINE);
        linearContainer.addView(presenceView);

    }

    public void setEntity(CoreEntity entity) {
    }

    public void setTag(String tag) {
        // Clearing first makes repeated calls replace the name instead of adding to it, which
        // matters when a row is reused for another user.
        this.tag.clear();
        // The name is drawn with the "entity-name.text-style" style from the configuration.
        this.tag.addText(tag, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
    }

    public void setAvatar(String url) {
        avatar.loadFromUrl(url);
    }

    public void setPresence(PresenceType status) {
        presenceView.setPresence(status);
    }

    public void setOnAvatarClickListener(View.OnClickListener avatarClickAction) {
        avatar.setOnClickListener(avatarClickAction);
    }

    public void setUnChecked() {
    }

    public void setChecked() {
    }

    public void setDisabled() {
    }
}
