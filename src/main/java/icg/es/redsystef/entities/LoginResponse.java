/*
 * Outcome of either login path (transparent or user and password), in one shape.
 */
package icg.es.redsystef.entities;

import java.util.List;

import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;

/**
 * Plain holder with no constructor logic: code defaults to 0 and desc to null until the login path
 * sets them.
 */
public class LoginResponse {

    private int code;
    private List<RedCLSMerchantData> merchantList;
    private String desc;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Null until setMerchantList runs, so callers must check before iterating; the list passed in
     * is stored by reference.
     */
    public List<RedCLSMerchantData> getMerchantList() {
        return merchantList;
    }

    public void setMerchantList(List<RedCLSMerchantData> merchantList) {
        this.merchantList = merchantList;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
