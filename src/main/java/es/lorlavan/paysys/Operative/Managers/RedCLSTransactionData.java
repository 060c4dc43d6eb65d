/*
 * One operation as the host reports it (state, result, amount, references, card and receipt data, Premia
 * rewards), or the identifiers of an earlier operation that a request refers to.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremiaResponse;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremio;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLinea;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLineaTexto;

import static es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse.attribute;
import static es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse.elements;
import static es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse.text;

/**
 * A mutable holder built in one of three ways: empty, from the identifiers of an earlier operation
 * for a request, or from an operation element of a reply; any field the chosen way does not set
 * stays at its Java default.
 */
public class RedCLSTransactionData {

    // Package-private: the response classes of this package fill them.
    String state;
    String result;
    String responseCode;
    String amount;
    String currency;
    String invoice;
    String order;
    String identifierRTS;
    String contTrans;
    String cardHolder;
    String cardClient;
    String cardBrand;
    String autorizationNumber;
    String idApp;
    String labelApp;
    String operationDate;
    String arc;
    String rateApplied;
    String resVerification;
    String puntosCX;
    /**
     * Boxed so that a reply without the tag gives null, which tells "not reported" apart from
     * false.
     */
    Boolean emvOperation;
    Boolean pinAuthenticated;
    /**
     * Primitive, unlike the two fields above: an absent DCC or TaxFree tag reads as false, because
     * Boolean.parseBoolean(null) is false.
     */
    boolean dcc;
    boolean taxfree;
    /**
     * Null when the reply has no Literales element, or when readPremia finds no Premia content in
     * it.
     */
    RedCLSPremiaResponse premiaResponse;
    String pista1;
    String pista2;
    String tipoTarjetaPrivada;
    /**
     * 0 when the reply has no ModoCaptura tag.
     */
    int modoCaptura;
    String emvData;

    /**
     * Gives an object whose strings are all null and whose flags are false or null;
     * RedCLSRefundResponse starts from one so its getters still work after an error.
     */
    public RedCLSTransactionData() {
    }

    /**
     * An earlier operation, for a request on it (e.g. a refund).
     */
    public RedCLSTransactionData(double amount, String identifierRTS, String order, String invoice) {
        // The ids are kept as given, while the amount goes through setAmount, so a request always
        // carries a two-decimal amount with a dot.
        setAmount(amount);
        this.identifierRTS = identifierRTS;
        this.order = order;
        this.invoice = invoice;
    }

    /**
     * Reads an operation of a host reply; see the tags below. Booleans are "true" / "false".
     */
    RedCLSTransactionData(Element operation) {
        // The tag names mix styles: estado and resultado are lowercase, and the others start with
        // a capital, so a new field must copy the host's exact spelling.
        state = text(operation, "estado");
        result = text(operation, "resultado");
        responseCode = text(operation, "CodigoRespuesta");
        amount = text(operation, "Importe");
        currency = text(operation, "Moneda");
        invoice = text(operation, "Factura");
        order = text(operation, "Pedido");
        identifierRTS = text(operation, "IdentificadorRTS");
        contTrans = text(operation, "ContTrans");
        cardHolder = text(operation, "Titular");
        cardClient = text(operation, "TarjetaCliente");
        cardBrand = text(operation, "MarcaTarjeta");
        autorizationNumber = text(operation, "NumAutorizacion");
        idApp = text(operation, "IdApp");
        labelApp = text(operation, "EtiquetaApp");
        operationDate = text(operation, "FechaOperacion");
        arc = text(operation, "ARC");
        rateApplied = text(operation, "TasaAplicada");
        resVerification = text(operation, "ResVerificacion");
        puntosCX = text(operation, "PuntosCaixa");
        String value = text(operation, "OperacionEMV");
        // Boolean.valueOf gives true only for "true" in any letter case; any other text that is
        // present, such as "1", gives false.
        emvOperation = value == null ? null : Boolean.valueOf(value);
        value = text(operation, "PinAutenticado");
        pinAuthenticated = value == null ? null : Boolean.valueOf(value);
        dcc = Boolean.parseBoolean(text(operation, "DCC"));
        taxfree = Boolean.parseBoolean(text(operation, "TaxFree"));
        pista1 = text(operation, "Pista1");
        pista2 = text(operation, "Pista2");
        tipoTarjetaPrivada = text(operation, "TarjetaPrivadaECI");
        value = text(operation, "ModoCaptura");
        // Whitespace around the number is trimmed first; text that is still not an integer makes
        // Integer.parseInt throw NumberFormatException, which leaves this constructor.
        modoCaptura = value == null ? 0 : Integer.parseInt(value.trim());
        emvData = text(operation, "DatosEMV");
        // Only the first Literales element is read; any further ones are ignored.
        List<Element> literales = elements(operation, "Literales");
        premiaResponse = literales.isEmpty() ? null : readPremia(literales.get(0));
    }

    /**
     * Premia block inside Literales: importeOriginal, descuentoImporte and
     * premios/premio[@posicion]/linea[@tipo, @align]/texto[@fmt, @font] (the text is the printed text).
     */
    private static RedCLSPremiaResponse readPremia(Element literales) {
        // A Literales block with neither a premios element nor a descuentoImporte gives no Premia
        // response at all, even if it has an importeOriginal.
        if (elements(literales, "premios").isEmpty() && text(literales, "descuentoImporte") == null) {
            return null;
        }
        List<RedCLSPremio> premios = new ArrayList<>();
        // Walks premio, then linea, then texto, keeping at each level the order in which elements
        // returns them, so the printed lines follow that order.
        for (Element premio : elements(literales, "premio")) {
            List<RedCLSPremioLinea> lineas = new ArrayList<>();
            for (Element linea : elements(premio, "linea")) {
                List<RedCLSPremioLineaTexto> textos = new ArrayList<>();
                for (Element texto : elements(linea, "texto")) {
                    textos.add(new RedCLSPremioLineaTexto(texto.getTextContent(), attribute(texto, "fmt"), attribute(texto, "font")));
                }
                lineas.add(new RedCLSPremioLinea(attribute(linea, "tipo"), attribute(linea, "align"), textos));
            }
            premios.add(new RedCLSPremio(attribute(premio, "posicion"), lineas));
        }
        // importeOriginal and descuentoImporte are passed on as text, unparsed; either one is
        // whatever text gives for its tag.
        return new RedCLSPremiaResponse(text(literales, "importeOriginal"), text(literales, "descuentoImporte"), premios);
    }

    /**
     * Kept as text with two decimals and a dot: 21.5 gives "21.50".
     */
    public void setAmount(double amount) {
        // Locale.US keeps the decimal point a dot whatever the device locale, where a Spanish
        // locale would write "21,50"; rounding is to two places, so 7 gives "7.00".
        this.amount = String.format(Locale.US, "%.2f", amount);
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    /**
     * "F" when the operation is finished.
     */
    public String getState() {
        return state;
    }

    /**
     * "Autorizada" or "Denegada".
     */
    public String getResult() {
        return result;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getOrder() {
        return order;
    }

    public String getIdentifierRTS() {
        return identifierRTS;
    }

    public String getContTrans() {
        return contTrans;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getCardClient() {
        return cardClient;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getAutorizationNumber() {
        return autorizationNumber;
    }

    public String getIdApp() {
        return idApp;
    }

    public String getLabelApp() {
        return labelApp;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss.s".
     */
    public String getOperationDate() {
        return operationDate;
    }

    public String getArc() {
        return arc;
    }

    public String getRateApplied() {
        return rateApplied;
    }

    public String getResVerification() {
        return resVerification;
    }

    public String getPuntosCX() {
        return puntosCX;
    }

    public Boolean isEmvOperation() {
        return emvOperation;
    }

    public Boolean isPinAuthenticated() {
        return pinAuthenticated;
    }

    public boolean isDCC() {
        return dcc;
    }

    public boolean isTaxfree() {
        return taxfree;
    }

    public RedCLSPremiaResponse getPremiaResponse() {
        return premiaResponse;
    }

    public String getPista1() {
        return pista1;
    }

    public String getPista2() {
        return pista2;
    }

    public String getTipoTarjetaPrivada() {
        return tipoTarjetaPrivada;
    }

    public int getModoCaptura() {
        return modoCaptura;
    }

    public String getEMVData() {
        return emvData;
    }
}
