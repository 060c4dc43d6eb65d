/*
 * Payment server stand-in: one HTTPS server on 127.0.0.1:443 that answers every payment-server endpoint the SDK
 * calls (all host names of the production URLs, told apart by path), from standin.properties and what it keeps.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers the SDK's payment calls from settings and in-memory state. atender reads each body and,
 * holding the class lock so handlers run one at a time, responder picks a handler by path suffix.
 * A SOAP call is unwrapped from Envelope, Body, method and parameter, where the inner document is
 * a child element or escaped XML text, and the reply string is escaped back into the method's
 * Return element. Pin pad calls need an IdSesion from validaConfiguracionPinPad first, and
 * challenge, profile, terminal settings and terms calls need a token from inicialization.
 * Operations live only in the operaciones list, which later refunds, cancellations, queries, taps
 * and tax-free requests read.
 */
public class StandIn {

    private static final char[] CLAVE_ALMACEN = "standin".toCharArray();

    private static final Properties ajustes = new Properties();
    /** Every operation done, in order. */
    private static final List<Operacion> operaciones = new ArrayList<>();
    /** IdSesion -> terminal ("fuc-terminal"). */
    private static final Map<String, String> sesiones = new HashMap<>();
    /** IdSesion -> operation waiting for the next step (currency choice, DCC, deferral). */
    private static final Map<String, Operacion> pendientes = new HashMap<>();
    /** IdSesion -> software blocks sent. */
    private static final Map<String, Integer> descargas = new HashMap<>();
    /** Terminals whose initialisation action of the settings was already answered. */
    private static final Set<String> inicioHecho = new HashSet<>();
    /** Session tokens of the sign-in and transparent-login credentials (tokenLT): each -> its terminals. */
    private static final Map<String, List<String>> tokens = new HashMap<>();
    private static final Map<String, List<String>> credenciales = new HashMap<>();
    private static final SecureRandom azar = new SecureRandom();
    private static HttpsServer servidor;
    private static int secuencia;

    /**
     * Starts the server once; a port already bound (by another run, or this class in another class loader)
     * counts as running. The server's threads are daemons.
     */
    public static synchronized void start() {
        if (servidor != null) {
            return;
        }
        Exception[] fallo = new Exception[1];
        Thread hilo = new Thread(() -> {
            try {
                arrancar();
            } catch (BindException e) {
                // already running
            } catch (Exception e) {
                fallo[0] = e;
            }
        });
        // threads started from a daemon thread are daemons too
        hilo.setDaemon(true);
        hilo.start();
        try {
            hilo.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (fallo[0] != null) {
            throw new IllegalStateException("standin: " + fallo[0], fallo[0]);
        }
    }

    public static void main(String[] args) throws Exception {
        arrancar();
        System.out.println("standin: https://127.0.0.1:443");
    }

    private static void arrancar() throws Exception {
        try (Reader in = new FileReader(System.getProperty("standin.settings", "stubs/standin/standin.properties"))) {
            ajustes.load(in);
        }
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/standin.p12"))) {
            almacen.load(in, CLAVE_ALMACEN);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, CLAVE_ALMACEN);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", StandIn::atender);
        s.start();
        servidor = s;
    }

    // ───────────────────────────── HTTP ─────────────────────────────

    private static void atender(HttpExchange ex) throws IOException {
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(leido);
        }
        String ruta = ex.getRequestURI().getPath();
        String cuerpo = leido.toString(StandardCharsets.UTF_8.name());
        Respuesta r;
        try {
            synchronized (StandIn.class) {
                r = responder(ruta, cuerpo);
            }
        } catch (Exception e) {
            r = new Respuesta(500, "text/plain", "standin: " + e);
        }
        byte[] datos = r.cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.tipo + "; charset=utf-8");
        ex.sendResponseHeaders(r.estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }

    private static Respuesta responder(String ruta, String cuerpo) throws Exception {
        if (ruta.endsWith("/SerClsWSiTPVPC") || ruta.endsWith("/SerClsWSPeticionSOAP")
                || ruta.endsWith("/SerClsWSOperTaxFree") || ruta.endsWith("/SerClsWSConsulta")) {
            Element sobre = xml(cuerpo);
            Element metodo = hijos(primero(sobre, "Body")).get(0);
            Element parametro = hijos(metodo).get(0);
            List<Element> documento = hijos(parametro);
            Element peticion = documento.isEmpty() ? xml(parametro.getTextContent().trim()) : documento.get(0);
            String nombre = metodo.getTagName().replaceFirst(".*:", "");
            String xml;
            if (nombre.equals("validaConfiguracionPinPad")) {
                xml = inicializacion(peticion);
            } else if (nombre.equals("trataOperacionPinPad")) {
                xml = operacionPinPad(peticion);
            } else if (ruta.endsWith("/SerClsWSOperTaxFree")) {
                xml = taxfree(peticion);
            } else if (ruta.endsWith("/SerClsWSConsulta")) {
                xml = consulta(peticion);
            } else {
                xml = operacionSobreOtra(peticion);
            }
            return new Respuesta(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
                    + nombre + "Response><" + nombre + "Return>" + esc(xml) + "</" + nombre + "Return></" + nombre
                    + "Response></soapenv:Body></soapenv:Envelope>");
        }
        if (ruta.endsWith("/tpvpc/v2/inicialization")) {
            return json(inicioSesion(JsonParser.parseString(cuerpo).getAsJsonObject()));
        }
        if (ruta.endsWith("/tpvpc/v2/challenge")) {
            return json(loginTransparente(JsonParser.parseString(cuerpo).getAsJsonObject()));
        }
        if (ruta.endsWith("/perfilEntidad") || ruta.endsWith("/tpvpc/v1/terminalsettings")) {
            List<String> sesion = tokens.get(cadena(JsonParser.parseString(cuerpo).getAsJsonObject(), "token"));
            return sesion == null || sesion.isEmpty() ? new Respuesta(401, "application/json", "{\"codigo\":27,\"desc\":\"Sesion no valida\"}")
                    : json(ruta.endsWith("/perfilEntidad") ? perfil(sesion.get(0)) : ajustesTerminal(sesion.get(0)));
        }
        if (ruta.endsWith("/tpvpc/v1/taps")) {
            return json(taps(JsonParser.parseString(cuerpo).getAsJsonObject()));
        }
        if (ruta.endsWith("/storechain/pin/generate")) {
            return json(generarPin(JsonParser.parseString(cuerpo).getAsJsonObject()));
        }
        if (ruta.endsWith("/tpvpcOffline/v2/uploadFile")) {
            return ficheroOffline(JsonParser.parseString(cuerpo).getAsJsonObject());
        }
        if (ruta.endsWith("/TYCController/aceptaTerminos") || ruta.endsWith("/TYCController/consultaTerminos")) {
            JsonObject interior = terminos(ruta.endsWith("aceptaTerminos"), JsonParser.parseString(formulario(cuerpo, "datoEntrada")).getAsJsonObject());
            JsonObject sobre = new JsonObject();
            sobre.addProperty("mensaje", interior.toString());
            return json(sobre);
        }
        return new Respuesta(404, "text/plain", "standin: no service at " + ruta);
    }

    // ───────────────────────────── iTPVPC: pin pad initialisation ─────────────────────────────

    /**
     * validaConfiguracionPinPad: 2010 opens a session (IdSesion) and answers the terminal's initialisation action
     * (settings accionInicio, answered once, then 1 = done); 2012/2013 (key load) and 4011/4012 (software download)
     * go on inside the session.
     */
    private static String inicializacion(Element pet) {
        String terminal = terminalDe(pet);
        String error = comprobarPeticion(pet, terminal);
        if (error != null) {
            return error;
        }
        String idSesion = texto(pet, "IdSesion");
        StringBuilder r = new StringBuilder("<RespuestaiTPVPC>");
        if (idSesion == null) {
            idSesion = String.format("%032x", new java.math.BigInteger(128, azar));
            sesiones.put(idSesion, terminal);
            int accion = inicioHecho.add(terminal) ? Integer.parseInt(ajuste(terminal, "accionInicio", "1")) : 1;
            tag(r, "IdSesion", idSesion);
            switch (accion) {
                case 2: // parameter update: the offline limits of the profile go to the pin pad in a 3000
                    pinPad(r, 2, "3000", parametrosOffline(terminal), null);
                    break;
                case 3: // key load: first key block in a 2002
                    pinPad(r, 3, "2002", bloqueClave(terminal, 1), null);
                    break;
                case 4: // software download: 4001 announces the software and its blocks
                    pinPad(r, 4, "4001", String.format("%-8s%-6s%04d", ajuste(terminal, "software", "APPPUP01"),
                            ajuste(terminal, "versionSoftware", "010203"), bloquesSoftware(terminal)), null);
                    break;
                case 99:
                    return error("TPV-PC_EMV0006", "Terminal no operativo. Sin claves simetricas", idSesion);
                default:
                    pinPad(r, 1, null, null, null);
            }
            return r.append("</RespuestaiTPVPC>").toString();
        }
        tag(r, "IdSesion", idSesion);
        String msg = hexATexto(texto(pet, "MsgPinPad"));
        String id = msg.length() >= 4 ? msg.substring(0, 4) : "";
        switch (id) {
            case "2012": // second key block
                pinPad(r, 3, "2003", bloqueClave(terminal, 2), null);
                break;
            case "2013": // keys loaded: nothing more for the pin pad
                break;
            case "": // end of the key load
                pinPad(r, 3, null, null, null);
                break;
            case "4011":
            case "4012":
                // blocks "nnnnNNNN" + data until the pin pad says it has them all (4012 estado 0), then 4003
                int bloques = bloquesSoftware(terminal);
                int enviados = id.equals("4011") ? 0 : descargas.getOrDefault(idSesion, bloques);
                if (enviados >= bloques || msg.length() > 8 && id.equals("4012") && msg.charAt(8) == '0') {
                    descargas.remove(idSesion);
                    pinPad(r, 4, "4003", ajuste(terminal, "software", "APPPUP01"), null);
                } else {
                    descargas.put(idSesion, ++enviados);
                    pinPad(r, 4, "4002", String.format("%04d%04d", enviados, bloques)
                            + sha256(terminal + enviados).substring(0, 32), null);
                }
                break;
            default:
                return error("TPV-PC0020", "Mensaje de inicializacion no esperado: " + id, idSesion);
        }
        return r.append("</RespuestaiTPVPC>").toString();
    }

    // ───────────────────────────── iTPVPC: card operations ─────────────────────────────

    /**
     * trataOperacionPinPad: a card message (0100, 0102, 0010, 0200, 0400) is authorised or denied by the rules of
     * the settings and kept; 0101 (or the signature, 0040) ends an EMV operation; 0320 is a private card read; an
     * offline operation sent again is stored. The answer to a card message is the terminal's accionOperacion (5 for
     * EMV, 0 for the others; 6 currency choice, 7 DCC, 16 authorised for the pin pad, 20 deferred payment, 24 PIN
     * online, 99 error), the follow-up request then authorises.
     */
    private static String operacionPinPad(Element pet) {
        String terminal = terminalDe(pet);
        String error = comprobarPeticion(pet, terminal);
        if (error != null) {
            return error;
        }
        String idSesion = texto(pet, "IdSesion");
        if (idSesion == null || !terminal.equals(sesiones.get(idSesion))) {
            return error("TPV-PC0013", "Sesion no valida, inicialice el pin pad", null);
        }
        String msg = hexATexto(texto(pet, "MsgPinPad"));
        String id = msg.length() >= 4 ? msg.substring(0, 4) : "";
        Map<String, String> campos = camposPad(msg);
        StringBuilder r = new StringBuilder("<RespuestaiTPVPC>");
        tag(r, "IdSesion", idSesion);
        if (texto(pet, "IdRTSOffline") != null) {
            Operacion op = operacionOffline(terminal, texto(pet, "IdRTSOffline"), texto(pet, "PedidoOffline"),
                    texto(pet, "NumAutoOffline"), importe(texto(pet, "Importe")), texto(pet, "Moneda"));
            pinPad(r, 0, null, null, op.rts);
            return resultado(r, op, false).append("</RespuestaiTPVPC>").toString();
        }
        if (id.equals("0320")) { // private card read: the tracks the card holds
            tag(r, "Pista1", campos.get("pista1"));
            tag(r, "Pista2", campos.get("pista2"));
            tag(r, "TarjetaPrivadaECI", campos.get("tipotarjeta"));
            return r.append("</RespuestaiTPVPC>").toString();
        }
        if (id.equals("0101") || id.equals("0040")) { // the card's last answer, or the cardholder's signature
            Operacion op = buscar(texto(pet, "IdentificadorRTS"));
            if (op == null) {
                return error("TPV-PC0030", "Operacion no encontrada", idSesion);
            }
            // the card's final cryptogram: anything but a TC (9F27 = 4x) turns an authorisation down
            String criptograma = tlv(campos.get("peta")).get("9F27");
            if (criptograma != null && !criptograma.startsWith("4") && op.autorizada()) {
                op.resultado = "Denegada";
                op.codigoRespuesta = "0190";
            }
            pinPad(r, -1, null, null, op.rts);
            return resultado(r, op, false).append("</RespuestaiTPVPC>").toString();
        }
        Operacion op = pendientes.remove(idSesion);
        boolean seguimiento = op != null && (texto(pet, "Accion") != null || texto(pet, "MonedaTitular") != null
                || texto(pet, "OpcionPago") != null);
        if (!seguimiento) {
            if (!campos.containsKey("bin") && !campos.containsKey("pista2") && !campos.containsKey("numerotarjeta")
                    && !campos.containsKey("peta")) {
                return error("TPV-PC0020", "Mensaje de operacion no esperado: " + id, idSesion);
            }
            op = nuevaOperacion(terminal, pet, id, campos);
            int accion = Integer.parseInt(ajuste(terminal, "accionOperacion", "5"));
            if (accion == 6 || accion == 7 || accion == 20) {
                pendientes.put(idSesion, op);
                // 6: the currency choice is made on the pin pad (its 1002); 7: the app offers DCC
                boolean eleccion = accion == 6 || accion == 7;
                pinPad(r, accion, eleccion ? "1002" : null, eleccion ? divisa(op).importeDivisa : null, null);
                if (accion == 20) {
                    for (String opcion : lista(ajuste(terminal, "aplazamientos", "0:Pago normal,3:3 meses,6:6 meses"))) {
                        r.append("<OpcionAplazamiento codigo=\"").append(esc(opcion.split(":")[0])).append("\">")
                                .append(esc(opcion.substring(opcion.indexOf(':') + 1))).append("</OpcionAplazamiento>");
                    }
                } else {
                    dcc(r, op);
                }
                return r.append("</RespuestaiTPVPC>").toString();
            }
            if (accion == 99) {
                return error("TPC0957", "Operacion no permitida para el terminal", idSesion);
            }
            if (accion == 24) { // PIN online: the pin pad takes it (1004, then 0050) before the authorisation
                pendientes.put(idSesion, op);
                pinPad(r, 24, "1004", String.format("%010d", Math.round(op.importe * 100)) + "00", null);
                return r.append("</RespuestaiTPVPC>").toString();
            }
        } else if (id.equals("1014")) { // the pin pad is ready: it asks for the PIN
            pendientes.put(idSesion, op);
            pinPad(r, 24, "0050", "02@008DF010101", null);
            return r.append("</RespuestaiTPVPC>").toString();
        } else if (id.equals("0060")) { // the PIN block: 2 entered
            op.pin = "2".equals(campos.get("tipoinformacion"));
        } else if ("true".equalsIgnoreCase(texto(pet, "MonedaTitular"))) {
            Divisa d = divisa(op);
            op.importeDivisa = d.importeDivisa;
            op.monedaDivisa = d.codigo;
        } else if (texto(pet, "OpcionPago") != null) {
            op.aplazamiento = texto(pet, "OpcionPago");
        }
        autorizar(op);
        premiar(op);
        operaciones.add(op);
        boolean emv = id.equals("0100") || id.equals("0102") || seguimiento;
        // a chip card authorised without PIN on a terminal that wants signatures: the pin pad asks for it (0030)
        boolean firma = id.equals("0100") && !seguimiento && op.autorizada() && !op.pin && !op.contactless
                && Boolean.parseBoolean(ajuste(op.terminal, "firmaSinPin", "false"));
        String arc = op.autorizada() ? "00" : "05";
        // 0110 for the pin pad: TLV length, TLV (8A ARC, 89 authorisation number), %text to show%, @000
        String datosEmv = "8A02" + textoAHex(arc) + (op.autorizada() ? "8906" + textoAHex(op.numAutorizacion) : "");
        // 16: the authorisation goes straight to the pin pad (the terminal's accionOperacion)
        int accion = !emv ? 0 : !seguimiento && ajuste(op.terminal, "accionOperacion", "5").equals("16") ? 16 : 5;
        pinPad(r, accion, firma ? "0030" : emv ? "0110" : null, emv && !firma ? String.format("%04d", datosEmv.length()) + datosEmv
                + "%" + (op.autorizada() ? "ACEPTADA" : "DENEGADA") + "%@000" : null, op.rts);
        return resultado(r, op, false).append("</RespuestaiTPVPC>").toString();
    }

    private static Operacion nuevaOperacion(String terminal, Element pet, String id, Map<String, String> campos) {
        Operacion op = nueva(terminal, texto(pet, "TipoOper") != null ? texto(pet, "TipoOper") : "PAGO",
                importe(texto(pet, "Importe")), texto(pet, "Moneda"), texto(pet, "Factura"));
        Map<String, String> emv = tlv(campos.get("peta"));
        tarjeta(op, campos);
        op.emv = id.equals("0100") || id.equals("0102") || id.equals("0400") && campos.get("peta") != null;
        op.contactless = "1".equals(campos.get("contactless")) || "4".equals(campos.get("contactless"));
        op.pin = campos.get("bloquepincifrado") != null;
        op.idApp = emv.get("4F") != null ? emv.get("4F") : emv.get("84");
        op.etiquetaApp = emv.get("50") != null ? hexATexto(emv.get("50")) : null;
        return op;
    }

    /**
     * BIN, masked number and holder of the card of a pin pad message: the number from numerotarjeta, track 2 or
     * the EMV data (5A, 57), the holder from the chip (5F20).
     */
    private static void tarjeta(Operacion op, Map<String, String> campos) {
        Map<String, String> emv = tlv(campos.get("peta"));
        String pan = campos.get("numerotarjeta");
        if (pan == null && campos.get("pista2") != null) {
            pan = campos.get("pista2").replaceFirst("^;", "").split("[=D]")[0];
        }
        if (pan == null && emv.get("5A") != null) {
            pan = emv.get("5A").replace("F", "");
        }
        if (pan == null && emv.get("57") != null) {
            pan = emv.get("57").split("D")[0];
        }
        op.bin = campos.getOrDefault("bin", pan != null && pan.length() >= 6 ? pan.substring(0, 6) : "");
        op.bin8 = pan != null && pan.length() >= 8 ? pan.substring(0, 8) : op.bin;
        op.titular = emv.get("5F20") != null ? hexATexto(emv.get("5F20")).trim() : null;
        op.tarjeta = pan != null && pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4)
                : op.bin + "******";
    }

    /** Authorisation rules of the settings: a denied BIN prefix (0180), the amount limit (0121). */
    private static void autorizar(Operacion op) {
        String codigo = "0000";
        for (String bin : lista(ajustes.getProperty("autorizacion.binesDenegados", ""))) {
            if (op.bin != null && op.bin.startsWith(bin)) {
                codigo = "0180";
            }
        }
        double limite = Double.parseDouble(ajustes.getProperty("autorizacion.importeMaximo", "0"));
        if (codigo.equals("0000") && limite > 0 && op.importe > limite) {
            codigo = "0121";
        }
        op.codigoRespuesta = codigo;
        op.resultado = codigo.equals("0000") ? "Autorizada" : "Denegada";
        op.numAutorizacion = op.autorizada() ? String.format("%06d", (op.rts.hashCode() & 0x7FFFFFFF) % 1000000) : null;
    }

    /**
     * Premia rewards of an authorised card sale of at least premia.importeMinimo: Literales lines with the amount,
     * the discount (premia.descuento percent) and the reward blocks of premia.premios, {puntos} (one per euro) and
     * {descuento} filled in.
     */
    private static void premiar(Operacion op) {
        double minimo = Double.parseDouble(ajustes.getProperty("premia.importeMinimo", "0"));
        if (!op.autorizada() || minimo <= 0 || op.importe < minimo) {
            return;
        }
        String descuento = dos(op.importe * Double.parseDouble(ajustes.getProperty("premia.descuento", "0")) / 100);
        StringBuilder l = new StringBuilder();
        tag(l, "importeOriginal", dos(op.importe));
        tag(l, "descuentoImporte", descuento);
        l.append("<premios>");
        for (String premio : ajustes.getProperty("premia.premios", "").split("\\|")) {
            String[] lineas = premio.split(";");
            l.append("<premio posicion=\"").append(esc(lineas[0])).append("\">");
            for (int i = 1; i < lineas.length; i++) {
                String[] c = lineas[i].split(",", 4);
                l.append("<linea tipo=\"").append(esc(c[0])).append("\" align=\"").append(esc(c[1])).append("\">")
                        .append("<texto fmt=\"").append(esc(c[2])).append("\">")
                        .append(esc(c[3].replace("{puntos}", "" + (int) op.importe).replace("{descuento}", descuento)))
                        .append("</texto></linea>");
            }
            l.append("</premio>");
        }
        op.premia = l.append("</premios>").toString();
    }

    // ───────────────────────────── Operations on earlier ones ─────────────────────────────

    /**
     * TPV-PC petition service (Operaciones documents): a reference payment (datosPagoToken: the token is the RTS
     * id of an earlier operation, whose card pays), an e-wallet payment (codigoQR), a refund without original
     * (datosTarjeta: the card read on the pin pad) and the operations on an earlier one (datosOperacion):
     * ANULACION, PREAUTORIZACION_ANULACION, PREAUT_REEMPLAZO, DEVOLUCION, and PAGO on a preauthorisation
     * (its confirmation).
     */
    private static String operacionSobreOtra(Element pet) {
        String terminal = texto(pet, "comercio") + "-" + texto(pet, "terminal");
        String tipo = texto(pet, "tipoPago");
        StringBuilder firmados = new StringBuilder();
        if (primero(pet, "datosPagoToken") != null) { // RedCLSiTPVPCGeneration.msgPagoReferencia
            valores(pet, firmados, "tipoPago", "token", "importe", "moneda", "comercio", "terminal", "idTerminal",
                    "timestamp", "firmaUnica", "DatosPropietarios");
        } else { // RedCLSiTPVPCConection.msgOperacion: the operation, its first block, then datosCompra
            firmados.append(tipo);
            hojas(hijos(primero(pet, "operacion")).get(0), firmados);
            valores(pet, firmados, "importe", "moneda", "factura", "comercio", "terminal", "idTerminal", "timestamp", "firmaUnica");
        }
        if (ajuste(terminal, "tipo", null) == null) {
            return errorOperacion("TPV-PC0001", "Error: terminal no dado de alta");
        }
        if (!firmaValida(firmados.toString(), ajuste(terminal, "claveComercio", ""), texto(pet, "firma"))) {
            return errorOperacion("TPV-PC0003", "Error: firma incorrecta");
        }
        double importe = importe(texto(pet, "importe"));
        Operacion op;
        if (texto(pet, "codigoQR") != null) { // e-wallet: a customer code of 16 to 24 digits
            String qr = texto(pet, "codigoQR");
            op = nueva(terminal, "PAGO", importe, texto(pet, "moneda"), texto(pet, "factura"));
            op.bin = qr.length() >= 6 ? qr.substring(0, 6) : qr;
            op.tarjeta = "ALIPAY " + (qr.length() > 4 ? "****" + qr.substring(qr.length() - 4) : qr);
            autorizar(op);
            if (!qr.matches("\\d{16,24}")) {
                op.resultado = "Denegada";
                op.codigoRespuesta = "0180";
                op.numAutorizacion = null;
            }
        } else if (texto(pet, "datosTarjeta") != null) { // refund without original, with the card read
            Map<String, String> tarjeta = camposPad(tarjetaLeida(texto(pet, "datosTarjeta")));
            if (!tarjeta.containsKey("bin")) {
                return errorOperacion("TPV-PC0020", "Error: datos de tarjeta no validos");
            }
            op = nueva(terminal, "DEVOLUCION", importe, texto(pet, "moneda"), texto(pet, "factura"));
            tarjeta(op, tarjeta);
            autorizar(op);
        } else {
            Operacion original = buscar(texto(pet, "token") != null ? texto(pet, "token") : texto(pet, "identificadorRTS"));
            if (original == null || !original.terminal.equals(terminal)
                    || (texto(pet, "pedido") != null && !texto(pet, "pedido").equals(original.pedido)
                        && !texto(pet, "pedido").equals(original.factura))) {
                return errorOperacion("SIS0069", "Error: operacion original no encontrada");
            }
            if (texto(pet, "token") != null) { // reference payment with the card of the earlier operation
                op = nueva(terminal, "PAGO", importe, texto(pet, "moneda"), null);
                op.bin = original.bin;
                op.tarjeta = original.tarjeta;
                autorizar(op);
            } else if (!original.autorizada() || original.estado.equals("A")) {
                return errorOperacion("SIS0070", "Error: la operacion original no esta autorizada o ya fue anulada");
            } else if (tipo.equals("DEVOLUCION")) {
                if (importe <= 0 || original.devuelto + importe > original.importe + 0.005) {
                    return errorOperacion("SIS0057", String.format(Locale.US,
                            "Error: el importe a devolver (%.2f) supera el importe pendiente de la operacion (%.2f)",
                            importe, original.importe - original.devuelto));
                }
                op = nueva(terminal, "DEVOLUCION", importe, original.moneda, texto(pet, "factura"));
                aprobar(op);
                original.devuelto += importe;
            } else if (tipo.endsWith("ANULACION")) {
                if (original.importe - original.devuelto < 0.005) {
                    return errorOperacion("SIS0070", "Error: la operacion original ya esta devuelta");
                }
                op = nueva(terminal, tipo, original.importe - original.devuelto, original.moneda, original.factura);
                original.estado = "A";
                aprobar(op);
            } else if (original.tipo.equals("PREAUTORIZACION")) { // replacement or confirmation
                op = nueva(terminal, tipo.equals("PREAUT_REEMPLAZO") ? tipo : "PREAUTORIZACION_CONFIRMACION",
                        importe > 0 ? importe : original.importe, original.moneda, original.factura);
                op.bin = original.bin;
                autorizar(op);
                if (op.autorizada()) {
                    original.importe = op.importe;
                }
            } else {
                return errorOperacion("SIS0071", "Error: " + tipo + " no se puede hacer sobre una operacion " + original.tipo);
            }
            op.original = original.rts;
            op.bin = original.bin;
            op.bin8 = original.bin8;
            op.titular = original.titular;
            op.tarjeta = original.tarjeta;
        }
        operaciones.add(op);
        StringBuilder r = new StringBuilder("<Respuesta>");
        tag(r, "codigo", "0");
        return resultado(r, op, true).append("</Respuesta>").toString();
    }

    /** The hex 0300 message at the end of the card data of a refund without original, as text. */
    private static String tarjetaLeida(String datos) {
        for (int i = datos.indexOf("30333030"); i >= 0; i = datos.indexOf("30333030", i + 1)) {
            if ((datos.length() - i) % 2 == 0 && datos.substring(i).matches("[0-9A-Fa-f]+")) {
                return hexATexto(datos.substring(i));
            }
        }
        return "";
    }

    // ───────────────────────────── Query and tax-free ─────────────────────────────

    /**
     * Consultas/consultaFecha (signed like a Peticion): the terminal's operations between fechaInicio and fechaFin,
     * latest first, page pagina (from 0) of consulta.porPagina operations.
     */
    private static String consulta(Element pet) throws ParseException {
        String terminal = texto(pet, "comercio") + "-" + texto(pet, "terminal");
        StringBuilder firmados = new StringBuilder();
        hojas(pet, firmados);
        if (ajuste(terminal, "tipo", null) == null || !firmaValida(firmados.toString(), ajuste(terminal, "claveComercio", ""), texto(pet, "firma"))) {
            return errorOperacion("TPV-PC0003", "Error: terminal o firma no validos");
        }
        SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        long desde = fecha.parse(texto(pet, "fechaInicio")).getTime();
        long hasta = fecha.parse(texto(pet, "fechaFin")).getTime();
        List<Operacion> halladas = new ArrayList<>();
        for (int i = operaciones.size() - 1; i >= 0; i--) {
            Operacion op = operaciones.get(i);
            if (op.terminal.equals(terminal) && op.fecha >= desde && op.fecha <= hasta) {
                halladas.add(op);
            }
        }
        int porPagina = Integer.parseInt(ajustes.getProperty("consulta.porPagina", "10"));
        int paginas = Math.max(1, (halladas.size() + porPagina - 1) / porPagina);
        int pagina = texto(pet, "pagina") == null ? 0 : Integer.parseInt(texto(pet, "pagina"));
        StringBuilder r = new StringBuilder("<Respuesta>");
        tag(r, "codigo", "0");
        tag(r, "pagina", pagina);
        tag(r, "totalPaginas", paginas);
        tag(r, "totalOperaciones", halladas.size());
        for (int i = pagina * porPagina; i < Math.min(halladas.size(), (pagina + 1) * porPagina); i++) {
            resultado(r, halladas.get(i), true);
        }
        return r.append("</Respuesta>").toString();
    }

    /**
     * Tax-free document for a sale (identificadorRTS): each product's VAT (tipoIva = rate in percent, amounts
     * with VAT), the refund (VAT less the commission of comercio.X.comisionTaxfree, percent of the VAT); refused
     * for a holder of a country of taxfree.paisesExcluidos.
     */
    private static String taxfree(Element pet) {
        String terminal = texto(pet, "comercio") + "-" + texto(pet, "terminal");
        List<String> firmados = new ArrayList<>();
        for (Element producto : todos(pet, "producto")) {
            firmados.add(producto.getAttribute("descripcion"));
            firmados.add(producto.getAttribute("cantidad"));
            firmados.add(producto.getAttribute("tipoIva"));
            firmados.add(producto.getTextContent());
        }
        for (String campo : new String[]{"paisTitular", "identificadorRTS", "comercio", "terminal", "importe", "moneda", "timestamp", "FirmaUnica"}) {
            firmados.add(texto(pet, campo) == null ? "" : texto(pet, campo));
        }
        if (ajuste(terminal, "tipo", null) == null) {
            return errorOperacion("TPV-PC0001", "Terminal no dado de alta");
        }
        if (!firmaValida(String.join("", firmados), ajuste(terminal, "claveComercio", ""), texto(pet, "firma"))) {
            return errorOperacion("TPV-PC0003", "Firma incorrecta");
        }
        Operacion venta = buscar(texto(pet, "identificadorRTS"));
        if (venta == null || !venta.autorizada() || !venta.terminal.equals(terminal)) {
            return errorOperacion("TPF0001", "Venta no encontrada o no autorizada");
        }
        if (lista(ajustes.getProperty("taxfree.paisesExcluidos", "")).contains(texto(pet, "paisTitular"))) {
            return errorOperacion("TPF0002", "Titular residente en un pais sin derecho a tax free");
        }
        String fuc = texto(pet, "comercio");
        StringBuilder productos = new StringBuilder();
        double total = 0;
        double cuota = 0;
        for (Element producto : todos(pet, "producto")) {
            double precio = importe(producto.getTextContent());
            double tasa = Double.parseDouble(producto.getAttribute("tipoIva").replace(",", "."));
            total += precio;
            cuota += precio - precio / (1 + tasa / 100);
            productos.append("<producto descripcion=\"").append(esc(producto.getAttribute("descripcion")))
                    .append("\" cantidad=\"").append(esc(producto.getAttribute("cantidad")))
                    .append("\" tipoIva=\"").append(esc(producto.getAttribute("tipoIva"))).append("\">")
                    .append(esc(producto.getTextContent())).append("</producto>");
        }
        double comision = cuota * Double.parseDouble(ajustes.getProperty("comercio." + fuc + ".comisionTaxfree", "0")) / 100;
        venta.taxfree = true;
        StringBuilder r = new StringBuilder("<Respuesta>");
        tag(r, "codigo", "0");
        for (String campo : new String[]{"nombre", "direccion", "localidad", "provincia", "codPostal", "cif"}) {
            tag(r, campo.equals("nombre") ? "nombre_comercio" : campo, ajustes.getProperty("comercio." + fuc + "." + campo, ""));
        }
        tag(r, "comercio", fuc);
        tag(r, "terminal", texto(pet, "terminal"));
        tag(r, "factura", venta.factura);
        tag(r, "identificadorRTS", venta.rts);
        tag(r, "fechaOperacion", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date(venta.fecha)));
        tag(r, "horaOperacion", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(venta.fecha)));
        tag(r, "baseImponible", dos(total - cuota));
        tag(r, "importe", dos(total));
        tag(r, "cuota", dos(cuota));
        tag(r, "comisionIva", dos(comision));
        tag(r, "importeDevolver", dos(cuota - comision));
        tag(r, "paisTitular", texto(pet, "paisTitular"));
        return r.append(productos).append("</Respuesta>").toString();
    }

    // ───────────────────────────── REST services ─────────────────────────────

    /**
     * Login ("inicialization"): with usuario and password (settings usuario.X = password,fuc,...; 44 unknown
     * user, 26 wrong password) or with a transparent-login credential tokenLT (1008 when it is not active).
     * Answers a session token and the merchants with their terminals.
     */
    private static JsonObject inicioSesion(JsonObject pet) {
        JsonObject r = new JsonObject();
        List<String> terminalesSesion = new ArrayList<>();
        if (pet.has("tokenLT")) {
            // a credential whose terminals were all activated again elsewhere is no longer active
            if (credenciales.getOrDefault(cadena(pet, "tokenLT"), new ArrayList<>()).isEmpty()) {
                return codigo(r, 1008, "Login transparente no activado: solicite el acceso");
            }
            terminalesSesion.addAll(credenciales.get(cadena(pet, "tokenLT")));
        } else {
            String usuario = ajustes.getProperty("usuario." + cadena(pet, "usuario").toUpperCase(Locale.ROOT));
            if (usuario == null) {
                return codigo(r, 44, "Usuario incorrecto");
            }
            List<String> datos = lista(usuario);
            if (!datos.get(0).equals(cadena(pet, "password"))) {
                return codigo(r, 26, "Password erronea");
            }
            for (String t : terminales()) {
                if (datos.subList(1, datos.size()).contains(t.split("-")[0])) {
                    terminalesSesion.add(t);
                }
            }
        }
        String token = String.format("%032x", new java.math.BigInteger(128, azar));
        tokens.put(token, terminalesSesion);
        codigo(r, 0, "OK");
        r.addProperty("mensaje", "Login correcto");
        r.addProperty("token", token);
        JsonArray comercios = new JsonArray();
        Map<String, JsonArray> porComercio = new LinkedHashMap<>();
        for (String t : terminalesSesion) {
            String fuc = t.split("-")[0];
            if (!porComercio.containsKey(fuc)) {
                JsonObject comercio = new JsonObject();
                comercio.addProperty("fuc", fuc);
                comercio.addProperty("aceptaTYC", Boolean.parseBoolean(ajustes.getProperty("comercio." + fuc + ".aceptaTYC", "false")));
                porComercio.put(fuc, new JsonArray());
                comercio.add("terminales", porComercio.get(fuc));
                comercios.add(comercio);
            }
            JsonObject terminal = new JsonObject();
            terminal.addProperty("fuc", fuc);
            terminal.addProperty("terminal", t.split("-")[1]);
            terminal.addProperty("tipo", Integer.parseInt(ajuste(t, "tipo", "0")));
            JsonArray servicios = new JsonArray();
            lista(ajuste(t, "servicios", "")).forEach(servicios::add);
            terminal.add("servicios", servicios);
            terminal.addProperty("moneda", Integer.parseInt(ajuste(t, "moneda", "978")));
            terminal.addProperty("nombreComercio", ajustes.getProperty("comercio." + fuc + ".nombre"));
            terminal.addProperty("ciudad", ajustes.getProperty("comercio." + fuc + ".ciudad"));
            for (String clave : new String[]{"firmaUnica", "idTerminal", "claveComercio", "claveTerminal"}) {
                terminal.addProperty(clave, ajuste(t, clave, null));
            }
            porComercio.get(fuc).add(terminal);
        }
        r.add("comercios", comercios);
        return r;
    }

    /**
     * Transparent-login access ("challenge"): with the session token of a user login, activates (a new tokenLT)
     * or deactivates the login without user for terminals of that session; 34 for a terminal whose setting
     * loginTransparente is false.
     */
    private static JsonObject loginTransparente(JsonObject pet) {
        JsonObject r = new JsonObject();
        List<String> sesion = tokens.get(cadena(pet, "token"));
        if (sesion == null) {
            return codigo(r, 27, "Sesion no valida");
        }
        List<String> pedidos = new ArrayList<>();
        for (JsonElement t : pet.getAsJsonArray("terminales")) {
            String terminal = cadena(t.getAsJsonObject(), "fuc") + "-" + cadena(t.getAsJsonObject(), "terminal");
            if (!sesion.contains(terminal) || !Boolean.parseBoolean(ajuste(terminal, "loginTransparente", "true"))) {
                return codigo(r, 34, "Terminal " + terminal + " no permitido para login transparente");
            }
            pedidos.add(terminal);
        }
        credenciales.values().forEach(activos -> activos.removeAll(pedidos));
        if (pet.has("activar") && pet.get("activar").getAsBoolean()) {
            String tokenLT = String.format("%064x", new java.math.BigInteger(256, azar));
            credenciales.put(tokenLT, pedidos);
            r.addProperty("token", tokenLT);
        }
        return codigo(r, 0, "OK");
    }

    private static JsonObject codigo(JsonObject r, int codigo, String desc) {
        r.addProperty("codigo", codigo);
        r.addProperty("desc", desc);
        return r;
    }

    /** Merchant profile (perfilEntidad) of the session's terminal, from its settings. */
    private static JsonObject perfil(String terminal) {
        JsonObject r = new JsonObject();
        for (String clave : new String[]{"esAlipay", "permitePreauto", "devSinOrig", "devMultiCom", "entradaManual", "permiteDCC"}) {
            r.addProperty(clave, Boolean.parseBoolean(ajuste(terminal, clave, "false")));
        }
        r.addProperty("importMinTicket", ajuste(terminal, "importMinTicket", "0.00"));
        return r;
    }

    /** Terminal settings: AFT merchant and the offline parameters (limits, AIDs, countries) from its settings. */
    private static JsonObject ajustesTerminal(String terminal) {
        JsonObject offline = new JsonObject();
        offline.addProperty("enable", Boolean.parseBoolean(ajuste(terminal, "offline.enable", "false")));
        offline.addProperty("initOffline", Boolean.parseBoolean(ajuste(terminal, "offline.initOffline", "false")));
        offline.addProperty("listaAID", ajuste(terminal, "offline.listaAID", "A0000000031010,A0000000041010"));
        offline.addProperty("maxImporte", Double.parseDouble(ajuste(terminal, "offline.maxImporte", "50.00")));
        offline.addProperty("maxFileSize", Long.parseLong(ajuste(terminal, "offline.maxFileSize", "10")));
        offline.addProperty("maxTotalImporte", Double.parseDouble(ajuste(terminal, "offline.maxTotalImporte", "500.00")));
        offline.addProperty("maxTotalOperaciones", Long.parseLong(ajuste(terminal, "offline.maxTotalOperaciones", "50")));
        offline.addProperty("paises", ajuste(terminal, "offline.paises", "724"));
        offline.addProperty("tiempoMaxSesion", Long.parseLong(ajuste(terminal, "offline.tiempoMaxSesion", "86400")));
        offline.addProperty("ciersIdRTS", ajuste(terminal, "offline.ciersIdRTS", terminal.split("-")[0].substring(0, 6)));
        offline.addProperty("notificationType", String.valueOf(Integer.parseInt(ajuste(terminal, "offline.notificationType", "0"))));
        JsonObject r = new JsonObject();
        r.addProperty("comercioAFT", Boolean.parseBoolean(ajuste(terminal, "comercioAFT", "false")));
        r.add("parametrosOffline", offline);
        return r;
    }

    /**
     * Taps of a card (the 0300 message the pin pad read, hex) between two dates: the stored contactless
     * operations of that card.
     */
    private static JsonObject taps(JsonObject pet) throws ParseException {
        JsonObject r = new JsonObject();
        Map<String, String> tarjeta = camposPad(hexATexto(cadena(pet, "mensajeTarjetaPUP")));
        if (!hexATexto(cadena(pet, "mensajeIniPUP")).startsWith("2010") || !tarjeta.containsKey("bin")) {
            r.addProperty("responseCode", "1008");
            r.addProperty("responseDescription", "Mensajes del pin pad no validos");
            return r;
        }
        Operacion leida = new Operacion();
        tarjeta(leida, tarjeta);
        SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        long desde = fecha.parse(cadena(pet, "fechaInicio")).getTime();
        long hasta = fecha.parse(cadena(pet, "fechaFin")).getTime();
        JsonArray lista = new JsonArray();
        for (Operacion op : operaciones) {
            if (op.contactless && leida.tarjeta.equals(op.tarjeta) && op.fecha >= desde && op.fecha <= hasta) {
                JsonObject tap = new JsonObject();
                tap.addProperty("fecha", fecha.format(new Date(op.fecha)));
                tap.addProperty("comercio", op.terminal.split("-")[0]);
                tap.addProperty("terminal", op.terminal.split("-")[1]);
                tap.addProperty("importe", dos(op.importe));
                tap.addProperty("resultado", op.resultado);
                tap.addProperty("identificadorRTS", op.rts);
                lista.add(tap);
            }
        }
        r.addProperty("responseCode", "0");
        r.addProperty("responseDescription", "OK");
        r.add("taps", lista);
        return r;
    }

    /**
     * PIN generation for a private card: checks the signature (SHA-256 of the fields + the terminal key) and
     * answers the PIN the cardholder entered (0060 datos) as a block under the terminal's key zone.
     */
    private static JsonObject generarPin(JsonObject pet) {
        String terminal = cadena(pet, "comercio") + "-" + cadena(pet, "terminal");
        JsonObject r = new JsonObject();
        String firmado = cadena(pet, "comercio") + cadena(pet, "terminal") + cadena(pet, "idTerminal") + cadena(pet, "versionPUP")
                + cadena(pet, "mensajeIniPUP") + cadena(pet, "mensajePinPUP") + cadena(pet, "timestamp") + cadena(pet, "firmaUnica");
        if (ajuste(terminal, "tipo", null) == null || !firmaValida(firmado, ajuste(terminal, "claveTerminal", ""), cadena(pet, "firma"))) {
            r.addProperty("responseCode", "0903");
            r.addProperty("responseDescription", "Terminal o firma no validos");
            return r;
        }
        Map<String, String> pin = camposPad(hexATexto(cadena(pet, "mensajePinPUP")));
        String bloque = pin.getOrDefault("datos", "");
        r.addProperty("responseCode", "0000");
        r.addProperty("responseDescription", "PIN generado");
        r.addProperty("comercio", cadena(pet, "comercio"));
        r.addProperty("terminal", cadena(pet, "terminal"));
        r.addProperty("bloquePIN", sha256(bloque + ajuste(terminal, "claveTerminal", "")).substring(0, 16));
        r.addProperty("indiceZonaClave", ajuste(terminal, "indiceZonaClave", "01"));
        r.addProperty("longitudPIN", bloque.length() > 1 && Character.isDigit(bloque.charAt(1)) ? bloque.charAt(1) - '0' : 4);
        return r;
    }

    /**
     * Offline operations file (fileName starts with the FUC and the terminal in two digits, fileContent Base64,
     * firma = SHA-256 of name, content, timestamp and the merchant key): each line after the header is stored as an
     * operation of that terminal.
     */
    private static Respuesta ficheroOffline(JsonObject pet) {
        String nombre = cadena(pet, "fileName");
        String contenido = cadena(pet, "fileContent");
        String terminal = null;
        for (String t : terminales()) {
            if (nombre.startsWith(String.format("%s%02d", t.split("-")[0], Integer.parseInt(t.split("-")[1]))) && firmaValida(nombre + contenido + cadena(pet, "timestamp"),
                    ajuste(t, "claveComercio", ""), cadena(pet, "firma"))) {
                terminal = t;
            }
        }
        JsonObject r = new JsonObject();
        if (terminal == null) {
            r.addProperty("codigo", 903);
            r.addProperty("desc", "Comercio o firma no validos");
            return new Respuesta(403, "application/json", r.toString());
        }
        String[] lineas = new String(Base64.getDecoder().decode(contenido), StandardCharsets.UTF_8).split("\\|");
        int guardadas = 0;
        for (int i = 1; i < lineas.length; i++) {
            String l = lineas[i];
            if (l.length() >= 61) {
                operacionOffline(terminal, l.substring(37, 61).trim(), l.substring(21, 31), l.substring(31, 37),
                        importe(l.substring(0, 13)), ajuste(terminal, "moneda", "978"));
                guardadas++;
            }
        }
        r.addProperty("codigo", 0);
        r.addProperty("desc", "OK");
        r.addProperty("operaciones", guardadas);
        return json(r);
    }

    /**
     * Terms and conditions: consultaTerminos answers the version in force (terminos.version) when the session
     * token is known; aceptaTerminos records it for the merchants given (comercio.X.aceptaTYC).
     */
    private static JsonObject terminos(boolean aceptar, JsonObject pet) {
        JsonObject r = new JsonObject();
        String version = ajustes.getProperty("terminos.version", "1");
        if (!tokens.containsKey(cadena(pet, "token"))) {
            r.addProperty("codigo", 27);
            r.addProperty("mensaje", "Sesion no valida");
            return r;
        }
        if (aceptar && !version.equals(cadena(pet, "version"))) {
            r.addProperty("codigo", 31);
            r.addProperty("mensaje", "Version de terminos " + cadena(pet, "version") + " no vigente (" + version + ")");
            return r;
        }
        if (aceptar) {
            for (JsonElement fuc : pet.getAsJsonArray("comercios")) {
                ajustes.setProperty("comercio." + fuc.getAsString() + ".aceptaTYC", "true");
            }
        }
        r.addProperty("codigo", 0);
        r.addProperty("mensaje", aceptar ? "Terminos aceptados" : "Version vigente");
        if (!aceptar) {
            r.addProperty("version", version);
        }
        return r;
    }

    // ───────────────────────────── Checks and errors ─────────────────────────────

    /** "fuc-terminal" of a Peticion. */
    private static String terminalDe(Element pet) {
        return texto(pet, "Fuc") + "-" + texto(pet, "NumTerm");
    }

    /**
     * A Peticion must come from a terminal of the settings with its FirmaUnica, and its Firma must be the
     * SHA-256 of every value in document order (Firma left out) followed by the merchant key.
     */
    private static String comprobarPeticion(Element pet, String terminal) {
        if (ajuste(terminal, "tipo", null) == null) {
            return error("TPV-PC0001", "Terminal no dado de alta: " + terminal, null);
        }
        String firmaUnica = ajuste(terminal, "firmaUnica", null);
        if (firmaUnica != null && !firmaUnica.equals(texto(pet, "FirmaUnica"))) {
            return error("TPV-PC0002", "FirmaUnica incorrecta", null);
        }
        StringBuilder valores = new StringBuilder();
        hojas(pet, valores);
        if (!firmaValida(valores.toString(), ajuste(terminal, "claveComercio", ""), texto(pet, "Firma"))) {
            return error("TPV-PC0003", "Firma incorrecta", null);
        }
        return null;
    }

    private static boolean firmaValida(String valores, String clave, String firma) {
        return firma != null && sha256(valores + clave).equalsIgnoreCase(firma);
    }

    /** iTPVPC error: Accion 99 with Codigo and Descripcion. */
    private static String error(String codigo, String descripcion, String idSesion) {
        StringBuilder r = new StringBuilder("<RespuestaiTPVPC>");
        tag(r, "IdSesion", idSesion);
        pinPad(r, 99, null, null, null);
        tag(r, "Codigo", codigo);
        tag(r, "Descripcion", descripcion);
        return r.append("</RespuestaiTPVPC>").toString();
    }

    /** Error of the Operaciones, query and tax-free services: codigo and mensaje. */
    private static String errorOperacion(String codigo, String mensaje) {
        StringBuilder r = new StringBuilder("<Respuesta>");
        tag(r, "codigo", codigo);
        tag(r, "mensaje", mensaje);
        return r.append("</Respuesta>").toString();
    }

    // ───────────────────────────── Operations ─────────────────────────────

    private static class Operacion {
        String rts, pedido, factura, terminal, tipo, moneda, bin, bin8, titular, tarjeta, numAutorizacion, idApp, etiquetaApp;
        String estado = "F", resultado, codigoRespuesta, original, aplazamiento, importeDivisa, monedaDivisa, premia;
        double importe, devuelto;
        long fecha;
        int contTrans;
        boolean emv, contactless, pin, offline, taxfree;

        boolean autorizada() {
            return "Autorizada".equals(resultado);
        }
    }

    private static Operacion nueva(String terminal, String tipo, double importe, String moneda, String factura) {
        Operacion op = new Operacion();
        op.terminal = terminal;
        op.tipo = tipo;
        op.importe = importe;
        op.moneda = moneda != null ? moneda : ajuste(terminal, "moneda", "978");
        op.factura = factura;
        op.fecha = System.currentTimeMillis();
        op.contTrans = ++secuencia;
        op.rts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date(op.fecha)) + String.format("%010d", secuencia);
        op.pedido = new SimpleDateFormat("yyMMdd", Locale.ROOT).format(new Date(op.fecha)) + String.format("%06d", secuencia);
        return op;
    }

    /** An operation without rules to pass (a cancellation, a refund within what was paid). */
    private static void aprobar(Operacion op) {
        op.resultado = "Autorizada";
        op.codigoRespuesta = "0000";
        op.numAutorizacion = String.format("%06d", (op.rts.hashCode() & 0x7FFFFFFF) % 1000000);
    }

    /** An operation authorised offline on the pin pad, kept as sent (a second sending changes nothing). */
    private static Operacion operacionOffline(String terminal, String rts, String pedido, String numAut, double importe, String moneda) {
        Operacion op = buscar(rts);
        if (op == null) {
            op = nueva(terminal, "PAGO", importe, moneda, "factura-Off");
            op.rts = rts;
            op.pedido = pedido;
            op.offline = true;
            aprobar(op);
            op.numAutorizacion = numAut;
            operaciones.add(op);
        }
        return op;
    }

    private static Operacion buscar(String rts) {
        for (Operacion op : operaciones) {
            if (op.rts.equals(rts)) {
                return op;
            }
        }
        return null;
    }

    /**
     * The operation's fields, in a ResultadoOperacion; its RTS id goes in it only with conRts (iTPVPC replies carry
     * it once, in PinPad).
     */
    private static StringBuilder resultado(StringBuilder r, Operacion op, boolean conRts) {
        r.append("<ResultadoOperacion>");
        tag(r, "IdentificadorRTS", conRts ? op.rts : null);
        tag(r, "estado", op.estado);
        tag(r, "resultado", op.resultado);
        tag(r, "CodigoRespuesta", op.codigoRespuesta);
        tag(r, "TipoOperacion", op.tipo);
        tag(r, "Importe", dos(op.importe));
        tag(r, "Moneda", op.moneda);
        tag(r, "Factura", op.factura);
        tag(r, "Pedido", op.pedido);
        tag(r, "ContTrans", op.contTrans);
        tag(r, "TarjetaCliente", op.tarjeta);
        tag(r, "Titular", op.titular);
        tag(r, "Bin8Tarjeta", op.bin8);
        tag(r, "MarcaTarjeta", marca(op.bin));
        tag(r, "NumAutorizacion", op.numAutorizacion);
        tag(r, "IdApp", op.idApp);
        tag(r, "EtiquetaApp", op.etiquetaApp);
        tag(r, "FechaOperacion", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(op.fecha)) + "." + op.fecha % 1000 / 100);
        tag(r, "OperacionEMV", op.emv);
        tag(r, "PinAutenticado", op.pin);
        tag(r, "OperContactLess", op.contactless);
        tag(r, "RequiereFirma", op.autorizada() && !op.pin && !op.contactless && Boolean.parseBoolean(ajuste(op.terminal, "firmaSinPin", "false")));
        tag(r, "DCC", op.importeDivisa != null);
        tag(r, "importeDivisa", op.importeDivisa);
        tag(r, "MonedaDivisa", op.monedaDivisa);
        // a sale on a terminal with tax-free service may get a tax-free document
        tag(r, "TaxFree", op.taxfree || op.autorizada() && op.tipo.equals("PAGO") && Boolean.parseBoolean(ajuste(op.terminal, "taxfree", "false")));
        tag(r, "Aplazamiento", op.aplazamiento);
        tag(r, "ImporteDevuelto", op.devuelto > 0 ? dos(op.devuelto) : null);
        tag(r, "IdentificadorRTSOriginal", op.original);
        tag(r, "Offline", op.offline ? "true" : null);
        if (op.premia != null) {
            tag(r, "PuntosCaixa", (int) op.importe);
        }
        if (op.pin || op.importeDivisa != null || op.premia != null) {
            r.append("<Literales>");
            tag(r, "AutenticadoPorPin", op.pin ? "Autenticada con PIN. Firma no necesaria" : null);
            if (op.importeDivisa != null) {
                literalesDcc(r, op);
            }
            r.append(op.premia != null ? op.premia : "").append("</Literales>");
        }
        return r.append("</ResultadoOperacion>");
    }

    private static String marca(String bin) {
        if (bin == null || bin.isEmpty()) {
            return null;
        }
        return bin.startsWith("4") ? "VISA" : bin.matches("5[1-5].*|2[2-7].*") ? "MASTERCARD"
                : bin.matches("3[47].*") ? "AMEX" : bin.startsWith("6") ? "MAESTRO" : "OTRA";
    }

    /**
     * PinPad block of an iTPVPC reply: Accion (left out when negative), MsgPinPad (hex of the body for the pin
     * pad: id + length + payload) with EnvRespPinPad true, and the RTS id of the operation.
     */
    private static void pinPad(StringBuilder r, int accion, String id, String carga, String rts) {
        r.append("<PinPad>");
        tag(r, "Accion", accion >= 0 ? String.valueOf(accion) : null);
        if (id != null) {
            tag(r, "MsgPinPad", textoAHex(id + String.format("%04d", 8 + (carga == null ? 0 : carga.length())) + (carga == null ? "" : carga)));
            tag(r, "EnvRespPinPad", "true");
        }
        tag(r, "IdentificadorRTS", rts);
        r.append("</PinPad>");
    }

    // ───────────────────────────── DCC ─────────────────────────────

    private static class Divisa {
        String codigo, importeDivisa, tasa;
    }

    /** The cardholder's currency (dcc.moneda) and the amount in it at dcc.tasa plus dcc.comision percent. */
    private static Divisa divisa(Operacion op) {
        Divisa d = new Divisa();
        d.codigo = ajustes.getProperty("dcc.moneda", "840");
        double tasa = Double.parseDouble(ajustes.getProperty("dcc.tasa", "1.0850"))
                * (1 + Double.parseDouble(ajustes.getProperty("dcc.comision", "3.5")) / 100);
        d.tasa = String.format(Locale.US, "%.4f", tasa);
        d.importeDivisa = dos(op.importe * tasa);
        return d;
    }

    private static void dcc(StringBuilder r, Operacion op) {
        Divisa d = divisa(op);
        r.append("<DatosDCC>");
        tag(r, "ImporteOriginal", dos(op.importe));
        tag(r, "MonedaOriginal", op.moneda);
        tag(r, "ImporteDivisa", d.importeDivisa);
        tag(r, "CodigoDivisa", d.codigo);
        tag(r, "NombreDivisa", ajustes.getProperty("dcc.nombre", "US DOLLAR"));
        tag(r, "SimboloDivisa", ajustes.getProperty("dcc.simbolo", "USD"));
        tag(r, "TasaDivisaSinComision", ajustes.getProperty("dcc.tasa", "1.0850"));
        tag(r, "TasaDivisaConComision", d.tasa);
        tag(r, "PorcentajeComision", ajustes.getProperty("dcc.comision", "3.5"));
        tag(r, "DecTasaDivisa", "4");
        tag(r, "TasaCambio", d.tasa);
        tag(r, "Banco", ajustes.getProperty("dcc.banco", "BANCO STANDIN"));
        tag(r, "FechaValidezCambio", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date()));
        r.append("</DatosDCC>");
    }

    /**
     * Receipt lines of a DCC operation (Literales/DatosDCC), from the values the cardholder's currency was paid at:
     * linCambio in the form "1 EUR = rate SYMBOL"; none longer than a 32-column receipt's centre allows (#N# splits).
     */
    private static void literalesDcc(StringBuilder r, Operacion op) {
        String simbolo = ajustes.getProperty("dcc.simbolo", "USD");
        r.append("<DatosDCC>");
        tag(r, "linLitTrans", "Transaccion en divisa");
        tag(r, "linLitDivisa", simbolo);
        tag(r, "linCambio", "1 EUR = " + divisa(op).tasa + " " + simbolo);
        tag(r, "linMarkUp", "Margen " + ajustes.getProperty("dcc.comision", "3.5") + "% sobre " + ajustes.getProperty("dcc.tasa", "1.0850"));
        tag(r, "linMarca", "Cambio de referencia " + marca(op.bin));
        tag(r, "linLitComision", "Comision de cambio " + ajustes.getProperty("dcc.comision", "3.5") + "%");
        tag(r, "linLitEntidad", "Cambio ofrecido por#N#" + ajustes.getProperty("dcc.banco", "BANCO STANDIN"));
        tag(r, "linLitInfCambio", "Moneda elegida por el#N#titular: " + simbolo);
        r.append("</DatosDCC>");
    }

    // ───────────────────────────── Pin pad messages ─────────────────────────────

    /** Payload fields of the card messages, as RedCLSPupProcessingManager lays them out (n chars, L: 3-digit length). */
    private static final Map<String, String> CAMPOS_PAD = new HashMap<>();

    static {
        CAMPOS_PAD.put("0100", "campopin:1 estado:1 contactless:1 bin:6 bloquepincifrado:L peta:L");
        CAMPOS_PAD.put("0102", "estado:1 peta:L");
        CAMPOS_PAD.put("0010", "cifrado:1 contactless:1 bin:6 pista1:L pista2:L");
        CAMPOS_PAD.put("0200", "cifradotarjeta:1 caducidad:4 numerotarjeta:L");
        CAMPOS_PAD.put("0400", "cifrado:1 tipotarjeta:1 bin:6 pista1:L pista2:L peta:L");
        CAMPOS_PAD.put("0300", "estado:1 cifrado:1 bin:6 pista1:L pista2:L");
        CAMPOS_PAD.put("0320", "estado:1 cifrado:1 tipotarjeta:1 bin:6 pista1:L pista2:L peta:L");
        CAMPOS_PAD.put("0101", "estado:1 tipoinformacion:1 peta:L");
        CAMPOS_PAD.put("0060", "tipoinformacion:1 datos:*");
    }

    /** Fields of a pin pad body (id + length + payload); empty L fields are left out. */
    private static Map<String, String> camposPad(String cuerpo) {
        Map<String, String> campos = new LinkedHashMap<>();
        String spec = cuerpo.length() >= 8 ? CAMPOS_PAD.get(cuerpo.substring(0, 4)) : null;
        int pos = 8;
        for (String campo : spec == null ? new String[0] : spec.split(" ")) {
            String nombre = campo.substring(0, campo.indexOf(':'));
            String ancho = campo.substring(campo.indexOf(':') + 1);
            String valor;
            if (ancho.equals("*")) {
                valor = cuerpo.substring(Math.min(pos, cuerpo.length()));
                pos = cuerpo.length();
            } else if (ancho.equals("L")) {
                int n = Integer.parseInt(cuerpo.substring(pos, pos + 3));
                valor = cuerpo.substring(pos + 3, pos + 3 + n);
                pos += 3 + n;
            } else {
                valor = cuerpo.substring(pos, pos + Integer.parseInt(ancho)).trim();
                pos += Integer.parseInt(ancho);
            }
            if (!valor.isEmpty() || Character.isDigit(ancho.charAt(0))) {
                campos.put(nombre, valor);
            }
        }
        return campos;
    }

    /** Tags of hex TLV text (EMV data) to their hex values. */
    private static Map<String, String> tlv(String hex) {
        Map<String, String> tags = new HashMap<>();
        int i = 0;
        try {
            while (hex != null && i + 4 <= hex.length()) {
                int inicio = i;
                i += (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
                String tag = hex.substring(inicio, i).toUpperCase(Locale.ROOT);
                int n = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if (n > 0x80) {
                    int bytes = n - 0x80;
                    n = Integer.parseInt(hex.substring(i, i + 2 * bytes), 16);
                    i += 2 * bytes;
                }
                tags.put(tag, hex.substring(i, i + 2 * n).toUpperCase(Locale.ROOT));
                i += 2 * n;
            }
        } catch (RuntimeException e) {
            // the tags read so far
        }
        return tags;
    }

    private static String parametrosOffline(String terminal) {
        return String.join(";", ajuste(terminal, "offline.maxImporte", "50.00"), ajuste(terminal, "offline.maxFileSize", "10"),
                ajuste(terminal, "offline.maxTotalImporte", "500.00"), ajuste(terminal, "offline.maxTotalOperaciones", "50"));
    }

    /** A key block for the pin pad, drawn from the terminal key. */
    private static String bloqueClave(String terminal, int n) {
        return String.format("%02d", n) + sha256(ajuste(terminal, "claveTerminal", "") + "CAJON" + n).substring(0, 32);
    }

    private static int bloquesSoftware(String terminal) {
        return Integer.parseInt(ajuste(terminal, "bloquesSoftware", "2"));
    }

    // ───────────────────────────── Settings ─────────────────────────────

    /** Setting terminal.<fuc>.<terminal>.<name> of "fuc-terminal". */
    private static String ajuste(String terminal, String nombre, String porDefecto) {
        return ajustes.getProperty("terminal." + terminal.replace('-', '.') + "." + nombre, porDefecto);
    }

    /** Every terminal of the settings as "fuc-terminal". */
    private static List<String> terminales() {
        List<String> lista = new ArrayList<>();
        for (String clave : ajustes.stringPropertyNames()) {
            String[] partes = clave.split("\\.");
            if (partes.length == 4 && partes[0].equals("terminal") && partes[3].equals("tipo")) {
                lista.add(partes[1] + "-" + partes[2]);
            }
        }
        lista.sort(null);
        return lista;
    }

    private static List<String> lista(String valor) {
        List<String> l = new ArrayList<>();
        for (String v : valor.split(",")) {
            if (!v.trim().isEmpty()) {
                l.add(v.trim());
            }
        }
        return l;
    }

    // ───────────────────────────── Text, XML, JSON ─────────────────────────────

    private static class Respuesta {
        final int estado;
        final String tipo;
        final String cuerpo;

        Respuesta(int estado, String tipo, String cuerpo) {
            this.estado = estado;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }
    }

    private static Respuesta json(JsonObject json) {
        return new Respuesta(200, "application/json", json.toString());
    }

    private static String cadena(JsonObject json, String nombre) {
        return json.has(nombre) && !json.get(nombre).isJsonNull() ? json.get(nombre).getAsString() : "";
    }

    private static String formulario(String cuerpo, String nombre) throws IOException {
        for (String par : cuerpo.split("&")) {
            if (par.startsWith(nombre + "=")) {
                return URLDecoder.decode(par.substring(nombre.length() + 1), "UTF-8");
            }
        }
        throw new IOException("falta el campo " + nombre);
    }

    private static Element xml(String texto) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(texto))).getDocumentElement();
    }

    private static List<Element> hijos(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /** Elements under e whose name, without prefix, is nombre (any case), in document order. */
    private static List<Element> todos(Element e, String nombre) {
        List<Element> l = new ArrayList<>();
        for (Element h : hijos(e)) {
            if (h.getTagName().replaceFirst(".*:", "").equalsIgnoreCase(nombre)) {
                l.add(h);
            }
            l.addAll(todos(h, nombre));
        }
        return l;
    }

    private static Element primero(Element e, String nombre) {
        List<Element> l = todos(e, nombre);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String texto(Element e, String nombre) {
        Element h = primero(e, nombre);
        return h == null ? null : h.getTextContent().trim();
    }

    /** The texts of the elements named, "" for an absent one. */
    private static void valores(Element e, StringBuilder sb, String... nombres) {
        for (String nombre : nombres) {
            sb.append(texto(e, nombre) == null ? "" : texto(e, nombre));
        }
    }

    /** The text of every leaf element under e in document order, Firma left out. */
    private static void hojas(Element e, StringBuilder sb) {
        List<Element> l = hijos(e);
        for (Element h : l) {
            if (!h.getTagName().equalsIgnoreCase("Firma")) {
                hojas(h, sb);
            }
        }
        if (l.isEmpty()) {
            sb.append(e.getTextContent());
        }
    }

    private static void tag(StringBuilder sb, String nombre, Object valor) {
        if (valor != null) {
            sb.append('<').append(nombre).append('>').append(esc(String.valueOf(valor))).append("</").append(nombre).append('>');
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static double importe(String texto) {
        return texto == null || texto.trim().isEmpty() ? 0 : Double.parseDouble(texto.trim().replace(",", "."));
    }

    private static String dos(double importe) {
        return String.format(Locale.US, "%.2f", importe);
    }

    private static String sha256(String texto) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hexATexto(String hex) {
        if (hex == null) {
            return "";
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static String textoAHex(String texto) {
        StringBuilder hex = new StringBuilder();
        for (byte b : texto.getBytes(StandardCharsets.ISO_8859_1)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
