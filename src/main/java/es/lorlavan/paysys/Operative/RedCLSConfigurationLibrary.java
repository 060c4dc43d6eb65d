/*
 * Static settings shared across the library: a license string and an environment number, each read
 * and written through static accessors, plus fixed SDK version strings; the private constructor
 * prevents instances.
 */
package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.BuildConfig;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.logger.Logger;

public class RedCLSConfigurationLibrary {

    private static String appLicense;
    /**
     * Stays 2 until setiEntorno is called.
     */
    private static int iEntorno = 2;

    private RedCLSConfigurationLibrary() {}

    public static String getAppLicense() {
        return appLicense;
    }

    /**
     * Appends a fixed build suffix to getVerSdk; the catch branch returns the version followed by
     * a bare hyphen.
     */
    public static String getVerSDKCompilation() {
        try {
            return getVerSdk()+"-"+BuildConfig.BUILD_TIME;
        } catch (Exception e) {
            e.printStackTrace();
            return getVerSdk() + "-";
        }
    }

    public static String getVerSdk() {
        return "2.5.4";
    }

    public static int getiEntorno() {
        return iEntorno;
    }

    public static void setAppLicense(String _sLicense) {
        Logger.writeToFile("setAppLicense: "+_sLicense);
        appLicense = _sLicense;
    }

    /**
     * Besides storing the value, each call also turns off Log debug output and writes the value to
     * the Logger file.
     */
    public static void setiEntorno(int _iEntorno) {
        Log.setLogDebug(false);
        Logger.writeToFile("setiEntorno: "+_iEntorno);
        iEntorno = _iEntorno;
    }
}
