package im.getsocial.sdk.core.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The look of the SDK screens: dimensions, colours, images and text styles, read from the default UI configuration
 * shipped with the SDK ({@value #DEFAULT_CONFIGURATION}).
 * <p>
 * Keys are "element.property" (e.g. "avatar.radius"); the file holds one object per element. Dimensions are given
 * in density independent units and come back in pixels, colours are "#AARRGGBB" or "#RRGGBB", insets are
 * [left, top, right, bottom], images are paths relative to the configuration file and text styles are objects with
 * "font", "style" (normal, bold, italic, bold-italic), "size", "color", "stroke-size" and "stroke-color".
 */
public class Configuration {

    private static final String TAG = "Configuration";
    private static final String CONFIGURATION_FOLDER = "im/getsocial/sdk/core/configuration/";
    static final String DEFAULT_CONFIGURATION = CONFIGURATION_FOLDER + "default.json";

    private JsonObject elements;
    private volatile float density;
    private float windowWidth;
    private boolean initialized;

    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Map<String, TextStyle> textStyles = new HashMap<>();

    public Configuration() {

    }

    /**
     * Reads the display density and loads the default UI configuration.
     */
    public synchronized void init(Context context) {
        setDisplayMetrics(context.getResources().getDisplayMetrics());
        loadDefaults();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Drops any loaded values and goes back to the default UI configuration.
     */
    public synchronized void clear() {
        if (density == 0) {
            setDisplayMetrics(Resources.getSystem().getDisplayMetrics());
        }
        loadDefaults();
    }

    private void setDisplayMetrics(DisplayMetrics displayMetrics) {
        density = displayMetrics.density > 0 ? displayMetrics.density : 1f;
        // the window fills the screen
        windowWidth = displayMetrics.widthPixels / density;
    }

    private void loadDefaults() {
        bitmaps.clear();
        textStyles.clear();

        InputStream inputStream = Configuration.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIGURATION);
        if (inputStream == null) {
            Log.e(TAG, "The default UI configuration %s is missing", DEFAULT_CONFIGURATION);
            elements = new JsonObject();
        } else {
            try {
                elements = JsonParser.parseReader(new InputStreamReader(inputStream, "UTF-8")).getAsJsonObject();
            } catch (Exception e) {
                Log.e(TAG, e, "Could not read the default UI configuration %s", DEFAULT_CONFIGURATION);
                elements = new JsonObject();
            } finally {
                closeQuietly(inputStream);
            }
        }

        if (windowWidth > 0) {
            JsonObject window = elements.getAsJsonObject("window");
            if (window == null) {
                window = new JsonObject();
                elements.add("window", window);
            }
            window.addProperty("width", windowWidth);
        }

        initialized = true;
    }

    private synchronized JsonElement getValue(String key) {
        if (elements == null) {
            clear();
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            JsonElement element = elements.get(key.substring(0, dot));
            if (element != null && element.isJsonObject()) {
                JsonElement value = element.getAsJsonObject().get(key.substring(dot + 1));
                if (value != null && !value.isJsonNull()) {
                    return value;
                }
            }
        }
        Log.w(TAG, "No value for \"%s\" in the UI configuration", key);
        return null;
    }

    private float getDensity() {
        if (density == 0) {
            synchronized (this) {
                if (density == 0) {
                    setDisplayMetrics(Resources.getSystem().getDisplayMetrics());
                }
            }
        }
        return density;
    }

    public int scaleHardcodedValue(float value) {
        return Math.round(value * getDensity());
    }

    public int scaleResizableImageHardcodedValue(int value) {
        return Math.round(value * getDensity());
    }

    /**
     * @return the dimension in pixels, 0 if it is not configured
     */
    public int getDimension(String key) {
        JsonElement value = getValue(key);
        try {
            return value == null ? 0 : scaleHardcodedValue(value.getAsFloat());
        } catch (RuntimeException e) {
            Log.w(TAG, "\"%s\" is not a dimension: %s", key, value);
            return 0;
        }
    }

    /**
     * @return the colour as an ARGB int, transparent if it is not configured
     */
    public int getColor(String key) {
        JsonElement value = getValue(key);
        return value == null ? Color.TRANSPARENT : parseColor(key, value);
    }

    public float getAspectRatio(String key) {
        JsonElement value = getValue(key);
        try {
            return value == null ? 1f : value.getAsFloat();
        } catch (RuntimeException e) {
            Log.w(TAG, "\"%s\" is not an aspect ratio: %s", key, value);
            return 1f;
        }
    }

    /**
     * @return the insets in pixels, scaled like resizable images, empty if they are not configured
     */
    public Rect getInsets(String key) {
        JsonElement value = getValue(key);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 4) {
            if (value != null) {
                Log.w(TAG, "\"%s\" is not [left, top, right, bottom]: %s", key, value);
            }
            return new Rect();
        }
        JsonArray insets = value.getAsJsonArray();
        return new Rect(
                scaleResizableImageHardcodedValue(insets.get(0).getAsInt()),
                scaleResizableImageHardcodedValue(insets.get(1).getAsInt()),
                scaleResizableImageHardcodedValue(insets.get(2).getAsInt()),
                scaleResizableImageHardcodedValue(insets.get(3).getAsInt()));
    }

    /**
     * @return the image as it is stored (not scaled), null if it is not configured or cannot be read
     */
    public synchronized Bitmap getBitmap(String key) {
        if (bitmaps.containsKey(key)) {
            return bitmaps.get(key);
        }
        JsonElement value = getValue(key);
        Bitmap bitmap = null;
        if (value != null) {
            String path = CONFIGURATION_FOLDER + value.getAsString();
            InputStream inputStream = Configuration.class.getClassLoader().getResourceAsStream(path);
            if (inputStream == null) {
                Log.w(TAG, "The image %s for \"%s\" is missing", path, key);
            } else {
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    closeQuietly(inputStream);
                }
            }
        }
        bitmaps.put(key, bitmap);
        return bitmap;
    }

    public synchronized TextStyle getTextStyle(String key) {
        TextStyle textStyle = textStyles.get(key);
        if (textStyle != null) {
            return textStyle;
        }

        JsonObject style = new JsonObject();
        JsonElement value = getValue(key);
        if (value != null && value.isJsonObject()) {
            style = value.getAsJsonObject();
        } else if (value != null) {
            Log.w(TAG, "\"%s\" is not a text style: %s", key, value);
        }

        String font = style.has("font") ? style.get("font").getAsString() : "sans-serif";
        textStyle = new TextStyle(
                Typeface.create(font, parseTypefaceStyle(style.get("style"))),
                style.has("size") ? style.get("size").getAsFloat() * getDensity() : scaleHardcodedValue(14),
                style.has("color") ? parseColor(key, style.get("color")) : Color.BLACK,
                style.has("stroke-size") ? style.get("stroke-size").getAsFloat() * getDensity() : 0f,
                style.has("stroke-color") ? parseColor(key, style.get("stroke-color")) : Color.TRANSPARENT);
        textStyles.put(key, textStyle);
        return textStyle;
    }

    /**
     * @return the name of the drawable resource to use as the push notification icon, "" for the app icon
     */
    public String getNotificationIconIdentifier() {
        JsonElement value = getValue("notification.icon");
        return value == null ? "" : value.getAsString();
    }

    private static int parseTypefaceStyle(JsonElement style) {
        String name = style == null ? "normal" : style.getAsString().toLowerCase(Locale.ENGLISH);
        if (name.equals("bold")) {
            return Typeface.BOLD;
        } else if (name.equals("italic")) {
            return Typeface.ITALIC;
        } else if (name.equals("bold-italic")) {
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    private static int parseColor(String key, JsonElement value) {
        try {
            return Color.parseColor(value.getAsString());
        } catch (RuntimeException e) {
            Log.w(TAG, "\"%s\" is not a colour: %s", key, value);
            return Color.TRANSPARENT;
        }
    }

    private static void closeQuietly(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
