/*
 * Fetches Facebook deferred app-link data through reflection, so the Facebook SDK is only needed
 * at run time. A dynamic proxy implements Facebook's CompletionHandler and is passed to the static
 * fetchDeferredAppLinkData. When it is called back, it extracts a token from the link's native URL
 * and hands it to this class's own CompletionHandler. Reflection failures are only logged.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {
    private static final String TAG = "Facebook AppLinkData";

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        try {
            Class<?> completionHandlerClass = Class.forName("com.facebook.applinks.AppLinkData$CompletionHandler");
            Class[] interfaces = new Class[]{completionHandlerClass};
            InvocationHandler ih = new InvocationHandler() {
                @Override
                public final Object invoke(Object proxy, Method method, Object[] args) {
                    // Any method called on the proxy with exactly one non-null argument is treated
                    // as the completion callback. Null link data means there is no deferred link,
                    // and the handler is then not called.
                    if(completionHandler != null && args.length == 1 && args[0] != null) {
                        String token = AppLinkData.parseBundleToken(args[0]);
                        completionHandler.onDeferredAppLinkDataFetched(token);
                    }

                    return null;
                }
            };
            Object completionHandlerProxy = Proxy.newProxyInstance(completionHandlerClass.getClassLoader(), interfaces, ih);
            Class<?> appLinkDataClass = Class.forName("com.facebook.applinks.AppLinkData");
            Method method = appLinkDataClass.getMethod("fetchDeferredAppLinkData", Context.class, completionHandlerClass);
            method.invoke(null, context.getApplicationContext(), completionHandlerProxy);
        } catch (InvocationTargetException e) {
            Log.e(TAG, e, "");
        } catch (IllegalAccessException e) {
            Log.e(TAG, e, "");
        } catch (ClassNotFoundException e) {
            // The Facebook SDK is absent from the app, so only a warning is logged.
            Log.w(TAG, "Failed to find class com.facebook.applinks.AppLinkData, make sure you\'re using Facebook SDK 4.x");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e, "");
        }

    }

    private static String parseBundleToken(Object appLinkData) {
        try {
            Class<?> appLinkDataClass = Class.forName("com.facebook.applinks.AppLinkData");
            Field argumentsField = appLinkDataClass.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            JSONObject arguments = (JSONObject) argumentsField.get(appLinkData);
            String nativeUrl = arguments.getString("com.facebook.platform.APPLINK_NATIVE_URL");
            int tokenStart = nativeUrl.indexOf("=") + 1;
            return nativeUrl.substring(tokenStart, nativeUrl.length());
        } catch (ClassNotFoundException | JSONException | IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, e);
            return null;
        }
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(String token);
    }
}
