/*
 * Reads the PUP frames that come from the pin pad.
 *
 * Frame: DLE STX | body, each DLE doubled | DLE ETX | CRC hi | CRC lo (RedCLSPupUtils). A block
 * that is not the last ends DLE ETB instead (DLE ENQ for the 3000 blocks of PUP 18x/202) and is
 * answered DLE ACK (taken) or DLE NAK, two bytes and nothing else. Body: id (4 digits) + length of
 * the whole body (4 digits) + payload, all ASCII.
 *
 * Payload fields, in order: name(n) is n characters (numbers left-padded with zeros, text
 * right-padded with spaces, which are dropped when read); name(L) is a 3-digit length followed by
 * that many characters; name(*) is the rest of the payload. EMV data (peta) is hex TLV text.
 *
 * Replies from the pin pad, decoded by responseProcess into <Pup><id>nnnn</id><name>value</name>...</Pup>
 * (an L or * field is left out when empty):
 *   2010 buffer(4) fabricante(10) modelo(10) numserie(10) nombresoft(8) versionsoft(6) versionpup(3)
 *        clavepublica(3) clavepista(2) cajones(2), then for each cajon i: numcajon(2) versionCI(2)
 *        VCCdelaCI(6) VCCdelaCA(6) VCCdelaCTC(6) VCCdeClavePin(6) indiceCPin(2), read as numcajon0...
 *        (versionpup is body characters 56-58, as setPupVersionFromResponse reads it)
 *   2011, 0080       no fields
 *   2012 datos(*)    2013 indicadorproceso(3) datos(*)    3010 datosActualizados(1)
 *   4011, 4012 estado(1)    4013 confirmation(1)
 *   1010, 1011, 1013 estadolectura(1)    1012 seleccionrealizada(1)    1014 indicadorproceso(1)
 *   0100 campopin(1) estado(1) contactless(1) bin(6) bloquepincifrado(L) peta(L)
 *        (campopin is body character 8, as the offline path reads it)
 *   0102 estado(1) peta(L)
 *   0010 cifrado(1) contactless(1) bin(6) pista1(L) pista2(L)
 *   0200 cifradotarjeta(1) caducidad(4) numerotarjeta(L)
 *   0400 cifrado(1) tipotarjeta(1) bin(6) pista1(L) pista2(L) peta(L)
 *   0300 estado(1) cifrado(1) bin(6) pista1(L) pista2(L)
 *   0320 estado(1) cifrado(1) tipotarjeta(1) bin(6) pista1(L) pista2(L) peta(L)
 *   0101 estado(1) tipoinformacion(1) peta(L)
 *   0040 longitudFirma(4) firma(*)    0060 tipoinformacion(1) datos(*)
 *
 * Requests to the pin pad (RedCLSPupGenerationManager); prop = "@" + 3-digit length + data:
 *   1000 importe(12, cents) prop    1001 tipo(4) importe(12, cents) prop
 *   1003 segundos(4) "%" text "%" prop
 *   0020 0111 0112 0210 0310 0330 0410 codigo(4) prop
 *   2000 2001 2002 2003 3000 4001 4003 0030 0050 0070 0110 1002 1004: the body given whole
 *        (host MsgPinPad, starting with the id), else prop.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.util.HashMap;
import java.util.Map;

public class RedCLSPupProcessingManager {

    private static final Map<String, String[]> CAMPOS = new HashMap<>();
    private static final String[] CAJON = {"numcajon:2", "versionCI:2", "VCCdelaCI:6", "VCCdelaCA:6", "VCCdelaCTC:6", "VCCdeClavePin:6", "indiceCPin:2"};

    static {
        CAMPOS.put("2010", new String[]{"buffer:4", "fabricante:10", "modelo:10", "numserie:10", "nombresoft:8", "versionsoft:6",
                "versionpup:3", "clavepublica:3", "clavepista:2", "cajones:2"});
        CAMPOS.put("2012", new String[]{"datos:*"});
        CAMPOS.put("2013", new String[]{"indicadorproceso:3", "datos:*"});
        CAMPOS.put("3010", new String[]{"datosActualizados:1"});
        CAMPOS.put("4011", new String[]{"estado:1"});
        CAMPOS.put("4012", new String[]{"estado:1"});
        CAMPOS.put("4013", new String[]{"confirmation:1"});
        CAMPOS.put("1010", new String[]{"estadolectura:1"});
        CAMPOS.put("1011", new String[]{"estadolectura:1"});
        CAMPOS.put("1013", new String[]{"estadolectura:1"});
        CAMPOS.put("1012", new String[]{"seleccionrealizada:1"});
        CAMPOS.put("1014", new String[]{"indicadorproceso:1"});
        CAMPOS.put("0100", new String[]{"campopin:1", "estado:1", "contactless:1", "bin:6", "bloquepincifrado:L", "peta:L"});
        CAMPOS.put("0102", new String[]{"estado:1", "peta:L"});
        CAMPOS.put("0010", new String[]{"cifrado:1", "contactless:1", "bin:6", "pista1:L", "pista2:L"});
        CAMPOS.put("0200", new String[]{"cifradotarjeta:1", "caducidad:4", "numerotarjeta:L"});
        CAMPOS.put("0400", new String[]{"cifrado:1", "tipotarjeta:1", "bin:6", "pista1:L", "pista2:L", "peta:L"});
        CAMPOS.put("0300", new String[]{"estado:1", "cifrado:1", "bin:6", "pista1:L", "pista2:L"});
        CAMPOS.put("0320", new String[]{"estado:1", "cifrado:1", "tipotarjeta:1", "bin:6", "pista1:L", "pista2:L", "peta:L"});
        CAMPOS.put("0101", new String[]{"estado:1", "tipoinformacion:1", "peta:L"});
        CAMPOS.put("0040", new String[]{"longitudFirma:4", "firma:*"});
        CAMPOS.put("0060", new String[]{"tipoinformacion:1", "datos:*"});
    }

    private RedCLSPupProcessingManager() {
    }

    /**
     * True for a DLE ACK confirmation, false for DLE NAK or anything else.
     */
    public static boolean isConfirmation(byte[] msg) {
        for (int i = 0; msg != null && i + 1 < msg.length; i++) {
            if (msg[i] == RedCLSPupUtils.DLE) {
                return msg[i + 1] == RedCLSPupUtils.ACK;
            }
        }
        return false;
    }

    /**
     * Decodes a frame from the pin pad into the XML of the header comment; null for a frame
     * without body (a confirmation). A bad CRC, a length that does not match the body or a
     * payload shorter than its fields gives error 1009. Ids not listed give only their id.
     */
    public static String responseProcess(RedCLSConfigurationPinPadData configuration, byte[] msg) throws RedCLSProcesoErroneoException {
        int inicio = RedCLSPupUtils.inicioTrama(msg);
        if (inicio < 0) {
            return null;
        }
        int fin = inicio + 2;
        while (fin + 1 < msg.length && !(msg[fin] == RedCLSPupUtils.DLE && msg[fin + 1] != RedCLSPupUtils.DLE)) {
            fin += msg[fin] == RedCLSPupUtils.DLE ? 2 : 1;
        }
        if (fin + 3 >= msg.length || msg[fin + 1] != RedCLSPupUtils.ETX) {
            throw new RedCLSProcesoErroneoException("Trama PUP incompleta", 1009);
        }
        // The CRC covers everything after DLE STX through DLE ETX
        char[] cubierto = new char[fin - inicio];
        for (int i = 0; i < cubierto.length; i++) {
            cubierto[i] = (char) (msg[inicio + 2 + i] & 0xFF);
        }
        if (RedCLSPupUtils.CRC16Telecarga(cubierto) != (((msg[fin + 2] & 0xFF) << 8) | (msg[fin + 3] & 0xFF))) {
            throw new RedCLSProcesoErroneoException("Trama PUP con CRC incorrecto", 1009);
        }
        String cuerpo = RedCLSPupUtils.recuperaMsgSinCabeceras(msg);
        try {
            String id = cuerpo.substring(0, 4);
            if (Integer.parseInt(cuerpo.substring(4, 8)) != cuerpo.length()) {
                throw new RedCLSProcesoErroneoException("Longitud del mensaje PUP " + id + " incorrecta", 1009);
            }
            StringBuilder xml = new StringBuilder("<Pup>");
            anadir(xml, "id", id);
            String[] campos = CAMPOS.get(id);
            if (campos != null) {
                int pos = leerCampos(cuerpo, 8, campos, "", xml);
                if (id.equals("2010")) {
                    int cajones = Integer.parseInt(cuerpo.substring(pos - 2, pos));
                    for (int i = 0; i < cajones; i++) {
                        pos = leerCampos(cuerpo, pos, CAJON, String.valueOf(i), xml);
                    }
                }
            }
            return xml.append("</Pup>").toString();
        } catch (RuntimeException e) {
            throw new RedCLSProcesoErroneoException(e, "Mensaje PUP mal formado: " + cuerpo, 1009);
        }
    }

    /** Reads the fields from pos on into the XML; returns the position after them. */
    private static int leerCampos(String cuerpo, int pos, String[] campos, String sufijo, StringBuilder xml) {
        for (String campo : campos) {
            String nombre = campo.substring(0, campo.indexOf(':')) + sufijo;
            String ancho = campo.substring(campo.indexOf(':') + 1);
            String valor;
            if (ancho.equals("*")) {
                valor = cuerpo.substring(pos);
                pos = cuerpo.length();
            } else if (ancho.equals("L")) {
                int longitud = Integer.parseInt(cuerpo.substring(pos, pos + 3));
                valor = cuerpo.substring(pos + 3, pos + 3 + longitud);
                pos += 3 + longitud;
            } else {
                valor = cuerpo.substring(pos, pos + Integer.parseInt(ancho)).replaceFirst(" +$", "");
                pos += Integer.parseInt(ancho);
            }
            // Fixed fields are always given; an L or * field only when it has a value
            if (Character.isDigit(ancho.charAt(0)) || !valor.isEmpty()) {
                anadir(xml, nombre, valor);
            }
        }
        return pos;
    }

    private static void anadir(StringBuilder xml, String nombre, String valor) {
        xml.append('<').append(nombre).append('>')
                .append(valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(nombre).append('>');
    }
}
