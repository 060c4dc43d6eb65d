/*
 * Gson mapping of the user-and-password (SSM) login reply: the common login fields plus the
 * server's message text.
 */
package es.lorlavan.paysys.clientServicesSSM;

import com.google.gson.annotations.SerializedName;

public class RedCLSLoginSsmResponse extends RedCLSLoginDataResponse {
    @SerializedName("mensaje")
    private String mensaje;

    public RedCLSLoginSsmResponse() {
    }

    public RedCLSLoginSsmResponse(int code, String mensaje) {
        super(code, mensaje);
        this.mensaje = mensaje;
    }

    public String getMensaje() {
        return mensaje;
    }
}
