/*
 * Checks the library's parsers with literal inputs and no server. It covers merchant profiles from
 * JSON, a pin reply through Gson, SOAP and XML host replies in their different shapes, EMV tag
 * parsing and the SHA-256 request signature. Each test builds its input inline and compares it
 * with expected strings, so the test also documents the formats.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    @Test
    public void profileReadsTheEntityProfileAndTheTerminalSettings() throws Exception {
        JSONObject profile = new JSONObject("{\"esAlipay\":true,\"devSinOrig\":true,\"devMultiCom\":true,\"permiteDCC\":true,\"importMinTicket\":\"1.5\"}");
        // Settings hold the AFT flag plus a nested parametrosOffline object. The lists inside it
        // are comma-separated strings.
        JSONObject settings = new JSONObject("{\"comercioAFT\":true,\"parametrosOffline\":{\"enable\":true,\"initOffline\":true,"
                + "\"listaAID\":\"A0000000031010,A0000000041010\",\"maxImporte\":50.5,\"maxFileSize\":20,\"maxTotalImporte\":500,"
                + "\"maxTotalOperaciones\":40,\"paises\":\"724,620\",\"tiempoMaxSesion\":3600,\"ciersIdRTS\":\"1234\",\"notificationType\":\"1\"}}");

        // The two-argument constructor reads both the profile and the settings. The expected
        // toString below records which flags come out true.
        RedCLSPerfilResponse perfil = new RedCLSPerfilResponse(profile, settings);
        assertEquals("RedCLSPerfilResponse{esAlipay=true, permitePreauto=true, permiteDevolSinOrigin=false, permiteDevolMultiCom=true,"
                + " permiteEntradaManual=false, permiteDCC=true, importMinTicket=1.5, esComercioAFT=true}", perfil.toString());
        assertTrue(perfil.permiteOff() && perfil.canInitOffline());
        assertEquals(Arrays.asList("A0000000031010", "A0000000041010"), perfil.getListaAID());
        assertEquals(Arrays.asList("724", "620"), perfil.getPaises());
        // The values read back are 50.5, 20, 500.0 and 40. The integer 500 prints as 500.0, so the
        // total limit is held as a floating-point value.
        assertEquals("50.5 20 500.0 40 1234 1", perfil.getLimImpOff() + " " + perfil.getLimOpOff() + " " + perfil.getMaxTotalImporte()
                + " " + perfil.getMaxTotalOpOff() + " " + perfil.getCiersIdRTS() + " " + perfil.getNotificationType());

        // Without settings the AFT and offline flags stay false, and the AID list is null rather
        // than empty.
        RedCLSPerfilResponse sinAjustes = new RedCLSPerfilResponse(profile);
        assertFalse(sinAjustes.isEsComercioAFT() || sinAjustes.permiteOff());
        assertNull(sinAjustes.getListaAID());

        // A malformed value denies everything, whatever was read before it.
        RedCLSPerfilResponse malformado = new RedCLSPerfilResponse(new JSONObject("{\"esAlipay\":true,\"importMinTicket\":\"x\"}"), settings);
        // esAlipay was true in the input but comes out false, because the bad importMinTicket
        // resets every field.
        assertEquals("RedCLSPerfilResponse{esAlipay=false, permitePreauto=false, permiteDevolSinOrigin=false, permiteDevolMultiCom=false,"
                + " permiteEntradaManual=false, permiteDCC=false, importMinTicket=0, esComercioAFT=false}", malformado.toString());
        assertFalse(malformado.permiteOff());
        // BigDecimal.equals compares scale too, so the minimum must be exactly ZERO, not 0.00.
        assertEquals(BigDecimal.ZERO, malformado.getImportMinTicket());
    }

    @Test
    public void pinReplyParsesWithGson() {
        // Gson maps the JSON keys onto the response fields by name. longitudPIN is read from a
        // JSON number.
        RedCLSPinTarjetaResponse pin = new Gson().fromJson("{\"responseCode\":\"0\",\"responseDescription\":\"OK\",\"comercio\":\"999008881\","
                + "\"terminal\":\"1\",\"bloquePIN\":\"8F3A\",\"indiceZonaClave\":\"02\",\"longitudPIN\":4}", RedCLSPinTarjetaResponse.class);
        assertEquals("0 OK 999008881 1 8F3A 02 4", pin.getResponseCode() + " " + pin.getResponseDescription() + " " + pin.getComercio()
                + " " + pin.getTerminal() + " " + pin.getBloquePIN() + " " + pin.getIndiceZonaClave() + " " + pin.getLongitudPIN());
    }

    @Test
    public void hostRepliesAreReadInEachShape() {
        String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<RespuestaiTPVPC><PinPad><Accion>5</Accion><MsgPinPad/></PinPad><ResultadoOperacion><Estado>F</Estado>"
                + "<resultado>Autorizada</resultado><Importe>12.34</Importe><Factura>F-1</Factura></ResultadoOperacion>"
                + "<Producto tipoIva=\"21\">3</Producto></RespuestaiTPVPC></soapenv:Body></soapenv:Envelope>";
        // The envelope and Body wrappers are dropped, leaving RespuestaiTPVPC as the outermost
        // element.
        String reply = RedCLSXmlParser.removeSoapEnvelope(soap);
        assertTrue(reply, reply.startsWith("<RespuestaiTPVPC>"));
        // The tag is asked for as "accion" and found as <Accion>, so the lookup ignores case.
        assertEquals("5", RedCLSXmlParser.parserCampoRespuesta(reply, "accion"));
        // An empty element gives "", while a tag that is absent gives null.
        assertEquals("", RedCLSXmlParser.parserCampoRespuesta(reply, "MsgPinPad"));
        assertNull(RedCLSXmlParser.parserCampoRespuesta(reply, "Codigo"));
        // Reads the tipoIva attribute of the Producto element.
        assertEquals("21", RedCLSXmlParser.parserAtributte(reply, "tipoIva", "Producto"));

        // A reply with ResultadoOperacion gives status 0, and the transaction fields are read from
        // its children.
        RedCLSOperativeWithCardResponse sale = new RedCLSOperativeWithCardResponse(reply);
        assertEquals(0, sale.getStatus());
        assertEquals("F Autorizada 12.34 F-1", sale.getTransactionData().getState() + " " + sale.getTransactionData().getResult()
                + " " + sale.getTransactionData().getAmount() + " " + sale.getTransactionData().getInvoice());
        // An error reply with Codigo gives status 1008, with Descripcion as the KO message.
        RedCLSOperativeWithCardResponse refused = new RedCLSOperativeWithCardResponse("<Respuesta><Codigo>SIS0057</Codigo><Descripcion>Importe</Descripcion></Respuesta>");
        assertEquals(1008 + " Importe", refused.getStatus() + " " + refused.getMsgKO());
        // A reply that is just a number is taken as the status code.
        assertEquals(1005, new RedCLSOperativeWithCardResponse("1005").getStatus());
        // A "||"-separated reply is read as capture mode, track 1 and track 2.
        RedCLSOperativeWithCardResponse card = new RedCLSOperativeWithCardResponse("3||B4761||4761;=2512");
        assertEquals("3 B4761 4761;=2512", card.getTransactionData().getModoCaptura() + " " + card.getTransactionData().getPista1()
                + " " + card.getTransactionData().getPista2());
    }

    @Test
    public void emvTagsAndRequestSignatures() throws Exception {
        // A template (70) is opened into its inner tags; two-byte tags and lengths are kept apart.
        assertEquals("{5A=4761739001010119, 70=5A0847617390010101199F02060000000012349F2701408A023030, 8A=3030, 9F02=000000001234, 9F27=40}",
                new java.util.TreeMap<>(new TagsEMVParser().parse("701B5A0847617390010101199F02060000000012349F2701408A023030")).toString());

        // The expected digest is over the fields joined with no separator, with the null field
        // left out.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("999008881112.34clave".getBytes(StandardCharsets.UTF_8));
        assertEquals(RedCLSiTPVPCUtils.bytetoHex(sha), RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{"999008881", "1", null, "12.34", "clave"}));
        // 32 digest bytes give 64 upper-case hex digits.
        assertTrue(RedCLSiTPVPCUtils.bytetoHex(sha).matches("[0-9A-F]{64}"));
    }
}
