// Stand-in for the Facebook SDK's com.facebook.applinks.AppLinkData, written for this project's tests and example
// (the SDK finds it by reflection in im.getsocial.sdk.core.util.AppLinkData, which reads the private field
// "arguments" as an org.json.JSONObject, as in Facebook SDK 4.x, and its "com.facebook.platform.APPLINK_NATIVE_URL").
package com.facebook.applinks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {

    public static final String ARGUMENTS_NATIVE_URL = "com.facebook.platform.APPLINK_NATIVE_URL";

    private static volatile String deferredNativeUrl;

    private JSONObject arguments;

    /** Sets the deferred app link URL the next fetches return; null (the default) means there is none. */
    public static void setDeferredAppLinkUrl(String url) {
        deferredNativeUrl = url;
    }

    /** Calls the handler at once with the app link data, or with null when no URL is set (as Facebook does). */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        String url = deferredNativeUrl;
        AppLinkData data = null;
        if (url != null) {
            data = new AppLinkData();
            data.arguments = new JSONObject();
            try {
                data.arguments.put(ARGUMENTS_NATIVE_URL, url);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        completionHandler.onDeferredAppLinkDataFetched(data);
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
