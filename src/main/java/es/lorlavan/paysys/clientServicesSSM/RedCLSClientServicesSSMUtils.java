/*
 * Small helpers of the SSM client services: the host app's version name.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.pm.PackageManager;

public class RedCLSClientServicesSSMUtils {

    /**
     * Returns the versionName of the app that holds the context, or "" when it has none.
     */
    public static String getVerApp(Context context) {
        try {
            String verApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return verApp != null ? verApp : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
