package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.math.BigDecimal;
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
        JSONObject settings = new JSONObject("{\"comercioAFT\":true,\"parametrosOffline\":{\"enable\":true,\"initOffline\":true,"
                + "\"listaAID\":\"A0000000031010,A0000000041010\",\"maxImporte\":50.5,\"maxFileSize\":20,\"maxTotalImporte\":500,"
                + "\"maxTotalOperaciones\":40,\"paises\":\"724,620\",\"tiempoMaxSesion\":3600,\"ciersIdRTS\":\"1234\",\"notificationType\":\"1\"}}");

        RedCLSPerfilResponse perfil = new RedCLSPerfilResponse(profile, settings);
        assertEquals("RedCLSPerfilResponse{esAlipay=true, permitePreauto=true, permiteDevolSinOrigin=false, permiteDevolMultiCom=true,"
                + " permiteEntradaManual=false, permiteDCC=true, importMinTicket=1.5, esComercioAFT=true}", perfil.toString());
        assertTrue(perfil.permiteOff() && perfil.canInitOffline());
        assertEquals(Arrays.asList("A0000000031010", "A0000000041010"), perfil.getListaAID());
        assertEquals(Arrays.asList("724", "620"), perfil.getPaises());
        assertEquals("50.5 20 500.0 40 1234 1", perfil.getLimImpOff() + " " + perfil.getLimOpOff() + " " + perfil.getMaxTotalImporte()
                + " " + perfil.getMaxTotalOpOff() + " " + perfil.getCiersIdRTS() + " " + perfil.getNotificationType());

        RedCLSPerfilResponse sinAjustes = new RedCLSPerfilResponse(profile);
        assertFalse(sinAjustes.isEsComercioAFT() || sinAjustes.permiteOff());
        assertNull(sinAjustes.getListaAID());

        // A malformed value denies everything, whatever was read before it.
        RedCLSPerfilResponse malformado = new RedCLSPerfilResponse(new JSONObject("{\"esAlipay\":true,\"importMinTicket\":\"x\"}"), settings);
        assertEquals("RedCLSPerfilResponse{esAlipay=false, permitePreauto=false, permiteDevolSinOrigin=false, permiteDevolMultiCom=false,"
                + " permiteEntradaManual=false, permiteDCC=false, importMinTicket=0, esComercioAFT=false}", malformado.toString());
        assertFalse(malformado.permiteOff());
        assertEquals(BigDecimal.ZERO, malformado.getImportMinTicket());
    }

    @Test
    public void pinReplyParsesWithGson() {
        RedCLSPinTarjetaResponse pin = new Gson().fromJson("{\"responseCode\":\"0\",\"responseDescription\":\"OK\",\"comercio\":\"999008881\","
                + "\"terminal\":\"1\",\"bloquePIN\":\"8F3A\",\"indiceZonaClave\":\"02\",\"longitudPIN\":4}", RedCLSPinTarjetaResponse.class);
        assertEquals("0 OK 999008881 1 8F3A 02 4", pin.getResponseCode() + " " + pin.getResponseDescription() + " " + pin.getComercio()
                + " " + pin.getTerminal() + " " + pin.getBloquePIN() + " " + pin.getIndiceZonaClave() + " " + pin.getLongitudPIN());
    }
}
