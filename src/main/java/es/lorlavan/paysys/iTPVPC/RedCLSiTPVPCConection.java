/*
 * SOAP client of the iTPVPC services for one terminal. peticioniTPVPC carries the pin pad session
 * messages (validaConfiguracionPinPad, trataOperacionPinPad) and takes the IdSesion of each reply
 * into the message generator, which needs it for every message but 2010. The other petitions post
 * an Operaciones document (cancellation, confirmation, reference payment) to the TPV-PC petition
 * service; msgAnulacion builds the document for an operation on an earlier one.
 */
package es.lorlavan.paysys.iTPVPC;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;
import es.lorlavan.paysys.Operative.RedCLSGenericSoapPetition;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RedCLSiTPVPCConection {

    /**
     * SOAP method and parameter of the TPV-PC petition service, which takes the Operaciones
     * documents.
     */
    public static final String METODO_PETICION = "trataPeticion";
    public static final String PARAMETRO_PETICION = "datoEntrada";

    private static final String TAG = "RedCLSiTPVPCConection";

    private final String url;
    private final String nameSpace;
    private final RedCLSTerminalData terminalData;
    private RedCLSiTPVPCGeneration generation;

    public RedCLSiTPVPCConection(String url, String nameSpace, RedCLSTerminalData terminalData) throws RedCLSProcesoErroneoException {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new RedCLSProcesoErroneoException(e, "URL iTPVPC no valida: " + url, 1008);
        }
        this.url = url;
        this.nameSpace = nameSpace;
        this.terminalData = terminalData;
    }

    public void setiTPVPCGenerator(RedCLSiTPVPCGeneration generation) {
        this.generation = generation;
    }

    /**
     * Sends one iTPVPC message (built with session idSesion) and returns the reply without its
     * envelope. With actualizarSesion, the reply's IdSesion becomes the generator's session.
     */
    public String peticioniTPVPC(String metodo, String parametro, String xml, String idSesion, boolean actualizarSesion) throws RedCLSProcesoErroneoException {
        Log.d(TAG, metodo + " (" + nameSpace + ") sesion " + idSesion + ": " + xml);
        String respuesta = RedCLSGenericSoapPetition.doPetition(metodo, parametro, xml, url);
        Log.d(TAG, "respuesta " + metodo + ": " + respuesta);
        String nuevaSesion = RedCLSXmlParser.parserCampoRespuesta2(respuesta, "IdSesion");
        if (actualizarSesion && generation != null && nuevaSesion != null && !nuevaSesion.isEmpty()) {
            generation.setIdSesion(nuevaSesion);
        }
        return respuesta;
    }

    public String peticionAnulacion(String url, String msg) throws RedCLSProcesoErroneoException {
        return RedCLSGenericSoapPetition.doPetition(METODO_PETICION, PARAMETRO_PETICION, msg, url);
    }

    public String peticionConfirmacion(String url, String xml) throws RedCLSProcesoErroneoException {
        return RedCLSGenericSoapPetition.doPetition(METODO_PETICION, PARAMETRO_PETICION, xml, url);
    }

    public String peticionPagoReferencia(String url, String request) throws RedCLSProcesoErroneoException {
        return RedCLSGenericSoapPetition.doPetition(METODO_PETICION, PARAMETRO_PETICION, request, url);
    }

    /**
     * Operation on an earlier one (idRTS, order) with no amount: e.g. cancelling a payment.
     */
    public String msgAnulacion(int tipoOperacion, String idRTS, String pedido, RedCLSTerminalData terminal) {
        return msgAnulacion(tipoOperacion, idRTS, pedido, terminal, null, null, null);
    }

    public String msgAnulacion(int tipoOperacion, RedCLSTerminalData terminal, RedCLSTransactionData operacion) {
        return msgAnulacion(tipoOperacion, operacion.getIdentifierRTS(), operacion.getOrder(), terminal,
                operacion.getAmount(), operacion.getCurrency(), operacion.getInvoice());
    }

    /**
     * Operation tipoOperacion (RedCLSiTPVPCGeneration.TIPO_OPERACION_*) on the earlier operation
     * idRTS / pedido, in a datosOperacion block.
     */
    public String msgAnulacion(int tipoOperacion, String idRTS, String pedido, RedCLSTerminalData terminal,
                               String importe, String moneda, String factura) {
        return msgOperacion(tipoOperacion, "datosOperacion", new String[]{"identificadorRTS", idRTS, "pedido", pedido},
                terminal, importe, moneda, factura);
    }

    /**
     * Operaciones document: a block (e.g. datosOperacion or datosPago) of name/value pairs, then
     * datosCompra (moneda, importe, comercio, terminal, idTerminal, factura, tipoPago; null values
     * are left out), firma, timestamp and firmaUnica. The firma signs the operation name, the block
     * values, importe, moneda, factura, comercio, terminal, idTerminal, timestamp, firmaUnica and
     * the terminal's merchant key ("" for a null value).
     */
    public String msgOperacion(int tipoOperacion, String bloque, String[] campos, RedCLSTerminalData terminal,
                               String importe, String moneda, String factura) {
        RedCLSTerminalData td = terminal != null ? terminal : terminalData;
        String tipo = tipoOperacionName(tipoOperacion);
        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(new Date());
        StringBuilder sb = new StringBuilder("<Operaciones version=\"6.0\"><operacion><").append(bloque).append('>');
        String[] fields = new String[campos.length / 2 + 10];
        int n = 0;
        fields[n++] = tipo;
        for (int i = 0; i < campos.length; i += 2) {
            tag(sb, campos[i], campos[i + 1]);
            fields[n++] = campos[i + 1];
        }
        sb.append("</").append(bloque).append("><datosCompra>");
        tag(sb, "moneda", moneda);
        tag(sb, "importe", importe);
        tag(sb, "comercio", td.getFuc());
        tag(sb, "terminal", td.getTerminal());
        tag(sb, "idTerminal", td.getIdTerminalE());
        tag(sb, "factura", factura);
        tag(sb, "tipoPago", tipo);
        sb.append("</datosCompra>");
        String[] compra = {importe, moneda, factura, td.getFuc(), td.getTerminal(), td.getIdTerminalE(), timeStamp,
                td.getFirmaUnica(), td.getMerchantKey()};
        System.arraycopy(compra, 0, fields, n, compra.length);
        tag(sb, "firma", RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
        tag(sb, "timestamp", timeStamp);
        tag(sb, "firmaUnica", td.getFirmaUnica());
        return sb.append("</operacion></Operaciones>").toString();
    }

    private static String tipoOperacionName(int tipoOperacion) {
        switch (tipoOperacion) {
            case RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUT_REEMPLAZO:
                return "PREAUT_REEMPLAZO";
            case RedCLSiTPVPCGeneration.TIPO_OPERACION_ANULACION:
                return "ANULACION";
            case RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUTORIZACION_ANULACION:
                return "PREAUTORIZACION_ANULACION";
            case RedCLSiTPVPCGeneration.TIPO_OPERACION_DEVOLUCION:
                return "DEVOLUCION";
            default:
                return "PAGO";
        }
    }

    private static void tag(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append('<').append(name).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(name).append('>');
        }
    }
}
