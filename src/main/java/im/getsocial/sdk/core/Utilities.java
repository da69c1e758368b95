/*
 * Static helpers with no shared state beyond the log tag. They cover string checks and hashing,
 * byte stream reading and writing, moving values between Gson objects and string maps, and Android
 * view, image and unit helpers. Each method stands alone, so they can be called in any order from
 * any caller.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.strings.LanguageStrings;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utilities {

    private static final String TAG = "Utilities";

    public static boolean isStringNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * @return the lower-case hex SHA-1 of the text's UTF-8 bytes
     */
    public static String sha1(String text) {
        try {
            // Any checked exception from the digest lookup or the UTF-8 encoding is rethrown
            // unchecked, so callers get only a RuntimeException.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes exactly two lowercase hex digits; a negative byte such
                // as -1 formats as "ff", so a 20-byte digest always gives 40 characters.
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeStream(OutputStream outputStream, byte[] data) throws IOException {
        // The stream is closed whether or not the write throws, so the caller must not use it
        // afterwards.
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks and leaves closing the input stream to the
     * caller.
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    public static Map<String, String> jsonObjectToMap(JsonObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject != null) {
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                // Primitives keep their plain value, so the number 5 gives "5" and the string "a"
                // gives a without quotes; objects, arrays and JSON null are stored as their JSON
                // text, such as "null".
                map.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
            }
        }
        return map;
    }

    public static JsonObject mapToJsonObject(Map<String, String> map) {
        JsonObject jsonObject = new JsonObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return jsonObject;
    }

    /**
     * Saves the bitmap as a JPEG in the external cache and gives a file uri other apps can read.
     */
    public static Uri getUriForBitmap(Context context, Bitmap bitmap) {
        // Falls back to the internal cache directory when there is no external cache.
        File directory = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        // The file name is fixed, so each call overwrites the image saved by the previous one.
        File file = new File(directory, "getsocial_invite_image.jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.w(TAG, "Unable to save the invite image: %s", e.getMessage());
            // Callers get null when the image cannot be written and must handle it.
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            // Null encodes as an empty string; spaces become '+', so "a b&c" gives "a+b%26c".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setTextStyle(TextView textView, TextStyle textStyle) {
        // A null style leaves the view as it is.
        if (textStyle == null) {
            return;
        }
        textView.setTypeface(textStyle.getTypeface());
        // Pixel units are used because TextStyle sizes are already scaled for the display.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getTextSizeInPixels());
        textView.setTextColor(textStyle.getTextColor());
        // The outline is applied only for a positive stroke size; a zero size leaves the paint
        // style untouched.
        if (textStyle.getStrokeSize() > 0) {
            textView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            textView.getPaint().setStrokeWidth(textStyle.getStrokeSize());
        }
    }

    /**
     * @return how long ago the time was, in the user's language ("just now", "5m", "Yesterday", ...)
     */
    public static String getRelativeTime(long timeMillis, long nowMillis) {
        LanguageStrings strings = Localisation.getLanguageStrings();
        // The long division runs before the float conversion, so the value is whole seconds: 90500
        // ms gives 90. A time in the future is clamped to 0.
        float seconds = Math.max(0, (nowMillis - timeMillis) / 1000L);
        if (seconds < 1) {
            return strings.TimestampJustNow;
        } else if (seconds < 60) {
            // A float is passed to every localised pattern here, so the patterns need a
            // floating-point conversion.
            return String.format(Locale.ENGLISH, strings.TimestampSeconds, seconds);
        } else if (seconds < 3600) {
            // 150 seconds gives floor(2.5), which is 2 minutes.
            return String.format(Locale.ENGLISH, strings.TimestampMinutes, (float) Math.floor(seconds / 60));
        } else if (seconds < 86400) {
            return String.format(Locale.ENGLISH, strings.TimestampHours, (float) Math.floor(seconds / 3600));
        } else if (seconds < 2 * 86400) {
            return strings.TimestampYesterday;
        } else if (seconds < 7 * 86400) {
            return String.format(Locale.ENGLISH, strings.TimestampDays, (float) Math.floor(seconds / 86400));
        }
        // 20 days is 1728000 seconds, and floor(1728000 / 604800) gives 2 weeks.
        return String.format(Locale.ENGLISH, strings.TimestampWeeks, (float) Math.floor(seconds / (7 * 86400)));
    }

    public static float convertToPixels(Context context, int dp) {
        // The dp value is multiplied by the display density without rounding, so 10 dp at density
        // 2.0 gives 20.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
