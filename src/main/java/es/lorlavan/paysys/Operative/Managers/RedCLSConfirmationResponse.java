/*
 * Outcome of a preauthorisation confirmation: the host's result, or an error.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;

public class RedCLSConfirmationResponse extends RedCLSGenericOperativeResponse {

    private String result;

    /**
     * The host's XML reply (its resultado: "Autorizada" or "Denegada"). An empty or error reply (a Codigo
     * other than "0", with Descripcion or mensaje) gives status 1008.
     */
    public RedCLSConfirmationResponse(String response) {
        Element reply = parseXml(response);
        if (!fillWithReplyError(reply, 1008)) {
            result = text(reply, "resultado");
        }
    }

    @Override
    public String toString() {
        return "RedCLSConfirmationResponse{status=" + getStatus() + ", msgKO='" + getMsgKO() + "', result='" + result + "'}";
    }
}
