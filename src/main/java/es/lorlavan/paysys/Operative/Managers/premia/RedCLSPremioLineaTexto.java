/*
 * One text of a Premia line, with its format letters and font.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

public class RedCLSPremioLineaTexto {

    private final String textoLinea;
    private final String fmt;
    private final String font;

    public RedCLSPremioLineaTexto(String textoLinea, String fmt, String font) {
        this.textoLinea = textoLinea;
        this.fmt = fmt;
        this.font = font;
    }

    public String getTextoLinea() {
        return textoLinea;
    }

    /**
     * Format letters n, c, s, h and w, in any combination.
     */
    public String getFmt() {
        return fmt;
    }

    public String getFont() {
        return font;
    }
}
