/*
 * One printed line of a Premia reward: its type, its alignment and its texts.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.util.List;

public class RedCLSPremioLinea {

    private final String tipoLinea;
    private final String alignLinea;
    private final List<RedCLSPremioLineaTexto> listaTextos;

    public RedCLSPremioLinea(String tipoLinea, String alignLinea, List<RedCLSPremioLineaTexto> listaTextos) {
        this.tipoLinea = tipoLinea;
        this.alignLinea = alignLinea;
        this.listaTextos = listaTextos;
    }

    /**
     * "txt", "lbn" (negative), "B0"/"B00" or "B1"/"B01".
     */
    public String getTipoLinea() {
        return tipoLinea;
    }

    /**
     * "left", "center" or "right".
     */
    public String getAlignLinea() {
        return alignLinea;
    }

    public List<RedCLSPremioLineaTexto> getListaTextos() {
        return listaTextos;
    }
}
