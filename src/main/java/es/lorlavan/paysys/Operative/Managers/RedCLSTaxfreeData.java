/*
 * A tax-free document request for a sale: the products, the holder's country, the sale's RTS id, merchant,
 * terminal, amount and currency.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.List;

import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;

/**
 * Immutable after construction: each value is kept exactly as the caller passed it, with no
 * checks, and the whole object is handed to RedCLSiTPVPCGeneration.MSG_TAXFREE.
 */
public class RedCLSTaxfreeData {

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show
     * through getProducts.
     */
    private final List<RedCLSTaxfreeProduct> products;
    private final String paisTitular;
    private final String identificadorRTS;
    private final String comercio;
    private final String terminal;
    /**
     * Amount and currency are already text here; no formatting or default is applied to them,
     * unlike the refund path, which falls back to 978.
     */
    private final String importe;
    private final String moneda;

    public RedCLSTaxfreeData(List<RedCLSTaxfreeProduct> products, String paisTitular, String identificadorRTS,
                             String comercio, String terminal, String importe, String moneda) {
        this.products = products;
        this.paisTitular = paisTitular;
        this.identificadorRTS = identificadorRTS;
        this.comercio = comercio;
        this.terminal = terminal;
        this.importe = importe;
        this.moneda = moneda;
    }

    public List<RedCLSTaxfreeProduct> getProducts() {
        return products;
    }

    public String getPaisTitular() {
        return paisTitular;
    }

    public String getIdentificadorRTS() {
        return identificadorRTS;
    }

    public String getComercio() {
        return comercio;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getImporte() {
        return importe;
    }

    public String getMoneda() {
        return moneda;
    }
}
