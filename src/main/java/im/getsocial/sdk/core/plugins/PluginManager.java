/*
 * Keeps a process-wide registry of plugins, grouped under lower-cased provider names, and
 * configures invite plugins from the provider list the backend returns for the game. Built-in
 * email and SMS invite plugins are registered when the singleton is created. registerInvitePlugins
 * then either builds a generic intent-launching plugin from a provider's JSON properties or
 * restyles a plugin already registered under that name. Lookups return the first plugin of a
 * requested type for a name, or every device-available plugin of a type, sorted by display order
 * and then by title. The map is plain shared state with no locking.
 */
package im.getsocial.sdk.core.plugins;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.internal.EmailInvitePlugin;
import im.getsocial.sdk.core.plugins.internal.SMSInvitePlugin;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.InviteProvider;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PluginManager {
    private static PluginManager instance;

    /**
     * Lazily creates the single instance, so the built-in email and sms plugins are registered on
     * first access and never again.
     */
    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }
    /**
     * Each provider name maps to a list because one name can hold plugins of several types; the
     * loop in registerPlugin keeps only the newest InvitePlugin in each list.
     */
    protected Map<String, List<Plugin>> plugins = new HashMap<>(0);

    protected PluginManager() {
        registerInternalPlugin("email", EmailInvitePlugin.class);
        registerInternalPlugin("sms", SMSInvitePlugin.class);
    }

    /**
     * Sorts ascending by display order, for example 1 before 3, and breaks ties by title ignoring
     * case, so "email" and "Facebook" with equal order come out e, F.
     */
    private Comparator<Plugin> comparator = new Comparator<Plugin>() {
        @Override
        public int compare(final Plugin first, final Plugin second) {
            if (first.getDisplayOrder() == second.getDisplayOrder()) {
                return first.getTitle().compareToIgnoreCase(second.getTitle());
            } else {
                return first.getDisplayOrder() - second.getDisplayOrder();
            }
        }
    };

    /**
     * Uses reflection, so the class needs an accessible no-argument constructor. If instantiation
     * fails, the stack trace is printed and that plugin is simply not registered.
     */
    private <T extends Plugin> void registerInternalPlugin(final String pluginName, final Class<T> clazz) {
        try {
            Plugin plugin = clazz.newInstance();
            registerPlugin(pluginName, plugin);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Register a new or overwrite an existing plugin.
     * For example If the dashboard gives us Facebook and we register our own facebook plugin
     * the one in dashboard will be overwritten by the one registered
     *
     * @param pluginName The {@link String} plugin name
     * @param plugin {@link Plugin} instance
     */
    public void registerPlugin(String pluginName, Plugin plugin) {
        // Keys are lower-cased here and in findPluginForProvider, so "SMS" and "sms" share one
        // entry.
        pluginName = pluginName.toLowerCase();
        List<Plugin> list = plugins.get(pluginName);
        if (list == null) {
            list = new ArrayList<>(0);
            plugins.put(pluginName, list);
        }

        // Only an InvitePlugin replaces another InvitePlugin, and only the first one found is
        // removed. The break also stops iteration right after remove, which would otherwise fail
        // on the next step of the list iterator.
        for (Plugin v : list) {
            if (InvitePlugin.class.isInstance(v) && InvitePlugin.class.isInstance(plugin)) {
                list.remove(v);
                break;
            }
        }

        list.add(plugin);
    }

    /**
     * Returns the first plugin in the name's list that is an instance of clazz, or null when the
     * name is unknown or no entry matches.
     */
    public <T extends Plugin> T findPluginForProvider(String providerName, Class<T> clazz) {
        providerName = providerName.toLowerCase();
        List<Plugin> list = plugins.get(providerName);
        if (list != null) {
            for (Plugin plugin : list) {
                if (clazz.isInstance(plugin)) return clazz.cast(plugin);
            }
        }

        return null;
    }

    /**
     * Walks every provider entry and keeps plugins that match the type and report themselves
     * available on this device, then sorts the result with the comparator.
     */
    public <T extends Plugin> List<T> getPluginsForType(Context context, Class<T> clazz) {
        List<T> pluginsList = new ArrayList<>();
        Set<String> keys = plugins.keySet();
        for (String k : keys) {
            // This local shadows the field, which is why the outer map is reached through
            // this.plugins.
            List<Plugin> plugins = this.plugins.get(k);
            for (Plugin plugin : plugins) {
                if (clazz.isInstance(plugin) && plugin.isAvailableForDevice(context)) {
                    pluginsList.add(clazz.cast(plugin));
                }
            }
        }

        Collections.sort(pluginsList, comparator);
        return pluginsList;
    }

    /**
     * Provider names come back in the same sorted order as getPluginsForType.
     */
    public <T extends Plugin> String[] getPluginProvidersForType(Context context, Class<T> clazz) {
        List<String> providersList = new ArrayList<>();
        for (T plugin : getPluginsForType(context, clazz)) {
            providersList.add(plugin.getProvider());
        }
        return providersList.toArray(new String[providersList.size()]);
    }

    public void registerInvitePlugins(final Context context, final AuthGame game) {
        registerInvitePlugins(context, game, game.getInviteProviders());
    }

    /**
     * For each backend provider: if it carries properties, a generic plugin is built and
     * registered, replacing any invite plugin under that name (including a built-in one). If it
     * has no properties, the provider only updates a plugin already registered under that name.
     * Unknown names without properties are skipped.
     */
    protected void registerInvitePlugins(final Context context, final AuthGame game, final ResourceFactory<InviteProvider> inviteProviders) {
        for (InviteProvider inviteProvider : inviteProviders) {
            final InvitePlugin invitePlugin;

            if (inviteProvider.properties != null) {
                invitePlugin = createInvitePlugin(inviteProvider, game);
                registerPlugin(inviteProvider.provider, invitePlugin);
            } else {
                invitePlugin = findPluginForProvider(inviteProvider.provider, InvitePlugin.class);
            }

            if (invitePlugin != null) {
                // Backend values overwrite whatever title, order and texts the plugin had, and the
                // plugin is forced enabled.
                invitePlugin.setProvider(inviteProvider.provider);
                invitePlugin.setTitle(Localisation.getLocalisedString(inviteProvider.title));
                invitePlugin.setDescription(Localisation.getLocalisedString(inviteProvider.description));
                invitePlugin.setEnabled(true);
                invitePlugin.setImageUrl(inviteProvider.imageUrl);
                invitePlugin.setDisplayOrder(inviteProvider.displayOrder);
                invitePlugin.setInviteSubject(inviteProvider.inviteSubject);
                invitePlugin.setInviteText(inviteProvider.inviteText);
                invitePlugin.setInviteImageUrl(inviteProvider.inviteImageUrl);

                if (!TextUtils.isEmpty(inviteProvider.inviteImageUrl)) {
                    // Fetching with no callback only warms Picasso's cache, so InviteBuilder can
                    // later load this image quickly when the invite is sent.
                    Picasso.with(context).load(inviteProvider.inviteImageUrl).fetch(null);
                }
            }
        }
    }

    /**
     * Builds a plugin whose behaviour comes entirely from the provider's JSON properties, captured
     * here along with the game.
     */
    private InvitePlugin createInvitePlugin(final InviteProvider inviteProvider, final AuthGame game) {
        return new InvitePlugin() {
            @Override
            public boolean isAvailableForDevice(Context context) {
                // The plugin is available only when packageName is non-empty, installed and
                // enabled. "nativeshare" passes both PluginUtils checks without asking the package
                // manager.
                String packageName = GsonHelper.asString(inviteProvider.properties.get("packageName"), "");
                return !(TextUtils.isEmpty(packageName) || !PluginUtils.isPackageInstalled(packageName, context) || !PluginUtils.isApplicationEnabled(packageName, context)) ;
            }

            @Override
            public void inviteFriends(final Context context, final String subject, final String text, final String inviteUrl,
                                      final Bitmap image, final InviteFriendsObserver callback) {
                try {
                    // onComplete is reported as soon as the activity starts, with null request id
                    // and user list, because an external app gives no result back. Any exception,
                    // such as no activity matching the intent, goes to onError.
                    context.startActivity(createInviteIntent(context, subject, text, inviteUrl, image, game, inviteProvider.properties));
                    callback.onComplete(null, null);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        };
    }

    protected Intent createInviteIntent(final Context context, final String subject, final String text, final String inviteUrl,
                                        final Bitmap image, final AuthGame authGame, final JsonObject properties) {

        // A missing action yields null, which builds an intent with no action. The other keys
        // default to empty strings, which skip their steps below.
        String action = GsonHelper.asString(properties.get("action"), null);
        String packageName = GsonHelper.asString(properties.get("packageName"), "");
        String className = GsonHelper.asString(properties.get("className"), "");
        String contentType = GsonHelper.asString(properties.get("contentType"), "");
        String data = GsonHelper.asString(properties.get("data"), "");

        List<String> availableFields = new ArrayList<>(3);

        // Without an availableFields array, no extras are added at all.
        JsonArray asJsonArray = properties.getAsJsonArray("availableFields");
        if (asJsonArray != null) {
            for (int i=0; i<asJsonArray.size(); i++) {
                availableFields.add(asJsonArray.get(i).getAsString());
            }
        }

        final Intent intent = action == null ? new Intent() : new Intent(action);

        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // For the native share sentinel, the intent is left unpinned so any matching app can
        // handle it.
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(PluginUtils.NATIVE_SHARE_PACKAGE)) {
            intent.setPackage(packageName);
        }

        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setClassName(packageName, className);
        }

        if (!TextUtils.isEmpty(contentType)) {
            intent.setType(contentType);
        }

        if (availableFields.contains("EXTRA_SUBJECT")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (availableFields.contains("EXTRA_TEXT")) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (availableFields.contains("EXTRA_STREAM") && image != null) {
            final Uri uri = Utilities.getUriForBitmap(context, image);

            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // An attached image overrides the configured contentType with image/jpeg. The type
                // is kept only if the bitmap could be turned into a Uri.
                intent.setType("image/jpeg");
            }
        }

        if (!TextUtils.isEmpty(data)) {
            // Subject and text are URL-encoded first, then formatInviteString fills the remaining
            // app, URL and user placeholders with encoding on. setDataAndType is used with the
            // current type because setting data alone would clear the type set above.
            data = data.replace("[APP_INVITE_SUBJECT]", Utilities.urlEncode(subject));
            data = data.replace("[APP_INVITE_TEXT]", Utilities.urlEncode(text));
            intent.setDataAndType(Uri.parse(InviteBuilder.formatInviteString(context, authGame, inviteUrl, data, true)), intent.getType());
        }

        return intent;
    }
}
