/*
 * Static readers of device facts from Build, TelephonyManager, ConnectivityManager, the Bluetooth
 * and NFC adapters and the advertising id client. Nothing is cached, and each call reads its fact
 * again. The Boolean checks that catch exceptions return null when the fact can't be read, which
 * keeps false for a readable "no".
 */
package im.getsocial.sdk.core.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import im.getsocial.sdk.core.gms.AdvertisingIdClient;

import java.util.Locale;

/**
 * Facts about the device, for analytics and referral data. A fact that can't be read is null.
 */
public class SystemInfo {

    public static String getCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
        // Prefers the network's country, upper-cased with the English locale so that the result
        // does not depend on the device locale, for example "de" becomes "DE". With no telephony
        // manager or an empty value, the default locale's country is used instead.
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.ENGLISH);
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when there is no telephony service.
        return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOperatingSystemName() {
        return "Android";
    }

    public static String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static Boolean hasTelephony(Context context) {
        // Reports only whether the device has the telephony feature, not whether a network is
        // reachable.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @SuppressWarnings("deprecation")
    public static Boolean hasWifiConnection(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without Wi-Fi support gives a null NetworkInfo, which counts as false.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifi != null && wifi.isConnected();
        } catch (RuntimeException e) {
            // Null, not false, marks a failed read, for example a SecurityException when the
            // network state permission is missing.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static Boolean hasBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means no Bluetooth hardware and gives false, and a disabled adapter
            // gives false too.
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Boolean hasNfc(Context context) {
        try {
            // Hardware that is present but switched off counts as false, the same as with
            // Bluetooth.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the advertising id once {@link AdvertisingIdClient#getReady(Context)} has read it, else ""
     */
    public static String getIdfa() {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo();
        return info == null ? "" : info.getId();
    }
}
