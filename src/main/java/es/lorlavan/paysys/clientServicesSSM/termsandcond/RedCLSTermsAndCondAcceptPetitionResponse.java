/*
 * Gson mapping of the reply to a terms acceptance (the inner "mensaje" JSON of the envelope).
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import com.google.gson.annotations.SerializedName;

public class RedCLSTermsAndCondAcceptPetitionResponse {
    @SerializedName("codigo")
    private int code;
    @SerializedName("mensaje")
    private String mensaje;

    public RedCLSTermsAndCondAcceptPetitionResponse(int code, String mensaje) {
        this.code = code;
        this.mensaje = mensaje;
    }

    public int getCode() {
        return code;
    }

    public String getMensaje() {
        return mensaje;
    }
}
