/*
 * Same result-plus-data shape as InfoVirtualApi, except that data maps to a single
 * OperationsVirtualApi instead of a list. It fits replies that carry one operation, and missing
 * keys leave the fields null.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class InfoVirtualApiDetalle {

@SerializedName("result")
private ResultDataVirtualApi result;

@SerializedName("data")
private OperationsVirtualApi data;

    public OperationsVirtualApi getData() {
        return data;
    }

    public ResultDataVirtualApi getResult() {
        return result;
    }

    public void setData(OperationsVirtualApi data) {
        this.data = data;
    }

    public void setResult(ResultDataVirtualApi result) {
        this.result = result;
    }
}
