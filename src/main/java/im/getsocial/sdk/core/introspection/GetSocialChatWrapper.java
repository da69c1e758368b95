package im.getsocial.sdk.core.introspection;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the optional chat module only through reflection, so this class loads and runs even when
 * the chat class is absent.
 */
public class GetSocialChatWrapper {

    private static final String TAG = "GetSocialChatWrapper";

    private static final String GET_SOCIAL_CHAT_CLASS_NAME = "im.getsocial.sdk.chat.GetSocialChat";

    /**
     * Any failure, including a missing class or a null result when unboxing, reports chat as
     * disabled.
     */
    public static boolean isChatEnabled() {
        Class<?> chatClass;
        try {
            chatClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            Object instance = chatClass.getMethod("getInstance").invoke(null);
            Method isEnabledMethod = chatClass.getMethod("isEnabled");
            return (Boolean) isEnabledMethod.invoke(instance);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the chat class or method is unavailable. Only the four reflective checked
     * exceptions are caught; other runtime exceptions propagate.
     */
    public static Object getGetSocialChatInstance() {
        String methodName = "getInstance";
        Class<?> chatClass;
        try {
            chatClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            Method getGetSocialChatInstanceMethod = chatClass.getMethod(methodName);
            return getGetSocialChatInstanceMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            Log.i(TAG,"Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (NoSuchMethodException e) {
            Log.i(TAG,"Failed to find " + methodName + " " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG,"Illegal access " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.i(TAG,"Failed to invoke " + methodName + " on " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        }
        return null;
    }

    /**
     * Returns 0 whenever the chat module or its method is unavailable.
     */
    public static int getUnreadPrivateRoomsCount() {
        String methodName = "getUnreadPrivateRoomsCount";
        Class<?> chatClass;
        try {
            chatClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            Method getUnreadPrivateRoomsCountMethod = chatClass.getMethod(methodName);
            Object chatInstance = getGetSocialChatInstance();
            // Checked before invoking, because calling an instance method on a null receiver
            // throws a NullPointerException that none of the catch blocks handle.
            if (chatInstance == null) {
                return 0;
            }
            // The result is unboxed, so the chat method must return an Integer.
            return (Integer) getUnreadPrivateRoomsCountMethod.invoke(chatInstance);
        } catch (ClassNotFoundException e) {
            Log.d(TAG,"Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (NoSuchMethodException e) {
            Log.i(TAG,"Failed to find " + methodName + " " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG,"Illegal access " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.i(TAG,"Failed to invoke " + methodName + " on " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        }
        return 0;
    }

    public static void setOnUnreadRoomsCountChangedListener(Object onUnreadRoomsCountChangedListener) {
        String methodName = "addOnUnreadRoomsCountChangedListener";
        Class<?> chatClass;
        try {
            chatClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            // getMethod matches parameter types exactly, so the chat method must declare a single
            // parameter of type Object.
            Method onUnreadRoomsCountChangedListenerMethod = chatClass.getMethod(methodName, Object.class);
            onUnreadRoomsCountChangedListenerMethod.invoke(getGetSocialChatInstance(), onUnreadRoomsCountChangedListener);
        } catch (ClassNotFoundException e) {
            Log.i(TAG,"Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (NoSuchMethodException e) {
            Log.i(TAG,"Failed to find " + methodName + " " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG,"Illegal access " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.i(TAG,"Failed to invoke " + methodName + " on " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        }
    }
}
