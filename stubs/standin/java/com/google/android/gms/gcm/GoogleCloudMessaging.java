// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, written for this project's
// tests and example (the SDK finds it by reflection in im.getsocial.sdk.core.gcm.GoogleCloudMessaging).
// No network: register() returns a token derived from the sender id and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleCloudMessaging {

    private static final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context == null ? "" : context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns "gcm-token-<sender ids joined by ','>-<package>". */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String token = "gcm-token-" + String.join(",", senderIds) + "-" + packageName;
        registrations.add(token);
        return token;
    }

    /** Tokens handed out so far in this class loader (for tests). */
    public static List<String> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }
}
