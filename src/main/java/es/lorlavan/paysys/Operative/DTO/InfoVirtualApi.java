/*
 * Top-level Gson mapping of a JSON object with a result block and a data block, where data is a
 * DataVirtualApi holding the operation list. Either field stays null when its key is missing.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class InfoVirtualApi {

@SerializedName("result")
private ResultDataVirtualApi result;

@SerializedName("data")
private DataVirtualApi data;

    public DataVirtualApi getData() {
        return data;
    }

    public ResultDataVirtualApi getResult() {
        return result;
    }

    public void setData(DataVirtualApi data) {
        this.data = data;
    }

    public void setResult(ResultDataVirtualApi result) {
        this.result = result;
    }

}
