/*
 * Offline-operation settings and counters kept per device in the "LTPreferences" SharedPreferences:
 * the limits and flags of the merchant profile (savePerfil) and the running offline state.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import es.lorlavan.paysys.Operative.Managers.RedCLSPerfilResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LTPreferences {
    private static final String PREFS_NAME = "LTPreferences";

    private final SharedPreferences prefs;

    private LTPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LTPreferences getInstance(Context context) {
        return new LTPreferences(context);
    }

    /**
     * Stores the offline limits and flags of a merchant profile; the running counters are kept.
     */
    public void savePerfil(RedCLSPerfilResponse perfil) {
        prefs.edit()
                .putBoolean("OE", perfil.permiteOff())
                .putBoolean("Oinit", perfil.canInitOffline())
                .putInt("Ono", (int) perfil.getLimOpOff())
                .putLong("Oi", Double.doubleToLongBits(perfil.getLimImpOff()))
                .putInt("Otno", (int) perfil.getMaxTotalOpOff())
                .putLong("Oti", Double.doubleToLongBits(perfil.getMaxTotalImporte()))
                .putString("Paises", perfil.getPaises() != null ? String.join(",", perfil.getPaises()) : "")
                .putString("Aid", perfil.getListaAID() != null ? String.join(",", perfil.getListaAID()) : "")
                .putString("CiersIdRTS", perfil.getCiersIdRTS() != null ? perfil.getCiersIdRTS() : "")
                .putInt("Ont", perfil.getNotificationType() != null ? Integer.parseInt(perfil.getNotificationType()) : 0)
                .apply();
    }

    /** Offline operations allowed at all. */
    public boolean getOE() {
        return prefs.getBoolean("OE", false);
    }

    /** Pin pad initialisation allowed offline. */
    public boolean getOinit() {
        return prefs.getBoolean("Oinit", false);
    }

    /** Maximum offline operations in one file. */
    public int getOno() {
        return prefs.getInt("Ono", 0);
    }

    /** Maximum amount of one offline operation. */
    public double getOi() {
        return Double.longBitsToDouble(prefs.getLong("Oi", 0));
    }

    /** Maximum number of pending offline operations. */
    public int getOtno() {
        return prefs.getInt("Otno", 0);
    }

    /** Maximum total amount of pending offline operations. */
    public double getOti() {
        return Double.longBitsToDouble(prefs.getLong("Oti", 0));
    }

    /** Total amount of the offline operations made so far. */
    public double getOtia() {
        return Double.longBitsToDouble(prefs.getLong("Otia", 0));
    }

    public void saveOtia(double otia) {
        prefs.edit().putLong("Otia", Double.doubleToLongBits(otia)).apply();
    }

    /** Countries accepted offline. */
    public List<String> getPaisesList() {
        return splitList(prefs.getString("Paises", ""));
    }

    /** Card application ids (AID) accepted offline. */
    public List<String> getAidList() {
        return splitList(prefs.getString("Aid", ""));
    }

    /** Prefix of the RTS ids given to offline operations. */
    public String getCiersIdRTS() {
        return prefs.getString("CiersIdRTS", "");
    }

    /** How offline files are sent: 0 the whole file at once. */
    public int getOnt() {
        return prefs.getInt("Ont", 0);
    }

    /** Stamp of the last offline operation. */
    public void saveOO(String oo) {
        prefs.edit().putString("OO", oo).apply();
    }

    /** Increments the offline operation counter and returns its new value. */
    public int saveOic() {
        int oic = prefs.getInt("Oic", 0) + 1;
        prefs.edit().putInt("Oic", oic).apply();
        return oic;
    }

    /** RTS id of the last offline operation. */
    public void saveOrts(String orts) {
        prefs.edit().putString("Orts", orts).apply();
    }

    /** Last offline number used (six digits), null when none was used yet. */
    public String getONA() {
        return prefs.getString("ONA", null);
    }

    public void saveONA(String ona) {
        prefs.edit().putString("ONA", ona).apply();
    }

    /** Offline parameters message last sent to the pin pad, null when none was stored. */
    public byte[] getO3() {
        String o3 = prefs.getString("O3", null);
        return o3 != null ? Base64.decode(o3, Base64.NO_WRAP) : null;
    }

    public void saveO3(byte[] o3) {
        prefs.edit().putString("O3", Base64.encodeToString(o3, Base64.NO_WRAP)).apply();
    }

    /** Transparent login credential of this device, null when transparent login is not active. */
    public String getTokenLT() {
        return prefs.getString("TokenLT", null);
    }

    public void saveTokenLT(String tokenLT) {
        prefs.edit().putString("TokenLT", tokenLT).apply();
    }

    private static List<String> splitList(String value) {
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }
}
