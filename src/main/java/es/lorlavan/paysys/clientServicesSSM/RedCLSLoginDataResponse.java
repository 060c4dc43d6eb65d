/*
 * Gson mapping of what every login reply carries: result code, description, the session token
 * that later requests (terms, transparent-login access) send back, and the merchants.
 */
package es.lorlavan.paysys.clientServicesSSM;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RedCLSLoginDataResponse {
    @SerializedName("codigo")
    private int code;
    @SerializedName("desc")
    private String desc;
    @SerializedName("token")
    private String token;
    @SerializedName("comercios")
    private List<RedCLSMerchantData> merchantList = new ArrayList<RedCLSMerchantData>();

    public RedCLSLoginDataResponse() {
    }

    /**
     * A reply that carries only a result, e.g. an error found before the server answered.
     */
    public RedCLSLoginDataResponse(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getToken() {
        return token;
    }

    public List<RedCLSMerchantData> getMerchantList() {
        return merchantList;
    }
}
