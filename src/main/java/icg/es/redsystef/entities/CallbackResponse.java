/*
 * Answer that the gateway listener fills during onUserResponse (the QR text, the tax-free
 * document), read back by Servired as soon as the call returns.
 */
package icg.es.redsystef.entities;

public class CallbackResponse {

    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
