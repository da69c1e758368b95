/*
 * Gets a GCM registration token by calling the Play services GoogleCloudMessaging class through
 * reflection, so this code needs no compile-time dependency on that library.
 */
package im.getsocial.sdk.core.gcm;

import android.content.Context;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GoogleCloudMessaging {

  private static final String TAG = "GoogleCloudMessaging";

  public static String register(Context context, String senderId) {
    // Returned unchanged when any reflective step throws, so these failures give an empty string;
    // a null from register itself is passed through.
    String registrationToken = "";
    try {
      Class<?> gcmClass = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");

      Method getInstanceMethod = gcmClass.getMethod("getInstance", Context.class);
      Object gcmInstance = getInstanceMethod.invoke(null, context.getApplicationContext());

      Method registerMethod = gcmInstance.getClass().getMethod("register", String[].class);
      // The cast to Object makes the array the one varargs argument instead of having its elements
      // spread as separate arguments.
      registrationToken = (String) registerMethod.invoke(gcmInstance, (Object)new String[]{senderId});

    } catch (InvocationTargetException e) {
      Log.e(TAG, e, "");
    } catch (IllegalAccessException e) {
      Log.e(TAG, e, "");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e, "");
    } catch (NoSuchMethodException e) {
      Log.e(TAG, e, "");
    }
    return registrationToken;
  }
}
