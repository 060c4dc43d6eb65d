/*
 * The deferred-payment options the host offers for a card operation, for the cardholder to choose one.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class RedCLSDeferPaymentData {

    private final Map<String, String> opciones = new LinkedHashMap<>();

    /**
     * xml is the host's reply offering the options, one OpcionAplazamiento element each: its codigo
     * attribute is the option's code and its text the option as shown. tipo is the card message the
     * operation goes on from (1: 0100, 2: 0010, 3: 0200); the options read the same for all.
     */
    public RedCLSDeferPaymentData(String xml, int tipo) {
        for (Element opcion : RedCLSGenericOperativeResponse.elements(RedCLSGenericOperativeResponse.parseXml(xml), "OpcionAplazamiento")) {
            opciones.put(opcion.getAttribute("codigo"), opcion.getTextContent());
        }
    }

    /**
     * The options offered: code to text.
     */
    public Map<String, String> getOpciones() {
        return opciones;
    }

    /**
     * True when the selection is not one of the codes offered (null, the cancellation, included).
     */
    public boolean isInvalidSelection(String selection) {
        return selection == null || !opciones.containsKey(selection);
    }
}
