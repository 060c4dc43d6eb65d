/*
 * Payment gateways that ElectronicPaymentConfiguration.gatewayName can name.
 */
package icg.es.redsystef.entities;

public enum Gateway {
    Servired("Comercia Global Payments"),
    LorlavanAlipay("Lorlavan Alipay");

    private final String name;

    Gateway(String name) {
        this.name = name;
    }

    /**
     * Returns the display text, e.g. "Lorlavan Alipay"; ElectronicPaymentConfiguration.gatewayName
     * holds this text rather than the constant's name.
     */
    public String getName() {
        return name;
    }
}
