/*
 * Gson mapping of the reply to a terms version query (the inner "mensaje" JSON of the envelope).
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import com.google.gson.annotations.SerializedName;

public class RedCLSTermsAndCondQueryVersionResponse {
    @SerializedName("codigo")
    private int code;
    @SerializedName("mensaje")
    private String mensaje;
    @SerializedName("version")
    private String version;

    public RedCLSTermsAndCondQueryVersionResponse(int code, String mensaje) {
        this.code = code;
        this.mensaje = mensaje;
    }

    public int getCode() {
        return code;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getVersion() {
        return version;
    }
}
