package im.getsocial.sdk.core.events;

/**
 * The events the SDK's parts send each other through the {@link Bus}.
 */
public class Event {

    public enum Type {
        ACTIVITY_ON_RESUME,
        ACTIVITY_ON_PAUSE,
        CONTENT_OPEN,
        CONTENT_CLOSE,
        SOCIAL_BAR_OPEN,
        SOCIAL_BAR_CLOSE,
        ERROR,
        LOAD_MORE_COMMENTS,
        REFRESH_ACTIVITIES,
        USER_LANGUAGE_CHANGED
    }
}
