// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient, written for this
// project's tests and example (the SDK finds it by reflection in im.getsocial.sdk.core.gms.AdvertisingIdClient).
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    /** A fixed id in the advertising-id format (a UUID). */
    public static final String ADVERTISING_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private static volatile boolean limitAdTracking;

    /** Lets a test switch "limit ad tracking" on or off. */
    public static void setLimitAdTrackingEnabled(boolean enabled) {
        limitAdTracking = enabled;
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ADVERTISING_ID, limitAdTracking);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
