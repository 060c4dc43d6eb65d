/*
 * Outcome of a tax-free request: the document the host issued (merchant, sale, amounts, refund, products), or an
 * error.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;

/**
 * Either constructor leaves the object usable: after an error reply or an exception, the field map
 * and product list stay empty, so every field getter returns null.
 */
public class RedCLSTaxfreeResponse extends RedCLSGenericOperativeResponse {

    /**
     * These are the element names read from the reply, and each is also the key its getter looks
     * up; a new field needs its name here and a getter using the same spelling.
     */
    private static final String[] CAMPOS = {"nombre_comercio", "comercio", "terminal", "direccion", "localidad",
            "provincia", "codPostal", "cif", "factura", "identificadorRTS", "fechaOperacion", "horaOperacion",
            "baseImponible", "importe", "cuota", "comisionIva", "importeDevolver", "paisTitular"};

    /**
     * Holds, for each name in CAMPOS, whatever text read for it in a successful reply.
     */
    private final Map<String, String> campos = new HashMap<>();
    private final List<RedCLSTaxfreeProduct> products = new ArrayList<>();

    /**
     * The host's XML reply: one element per field, named as its getter without "get" (nombre_comercio,
     * comercio, ..., paisTitular), and one producto per product, as in the request (attributes descripcion,
     * cantidad and tipoIva, the amount as text). An error reply (a Codigo other than "0") gives status 45.
     */
    public RedCLSTaxfreeResponse(String response) {
        Element reply = parseXml(response);
        // An error reply has already set status 45 and its message; returning here skips all
        // parsing, so no field or product is read from it.
        if (fillWithReplyError(reply, 45)) {
            return;
        }
        for (String campo : CAMPOS) {
            campos.put(campo, text(reply, campo));
        }
        // Products keep the order in which elements returns them; the amount is the element's
        // whole text content, while the other three values are attributes.
        for (Element producto : elements(reply, "producto")) {
            products.add(new RedCLSTaxfreeProduct(attribute(producto, "descripcion"), attribute(producto, "cantidad"),
                    attribute(producto, "tipoIva"), producto.getTextContent()));
        }
    }

    /**
     * Used for failures that happen before any reply exists, such as the manager's status 45 when
     * the request did not reach the server.
     */
    public RedCLSTaxfreeResponse(RedCLSProcesoErroneoException exception) {
        fillWithException(exception);
    }

    public String getNombre_comercio() {
        return campos.get("nombre_comercio");
    }

    public String getComercio() {
        return campos.get("comercio");
    }

    public String getTerminal() {
        return campos.get("terminal");
    }

    public String getDireccion() {
        return campos.get("direccion");
    }

    public String getLocalidad() {
        return campos.get("localidad");
    }

    public String getProvincia() {
        return campos.get("provincia");
    }

    public String getCodPostal() {
        return campos.get("codPostal");
    }

    public String getCif() {
        return campos.get("cif");
    }

    public String getFactura() {
        return campos.get("factura");
    }

    public String getIdentificadorRTS() {
        return campos.get("identificadorRTS");
    }

    public String getFechaOperacion() {
        return campos.get("fechaOperacion");
    }

    public String getHoraOperacion() {
        return campos.get("horaOperacion");
    }

    public String getBaseImponible() {
        return campos.get("baseImponible");
    }

    public String getImporte() {
        return campos.get("importe");
    }

    public String getCuota() {
        return campos.get("cuota");
    }

    public String getComisionIva() {
        return campos.get("comisionIva");
    }

    public String getImporteDevolver() {
        return campos.get("importeDevolver");
    }

    public String getPaisTitular() {
        return campos.get("paisTitular");
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes this response.
     */
    public List<RedCLSTaxfreeProduct> getProducts() {
        return products;
    }
}
