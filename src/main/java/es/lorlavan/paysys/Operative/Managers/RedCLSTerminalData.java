/*
 * Gson mapping of one terminal of a login reply: merchant (FUC) and terminal numbers, terminal type, services,
 * currency, merchant name and city, and the keys the library signs its requests with.
 */
package es.lorlavan.paysys.Operative.Managers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RedCLSTerminalData {
    @SerializedName("fuc")
    private String fuc;
    @SerializedName("terminal")
    private String terminal;
    @SerializedName("tipo")
    private int type;
    @SerializedName("servicios")
    private List<String> services = new ArrayList<String>();
    @SerializedName("moneda")
    private Integer currency;
    @SerializedName("nombreComercio")
    private String merchantName;
    @SerializedName("ciudad")
    private String city;
    @SerializedName("firmaUnica")
    private String firmaUnica;
    @SerializedName("idTerminal")
    private String idTerminalE;
    /**
     * Secret the requests are signed with.
     */
    @SerializedName("claveComercio")
    private String merchantKey;
    /**
     * The terminal's own key, the one the pin pad session and the PIN request use.
     */
    @SerializedName("claveTerminal")
    private String terminalKey;

    public String getFuc() {
        return fuc;
    }

    public String getTerminal() {
        return terminal;
    }

    public int getType() {
        return type;
    }

    public List<String> getServices() {
        return services;
    }

    /**
     * ISO 4217 numeric code (978 for the euro); null when the login did not give one.
     */
    public Integer getCurrency() {
        return currency;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getCity() {
        return city;
    }

    public String getFirmaUnica() {
        return firmaUnica;
    }

    public String getIdTerminalE() {
        return idTerminalE;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getTerminalKey() {
        return terminalKey;
    }
}
