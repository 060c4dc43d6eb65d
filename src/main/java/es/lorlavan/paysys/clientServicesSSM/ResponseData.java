/*
 * Holds the HTTP status of a server reply; RedCLSJSONParser fills it while reading the reply.
 */
package es.lorlavan.paysys.clientServicesSSM;

public class ResponseData {
    private int respuestaHttp;

    public int getRespuestaHttp() {
        return respuestaHttp;
    }

    public void setRespuestaHttp(int respuestaHttp) {
        this.respuestaHttp = respuestaHttp;
    }
}
