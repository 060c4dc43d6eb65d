/*
 * Holds a merchant profile's permission flags and offline-operation limits, filled either by Gson
 * through the @SerializedName fields or by the JSONObject constructor. That constructor reads the
 * main flags from a response object. When a second configuration object is passed, it also reads
 * the AFT flag and a nested parametrosOffline block from it. Every key is optional: a missing key
 * leaves its field at the Java default, except permitePreauto and permiteDevolSinOrigin, which
 * default to true. After construction only three public setters, for the offline limits and
 * switch, can change the object.
 */
package es.lorlavan.paysys.Operative.Managers;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSPerfilResponse {
    /**
     * The Gson names match the field names, but the JSONObject constructor reads some flags under
     * other keys (devSinOrig, devMultiCom, entradaManual) and reads the offline values from
     * parametrosOffline, so the two ways of building an instance do not accept the same JSON.
     */
    @SerializedName("esAlipay")
    private boolean esAlipay;
    @SerializedName("permiteDevolMultiCom")
    private boolean permiteDevolMultiCom;
    @SerializedName("permiteEntradaManual")
    private boolean permiteEntradaManual;
    @SerializedName("permitePreauto")
    private boolean permitePreauto;
    @SerializedName("permiteDevolSinOrigin")
    private boolean permiteDevolSinOrigin;
    @SerializedName("permiteDCC")
    private boolean permiteDCC;
    @SerializedName("limOpOff")
    private long limOpOff;
    @SerializedName("permiteOff")
    private boolean permiteOff;
    @SerializedName("importMinTicket")
    private BigDecimal importMinTicket;
    @SerializedName("comercioAFT")
    private  boolean comercioAFT;
    @SerializedName("limImpOff")
    private double limImpOff;
    @SerializedName("initOffline")
    private boolean initOffline;
    @SerializedName("listaAID")
    private List<String> listaAID;
    @SerializedName("maxTotalImporte")
    private double maxTotalImporte;
    @SerializedName("maxTotalOperaciones")
    private long maxTotalOperaciones;
    @SerializedName("paises")
    private List<String> paises;
    @SerializedName("tiempoMaxSesion")
    private long tiempoMaxSesion;
    @SerializedName("ciersIdRTS")
    private String ciersIdRTS;
    @SerializedName("notificationType")
    private String notificationType;

    /**
     * Sets the seven flags and the minimum ticket amount; every offline field keeps its Java
     * default of false, 0 or null.
     */
    RedCLSPerfilResponse(boolean esAlipay, boolean permitePreauto,
                         boolean permiteDevolSinOrigin, boolean permiteDevolMultiCom,
                         boolean permiteEntradaManual, boolean permiteDCC,
                         BigDecimal importMinTicket, boolean esComercioAFT) {
        setEsAlipay(esAlipay);
        setPermitePreauto(permitePreauto);
        setPermiteDevolSinOrigin(permiteDevolSinOrigin);
        setPermiteDevolMultiCom(permiteDevolMultiCom);
        setPermiteEntradaManual(permiteEntradaManual);
        setPermiteDCC(permiteDCC);
        setImportMinTicket(importMinTicket);
        setEsComercioAFT(esComercioAFT);
    }

    /**
     * Leaves every field at its Java default: importMinTicket, the two lists and the two strings
     * stay null unless Gson fills them.
     */
    public RedCLSPerfilResponse() {
    }

    /**
     * Same as passing a null configuration object, so the AFT flag and all offline parameters keep
     * their defaults.
     */
    public RedCLSPerfilResponse(JSONObject responseJsonObject) {
        this(responseJsonObject, null);
    }

    public RedCLSPerfilResponse(JSONObject responseJsonObject, JSONObject terminalSettings) {
        // The keys are read in order inside one try block; a JSONException on any key, such as a
        // value of the wrong type, stops parsing there and denies everything: every flag false and
        // the minimum ticket zero.
        try {
            if (responseJsonObject.has("esAlipay"))
                setEsAlipay(responseJsonObject.getBoolean("esAlipay"));
            if (responseJsonObject.has("permitePreauto"))
                setPermitePreauto(responseJsonObject.getBoolean("permitePreauto"));
            else setPermitePreauto(true);
            // The flag is stored inverted: devSinOrig true gives permiteDevolSinOrigin false,
            // devSinOrig false gives true, and a missing key also gives true.
            if (responseJsonObject.has("devSinOrig"))
                setPermiteDevolSinOrigin(!responseJsonObject.getBoolean("devSinOrig"));
            else setPermiteDevolSinOrigin(true);
            if (responseJsonObject.has("devMultiCom"))
                setPermiteDevolMultiCom(responseJsonObject.getBoolean("devMultiCom"));
            if (responseJsonObject.has("entradaManual"))
                setPermiteEntradaManual(responseJsonObject.getBoolean("entradaManual"));
            if (responseJsonObject.has("permiteDCC"))
                setPermiteDCC(responseJsonObject.getBoolean("permiteDCC"));
            // An empty string under importMinTicket is skipped, leaving the amount null; otherwise
            // the value is read as a double and wrapped with BigDecimal.valueOf, so 1.5 becomes
            // 1.5 rather than the exact binary expansion of the double.
            if (responseJsonObject.has("importMinTicket") && !responseJsonObject.getString("importMinTicket").isEmpty())
                setImportMinTicket(BigDecimal.valueOf(responseJsonObject.getDouble("importMinTicket")));
            // Both lookups in the second object are guarded by the null check, so a missing
            // configuration object only leaves these fields at their defaults.
            if (null != terminalSettings && terminalSettings.has("comercioAFT")) {
                setEsComercioAFT(terminalSettings.getBoolean("comercioAFT"));
            }
            if (null != terminalSettings && terminalSettings.has("parametrosOffline")) {
                JSONObject parametrosOffline = terminalSettings.getJSONObject("parametrosOffline");
                if (parametrosOffline.has("enable"))
                    setPermiteOff(parametrosOffline.getBoolean("enable"));
                if (parametrosOffline.has("initOffline"))
                    initOffline = parametrosOffline.getBoolean("initOffline");
                // The comma-separated string becomes a fixed-size list without trimming: "a, b"
                // gives "a" and " b", and split drops trailing empty items, so "a,b," gives just
                // "a" and "b".
                if(parametrosOffline.has("listaAID"))
                    listaAID = Arrays.asList(parametrosOffline.getString("listaAID").split(","));
                if(parametrosOffline.has("maxImporte"))
                    setLimImpOff(parametrosOffline.getDouble("maxImporte"));
                // The maxFileSize key is what feeds limOpOff, which getLimOpOff returns.
                if(parametrosOffline.has("maxFileSize"))
                    setLimOpOff(parametrosOffline.getLong("maxFileSize"));
                if (parametrosOffline.has("maxTotalImporte"))
                    maxTotalImporte = parametrosOffline.getDouble("maxTotalImporte");
                if (parametrosOffline.has("maxTotalOperaciones"))
                    maxTotalOperaciones = parametrosOffline.getLong("maxTotalOperaciones");
                // Split the same way as listaAID.
                if (parametrosOffline.has("paises"))
                    paises = Arrays.asList(parametrosOffline.getString("paises").split(","));
                if (parametrosOffline.has("tiempoMaxSesion"))
                    tiempoMaxSesion = parametrosOffline.getLong("tiempoMaxSesion");
                if (parametrosOffline.has("ciersIdRTS"))
                    ciersIdRTS = parametrosOffline.getString("ciersIdRTS");
                if (parametrosOffline.has("notificationType"))
                    notificationType = parametrosOffline.getString("notificationType");
            }
        } catch (JSONException ex) {
            esAlipay = permitePreauto = permiteDevolSinOrigin = permiteDevolMultiCom = permiteEntradaManual = permiteDCC
                    = comercioAFT = permiteOff = initOffline = false;
            importMinTicket = BigDecimal.ZERO;
        }
    }

    private void setEsAlipay(boolean esAlipay) {
        this.esAlipay = esAlipay;
    }

    private void setImportMinTicket(BigDecimal importMinTicket) {
        this.importMinTicket = importMinTicket;
    }

    private void setPermiteDevolSinOrigin(boolean permiteDevolSinOrigin) {
        this.permiteDevolSinOrigin = permiteDevolSinOrigin;
    }

    private void setPermitePreauto(boolean permitePreauto) {
        this.permitePreauto = permitePreauto;
    }

    private void setPermiteDCC(boolean permiteDCC) {
        this.permiteDCC = permiteDCC;
    }

    private void setPermiteEntradaManual(boolean permiteEntradaManual) {
        this.permiteEntradaManual = permiteEntradaManual;
    }

    private void setPermiteDevolMultiCom(boolean permiteDevolMultiCom) {
        this.permiteDevolMultiCom = permiteDevolMultiCom;
    }

    private void setEsComercioAFT(boolean esComercioAFT) {
        this.comercioAFT = esComercioAFT;
    }

    /**
     * True only when parametrosOffline carried initOffline true; false otherwise, including when
     * no configuration object was given.
     */
    public boolean canInitOffline() {
        return initOffline;
    }

    public String getCiersIdRTS() {
        return ciersIdRTS;
    }

    public BigDecimal getImportMinTicket() {
        return importMinTicket;
    }

    public double getLimImpOff() {
        return limImpOff;
    }

    public long getLimOpOff() {
        return limOpOff;
    }

    /**
     * Returns the list the object holds, which is null unless parametrosOffline had listaAID; a
     * list built by the constructor is fixed-size, so add or remove on it throws.
     */
    public List<String> getListaAID() {
        return listaAID;
    }

    public double getMaxTotalImporte() {
        return maxTotalImporte;
    }

    public long getMaxTotalOpOff() {
        return maxTotalOperaciones;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public List<String> getPaises() {
        return paises;
    }

    public boolean isEsAlipay() {
        return esAlipay;
    }

    public boolean isEsComercioAFT() {
        return comercioAFT;
    }

    public boolean isPermiteDCC() {
        return permiteDCC;
    }

    public boolean isPermiteDevolMultiCom() {
        return permiteDevolMultiCom;
    }

    public boolean isPermiteDevolSinOrigin() {
        return permiteDevolSinOrigin;
    }

    public boolean isPermiteEntradaManual() {
        return permiteEntradaManual;
    }

    public boolean isPermitePreauto() {
        return permitePreauto;
    }

    public boolean permiteOff() {
        return permiteOff;
    }

    /**
     * These three setters are public, so callers can change the offline limits and switch after
     * parsing; the other fields are set only by the constructors or by Gson.
     */
    public void setLimImpOff(double limImpOff) {
        this.limImpOff = limImpOff;
    }

    public void setLimOpOff(long limOpOff) {
        this.limOpOff = limOpOff;
    }

    public void setPermiteOff(boolean permiteOff) {
        this.permiteOff = permiteOff;
    }

    @Override
    public String toString() {
        // Prints only the eight values that the package-private constructor also sets; the offline
        // fields are left out.
        return "RedCLSPerfilResponse{" +
                "esAlipay=" + isEsAlipay() +
                ", permitePreauto=" + isPermitePreauto() +
                ", permiteDevolSinOrigin=" + isPermiteDevolSinOrigin() +
                ", permiteDevolMultiCom=" + isPermiteDevolMultiCom() +
                ", permiteEntradaManual=" + isPermiteEntradaManual() +
                ", permiteDCC=" + isPermiteDCC() +
                ", importMinTicket=" + getImportMinTicket() +
                ", esComercioAFT=" + isEsComercioAFT() +
                '}';
    }


}
