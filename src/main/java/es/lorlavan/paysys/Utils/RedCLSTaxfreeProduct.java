/*
 * One product of a tax-free document: description, units, VAT type and amount, all as text.
 */
package es.lorlavan.paysys.Utils;

public class RedCLSTaxfreeProduct {

    private final String descripcion;
    private final String cantidad;
    private final String tipoIva;
    private final String importe;

    public RedCLSTaxfreeProduct(String descripcion, String cantidad, String tipoIva, String importe) {
        this.descripcion = descripcion;
        this.cantidad = cantidad;
        this.tipoIva = tipoIva;
        this.importe = importe;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getCantidad() {
        return cantidad;
    }

    public String getTipoIva() {
        return tipoIva;
    }

    public String getImporte() {
        return importe;
    }
}
