package im.getsocial.sdk.core;

/**
 * The platform the SDK is built for; sent with analytics events.
 */
public enum TargetPlatform {
    NATIVE("native"),
    UNITY("unity");

    private final String serialisationText;

    TargetPlatform(String serialisationText) {
        this.serialisationText = serialisationText;
    }

    public String getSerialisationText() {
        return serialisationText;
    }
}
