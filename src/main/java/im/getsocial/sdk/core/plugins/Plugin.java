package im.getsocial.sdk.core.plugins;

import android.content.Context;

/**
 * Base of every plugin registered with the {@link PluginManager}.
 * A plugin is known by its provider name (e.g. "email", "sms" or a provider set up on the server) and is shown
 * with a title, a description and an image, in display order.
 */
public abstract class Plugin {

    private String provider;
    private String title;
    private String description;
    private String imageUrl;
    private boolean enabled = true;
    private int displayOrder;

    /**
     * Checks if the plugin can be used on this device (e.g. an app that handles it is installed).
     *
     * @param context a Context
     * @return true if the plugin can be used on this device
     */
    public abstract boolean isAvailableForDevice(Context context);

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * @return the title, or {@link #getDefaultTitle()} when no title was set (never null, the plugins are sorted by it)
     */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        String defaultTitle = getDefaultTitle();
        return defaultTitle != null ? defaultTitle : "";
    }

    /**
     * The title shown when none was set (e.g. from the server). The provider name by default.
     */
    protected String getDefaultTitle() {
        return provider;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
