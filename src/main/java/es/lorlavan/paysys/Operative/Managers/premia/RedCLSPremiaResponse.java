/*
 * Premia rewards of a sale: the amount before the discount, the discount and the reward blocks to print.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.util.List;

public class RedCLSPremiaResponse {

    private final String importeOriginal;
    private final String descuentoImporte;
    private final List<RedCLSPremio> premios;

    public RedCLSPremiaResponse(String importeOriginal, String descuentoImporte, List<RedCLSPremio> premios) {
        this.importeOriginal = importeOriginal;
        this.descuentoImporte = descuentoImporte;
        this.premios = premios;
    }

    public String getImporteOriginal() {
        return importeOriginal;
    }

    public String getDescuentoImporte() {
        return descuentoImporte;
    }

    public List<RedCLSPremio> getPremios() {
        return premios;
    }
}
