/*
 * Gson mapping of the envelope of a JSON service reply: "mensaje" holds the actual reply as a
 * JSON string.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

import com.google.gson.annotations.SerializedName;

public class PetitionData {
    @SerializedName("mensaje")
    private String mensaje;

    public String getMensaje() {
        return mensaje;
    }
}
