/*
 * Provides invite-source labels and package checks that decide whether intent-based invite plugins
 * are offered on this device. The "nativeshare" sentinel counts as installed and enabled without
 * asking the package manager.
 */
package im.getsocial.sdk.core.plugins.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PluginUtils {
    /**
     * Each value is reported, lower-cased, as the "source" property of invite analytics events.
     */
    public enum Source {
        Menu,
        Leaderboard,
        Profile,
        Developer,
        ChatRoomList,
        FriendList
    }

    public static final String NATIVE_SHARE_PACKAGE = "nativeshare";

    public static boolean isPackageInstalled(String packageName, Context context) {
        if (packageName.equals(NATIVE_SHARE_PACKAGE)) {
            return true;
        }

        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Unlike isPackageInstalled, this returns false for an app that is installed but disabled.
     */
    public static boolean isApplicationEnabled(String packageName, Context context) {
        if (packageName.equals(NATIVE_SHARE_PACKAGE)) {
            return true;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo pi;

        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return pi.applicationInfo.enabled;
    }

}
