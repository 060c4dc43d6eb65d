/*
 * One Premia reward block: its place on the receipt and its lines.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.util.List;

public class RedCLSPremio {

    private final String posicionTicketPremio;
    private final List<RedCLSPremioLinea> lineas;

    public RedCLSPremio(String posicionTicketPremio, List<RedCLSPremioLinea> lineas) {
        this.posicionTicketPremio = posicionTicketPremio;
        this.lineas = lineas;
    }

    /**
     * Order digit plus whom it is for: "1CO" commerce, "2CL" customer, "3CT" both.
     */
    public String getPosicionTicketPremio() {
        return posicionTicketPremio;
    }

    public List<RedCLSPremioLinea> getLineas() {
        return lineas;
    }
}
