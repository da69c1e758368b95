/*
 * Keeps one language choice for the whole process and uses it to localise text. A device or caller
 * language code is mapped to a supported code: exact match first, then a listed fallback, then the
 * two-letter prefix, then English. The strings class for that code is created by reflection. A
 * push-notification update and a language-change event follow. The strings object and the chosen
 * code are static state shared by all callers. The getters pick the device language on first use.
 * JSON objects that map language codes to text are resolved against the chosen code.
 */
package im.getsocial.sdk.core.strings;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.UserPushNotificationsUpdate;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Localisation {
    /**
     * Maps each supported code to its strings class; the instance is created with newInstance, so
     * each class needs an accessible no-argument constructor.
     */
    private static Map<String, Class<? extends LanguageStrings>> languages;
    /**
     * Maps a supported code to other codes that resolve to it, e.g. "zh-TW" resolves to "zh-Hant";
     * every key here is also a key of languages.
     */
    private static Map<String, List<String>> languageCodeFallbacks = new HashMap<>();

    /**
     * Null until the first successful setUserLanguageCode; both getters treat null as the cue to
     * select the device language.
     */
    private static LanguageStrings languageStrings;
    private static String userLanguageCode;
    public static final String DEFAULT_LANGUAGE = "en";

    static {
        languages = new HashMap<>();
        languages.put("da", da.class);
        languages.put("de", de.class);
        languages.put("en", en.class);
        languages.put("es", es.class);
        languages.put("fr", fr.class);
        languages.put("it", it.class);
        languages.put("nb", nb.class);
        languages.put("nl", nl.class);
        languages.put("pt", pt.class);
        languages.put("ru", ru.class);
        languages.put("sv", sv.class);
        languages.put("tr", tr.class);
        languages.put("is", is.class);
        languages.put("ja", ja.class);
        languages.put("ko", ko.class);
        languages.put("zh-Hans", zhHans.class);
        languages.put("zh-Hant", zhHant.class);
        languages.put("id", id.class);
        languages.put("tl", tl.class);
        languages.put("ms", ms.class);
        languages.put("pt-br", ptBR.class);
        languages.put("vi", vi.class);
        languageCodeFallbacks.put("zh-Hans", Arrays.asList("zh", "zh-CN", "zh-SG"));
        languageCodeFallbacks.put("zh-Hant", Arrays.asList("zh-TW", "zh-HK"));
        languageCodeFallbacks.put("pt-br", Arrays.asList("pt-BR"));
        languageCodeFallbacks.put("id", Arrays.asList("in", "in-ID"));
    }

    private static final String TAG = Localisation.class.getSimpleName();

    
    public static String getDeviceLanguageCode() {
        // Gives "language-country", e.g. "en-US"; with no country it gives "de-", which conversion
        // still maps to "de" through the prefix step.
        String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        Log.d(TAG, "Device language code requested " + language);
        return language;
    } 
    
    public static String getUserLanguageCode() {
        if (languageStrings == null) {
            setUserLanguageCode(getDeviceLanguageCode());
        }
        return userLanguageCode;
    }
    

    public static void setUserLanguageCode(String languageCode) {
        // A null or empty code is ignored and the previous selection stays.
        if (languageCode != null && !languageCode.isEmpty()) {
            final String convertedLanguageCode = convertLanguageCode(languageCode);
            try {
                // convertLanguageCode only returns keys of languages, so the lookup finds a class.
                // If instantiation throws, neither field changes and no event fires.
                languageStrings = languages.get(convertedLanguageCode).newInstance();
                userLanguageCode = convertedLanguageCode;
                // inform anyone that listens on language code change
                OperationHandler.getInstance().execute(new UserPushNotificationsUpdate());
                Bus.getInstance().fireEvent(Event.Type.USER_LANGUAGE_CHANGED, userLanguageCode);
            } catch (InstantiationException e) {
                Log.e(TAG, e, e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e, e.getMessage());
            }
        }
    }

    protected static String convertLanguageCode(String languageCode) {
        String result = null;

        // Checks run in a fixed order, so "pt-BR" matches the "pt-br" fallback before the prefix
        // step could reduce it to "pt".
        if (languages.containsKey(languageCode)) {
            // the same language code is in the predefined language list
            Log.d(TAG, "Language code %s found", languageCode);
            result = languageCode;
        } else {
            // search if the language code is listed as predefined fallback
            // e.g. mapping "zh-CN" to "zh-Hans"
            String fallback = findFallbackLanguage(languageCode);
            if (fallback != null) {
                result = fallback;
                Log.d(TAG, "Language code %s fallback to %s", languageCode, result);
            } else {
                // fitting language code is not found, get the language part of currently set
                // and see if it is in the predefined list
                // e.g. mapping zr-AA to zr
                String languageCodeSubstring = languageCode.length() > 2 ? languageCode.substring(0, 2) : null;
                if (languageCodeSubstring != null && languages.containsKey(languageCodeSubstring)) {
                    result = languageCodeSubstring;
                    Log.d(TAG, "Language code %s converted to %s", languageCode, result);
                } else {
                    Log.d(TAG, "Language code %s not found, using default language %s", languageCode, DEFAULT_LANGUAGE);
                    result = DEFAULT_LANGUAGE;
                }
            }
        }

        return result;
    }

    private static String findFallbackLanguage(String language) {
        // The fallback lists share no code, so at most one entry matches and HashMap order does
        // not matter. Matching is case-sensitive.
        for (Map.Entry<String, List<String>> languageEntry : languageCodeFallbacks.entrySet()) {
            if (languageEntry.getValue().contains(language)) {
                return languageEntry.getKey();
            }
        }
        return null;
    }

    public static LanguageStrings getLanguageStrings() {
        if (languageStrings == null) {
            setUserLanguageCode(getDeviceLanguageCode());
        }
        return languageStrings;
    }

    public static String getLocalisedString(final String jsonString) {
        // Null input yields an empty string rather than an exception.
        if (jsonString == null) {
            Log.e(TAG, "Can't localize null string, returning empty string");
            return "";
        }
        try {
            JsonObject localeJsonObject = GsonHelper.parseToJsonObject(jsonString);

            // May trigger the lazy device-language selection.
            String localeCurrent = getUserLanguageCode();
            if (localeJsonObject.has(localeCurrent)) {
                return localeJsonObject.get(localeCurrent).getAsString();
            }

            // Every supported code has at least two characters, so this is safe; "zh-Hant" tries
            // "zh" and "pt-br" tries "pt".
            String languageCurrent = localeCurrent.substring(0, 2);
            if (localeJsonObject.has(languageCurrent)) {
                return localeJsonObject.get(languageCurrent).getAsString();
            }

            // Last resort is the English entry, with the original string passed as the
            // alternative.
            return GsonHelper.asString(localeJsonObject.get(DEFAULT_LANGUAGE), jsonString);
        } catch (IllegalStateException | ParsingException e) {
            // ParsingException - json was not parsed
            // IllegalStateException - json was actually a normal string
            return jsonString;
        }
    }
}
