/*
 * Library constants: whether this Android device is itself a payment terminal with the card reader built in.
 */
package es.lorlavan.paysys.Utils;

import android.os.Build;

public class RedCLSConstantes {

    /**
     * Makers of Android payment terminals that carry the pin pad in the same device.
     */
    private static final String[] FABRICANTES_ALL_IN_ONE = {"PAX", "Ingenico", "Verifone", "Newland", "Sunmi", "Castles"};

    private RedCLSConstantes() {}

    public static boolean isAllinOneDevice() {
        for (String fabricante : FABRICANTES_ALL_IN_ONE) {
            if (fabricante.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }
}
