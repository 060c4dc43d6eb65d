/*
 * Outcome of a taps query: the service's JSON reply, or an error.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.json.JSONException;
import org.json.JSONObject;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

public class RedCLSQueryTapsResponse extends RedCLSGenericOperativeResponse {

    private String response;

    /**
     * The JSON reply: responseCode ("0" when done, else the status) and responseDescription (msgKO). A reply
     * that is not such JSON gives status 1008.
     */
    public RedCLSQueryTapsResponse(String response) {
        this.response = response;
        try {
            JSONObject json = new JSONObject(response);
            setStatus(Integer.parseInt(json.getString("responseCode")));
            if (getStatus() != 0) {
                setMsgKO(json.optString("responseDescription", null));
            }
        } catch (JSONException | RuntimeException e) {
            fillWithException(new RedCLSProcesoErroneoException("Respuesta de taps no valida", 1008));
        }
    }

    public RedCLSQueryTapsResponse(RedCLSProcesoErroneoException exception) {
        fillWithException(exception);
    }

    @Override
    public String toString() {
        return "RedCLSQueryTapsResponse{status=" + getStatus() + ", msgKO='" + getMsgKO() + "', response='" + response + "'}";
    }
}
