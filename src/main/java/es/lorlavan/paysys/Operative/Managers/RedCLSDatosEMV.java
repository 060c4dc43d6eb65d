/*
 * EMV data of a card read: tag ("9F02", "5F24"...) to value, both as hex text.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.Map;

public class RedCLSDatosEMV {

    private final Map<String, String> tags;

    public RedCLSDatosEMV(Map<String, String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "RedCLSDatosEMV" + tags;
    }
}
