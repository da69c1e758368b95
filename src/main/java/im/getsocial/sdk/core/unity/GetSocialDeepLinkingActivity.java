/*
 * Handles a deep-link launch without showing a screen of its own. It prepares the SDK with
 * SubsystemHelper.preInit, forwards the incoming intent to GetSocial, starts the app's launcher
 * activity and then finishes itself.
 */
package im.getsocial.sdk.core.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.util.Log;

public class GetSocialDeepLinkingActivity extends Activity {
    private static String TAG = "GetSocial GetSocialDeepLinkingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        SubsystemHelper.preInit(this);

        Log.v(TAG, "Forward the intent");
        GetSocial.getInstance().onNewIntent(this.getIntent());

        Log.v("GetSocial SDK", "Returning to main activity");
        Intent returningIntent = new Intent(this, getMainActivityClass());
        startActivity(returningIntent);

        finish();
    }

    /**
     * Looks up this package's launcher component and loads its class by name. Any exception,
     * including a package with no launch intent, is logged, and null is returned.
     */
    private Class<?> getMainActivityClass() {
        String packageName = this.getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            return Class.forName(launchIntent.getComponent().getClassName());
        } catch (Exception e) {
            Log.e(TAG, "Unable to find Main Activity Class");
        }
        return null;
    }
}
