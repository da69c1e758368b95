/*
 * Exposes build constants read by reflection from the generated BuildConfig class once, in the
 * static initializer, so the values never change afterwards. Each field falls back to a hard-coded
 * default when the class or the named field cannot be found or read.
 */
package im.getsocial.sdk.core;

public class GetSocialBuildConfig {

    public static final String ENV_MASTER = "master";
    public static final String ENV_STAGING = "staging";
    public static final String ENV_TESTING = "testing";

    public static final String API_VERSION;
    public static final String ENVIRONMENT;
    public static final String VERSION_NAME;
    public static final int VERSION_CODE;
    public static final String CHAT_VERSION;

    static {
        Class<?> buildConfig = getBuildConfig();
        // Defaults apply per field, so a BuildConfig lacking only API_VERSION still supplies the
        // rest; with the BuildConfig above, ENVIRONMENT becomes "master".
        API_VERSION = getStringField(buildConfig, "API_VERSION", "25");
        ENVIRONMENT = getStringField(buildConfig, "ENVIRONMENT", "testing");
        VERSION_NAME = getStringField(buildConfig, "VERSION_NAME", "4.0.0");
        VERSION_CODE = getIntField(buildConfig, "VERSION_CODE", 1);
        CHAT_VERSION = getStringField(buildConfig, "CHAT_VERSION", "1.0.0");
    }

    public static boolean isMasterEnvironment() {
        // Case-insensitive, so "MASTER" also counts.
        return ENVIRONMENT.equalsIgnoreCase(ENV_MASTER);
    }

    private static Class<?> getBuildConfig() {
        Class<?> buildConfig;
        try {
            buildConfig = Class.forName("im.getsocial.sdk.core.BuildConfig");
        } catch (ClassNotFoundException e) {
            buildConfig = null;
        }
        return buildConfig;
    }

    private static String getStringField(Class<?> buildConfig, String fieldName, String defaultValue) {
        if (buildConfig == null) {
            return defaultValue;
        }

        try {
            // A null receiver is accepted because the fields read are static.
            return (String) buildConfig.getField(fieldName).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return defaultValue;
        }
    }

    private static int getIntField(Class<?> buildConfig, String fieldName, int defaultValue) {
        if (buildConfig == null) {
            return defaultValue;
        }

        try {
            // get returns the int boxed as an Integer, and the cast unboxes it.
            return (Integer) buildConfig.getField(fieldName).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return defaultValue;
        }
    }
}
