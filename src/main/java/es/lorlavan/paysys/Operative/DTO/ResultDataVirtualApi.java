/*
 * Gson mapping of the result block of a virtual-terminal reply (next to its data block): a code and its
 * description, both left null when their keys are absent.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class ResultDataVirtualApi {

@SerializedName("code")
private String code;

@SerializedName("description")
private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
