/*
 * Outcome of reading a private (store) card: its type, tracks, capture mode and EMV data, or an error.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

public class RedCLSReadPrivateCardResponse extends RedCLSGenericOperativeResponse {

    private String tipoTarjetaPrivada;
    private String pista1;
    private String pista2;
    private boolean tarjetaLeida;
    private boolean tarjetaCifrada;
    private int modoCaptura;
    private RedCLSDatosEMV datosEMV;

    public RedCLSReadPrivateCardResponse(RedCLSProcesoErroneoException exception) {
        fillWithException(exception);
    }

    /**
     * tipoTarjetaPrivada: the host's code for the card (TarjetaPrivadaECI), "099" when read without the host.
     * tarjetaCifrada: the pin pad sent the card encrypted, so the host gave the tracks.
     */
    public RedCLSReadPrivateCardResponse(String tipoTarjetaPrivada, String pista1, String pista2, boolean tarjetaLeida,
                                         boolean tarjetaCifrada, int modoCaptura) {
        this(tipoTarjetaPrivada, pista1, pista2, tarjetaLeida, tarjetaCifrada, modoCaptura, null);
    }

    public RedCLSReadPrivateCardResponse(String tipoTarjetaPrivada, String pista1, String pista2, boolean tarjetaLeida,
                                         boolean tarjetaCifrada, int modoCaptura, RedCLSDatosEMV datosEMV) {
        this.tipoTarjetaPrivada = tipoTarjetaPrivada;
        this.pista1 = pista1;
        this.pista2 = pista2;
        this.tarjetaLeida = tarjetaLeida;
        this.tarjetaCifrada = tarjetaCifrada;
        this.modoCaptura = modoCaptura;
        this.datosEMV = datosEMV;
    }

    public void setPista1(String pista1) {
        this.pista1 = pista1;
    }

    public void setPista2(String pista2) {
        this.pista2 = pista2;
    }

    @Override
    public String toString() {
        return "RedCLSReadPrivateCardResponse{status=" + getStatus() + ", msgKO='" + getMsgKO()
                + "', tipoTarjetaPrivada='" + tipoTarjetaPrivada + "', pista1='" + pista1 + "', pista2='" + pista2
                + "', tarjetaLeida=" + tarjetaLeida
                + ", tarjetaCifrada=" + tarjetaCifrada + ", modoCaptura=" + modoCaptura + ", datosEMV=" + datosEMV + '}';
    }
}
