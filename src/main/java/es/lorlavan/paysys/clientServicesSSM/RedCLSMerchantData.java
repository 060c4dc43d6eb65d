/*
 * Gson mapping of one merchant of a login reply: its FUC, whether it accepted the terms and
 * conditions, and its terminals (each in RedCLSTerminalData's own shape).
 */
package es.lorlavan.paysys.clientServicesSSM;

import com.google.gson.annotations.SerializedName;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.util.ArrayList;
import java.util.List;

public class RedCLSMerchantData {
    @SerializedName("fuc")
    private String fuc;
    @SerializedName("aceptaTYC")
    private boolean acceptTYC;
    @SerializedName("terminales")
    private List<RedCLSTerminalData> terminalList = new ArrayList<RedCLSTerminalData>();

    public String getFuc() {
        return fuc;
    }

    public boolean isAcceptTYC() {
        return acceptTYC;
    }

    public List<RedCLSTerminalData> getTerminalList() {
        return terminalList;
    }

    @Override
    public String toString() {
        return "RedCLSMerchantData{fuc='" + fuc + "', acceptTYC=" + acceptTYC + ", terminalList=" + terminalList + '}';
    }
}
