package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPreautorizationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned in signIn before every test. It supplies the keys and identifiers for each request.
     */
    private RedCLSTerminalData terminal;

    @Before
    public void signIn() {
        standin.StandIn.start();
        RedCLSConfigurationLibrary.setiEntorno(2);
        // Takes index 0 of both lists, so an empty merchant or terminal list fails here with an
        // index exception rather than in a test.
        terminal = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, "pruebas", "pruebas1234"))
                .getMerchantList().get(0).getTerminalList().get(0);
    }

    @After
    public void production() {
        // setiEntorno is a static setting, and two tests switch it to 6 or 1. Resetting it here
        // keeps that change from carrying into the next test.
        RedCLSConfigurationLibrary.setiEntorno(2);
    }

    /** A 20.00 preauthorisation with a magnetic-stripe card, as the pin pad manager makes it, read from the reply. */
    private RedCLSTransactionData preautorizar() throws Exception {
        // The URLs are read from Endpoints when the connection is built, so they follow the
        // environment in force at that moment.
        RedCLSiTPVPCConection conection = new RedCLSiTPVPCConection(Endpoints.getITPVPCUrl().toString(),
                Endpoints.getNameSpaceUrl().toString(), terminal);
        RedCLSiTPVPCGeneration generation = new RedCLSiTPVPCGeneration("1.0", terminal.getFuc(), terminal.getTerminal(), "8.1",
                "Msg2010", "PAD-01", terminal.getMerchantKey(), context, terminal.getTerminalKey(), terminal.getFirmaUnica(),
                terminal.getIdTerminalE());
        // The connection needs the generator attached before it can send any of the generation's
        // messages.
        conection.setiTPVPCGenerator(generation);
        // The configuration is validated first, with no session. The operation sent afterwards
        // passes generation.getIdSesion().
        conection.peticioniTPVPC("validaConfiguracionPinPad", "datosConfXML", generation.MSG_iTPVPC_2010(null), null, true);
        String pista2 = ";4000001234567899=2512101000001234?";
        // pista2 is 35 characters long, so its length field is "035". Eleven fixed digits plus
        // three length digits plus 35 give a 49-character block.
        String tarjeta = "00400000000" + String.format("%03d", pista2.length()) + pista2;
        // The length field counts its own 4 digits and the "0010" tag as well: 8 + 49 = 57 becomes
        // "0057". The amount is 20, the invoice is F-1 and the currency is 978, ISO 4217 euro.
        String reply = conection.peticioniTPVPC("trataOperacionPinPad", "datosOperXML", generation.MSG_iTPVPC_0100_0200_0010_0102_0060(1,
                "0010" + String.format("%04d", 8 + tarjeta.length()) + tarjeta, new RedCLSOperativeWithCardData(20, "F-1"),
                RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUTORIZACION, 978, null, null), generation.getIdSesion(), false);
        // The raw reply string is parsed into the transaction data that the three follow-up
        // requests reuse.
        return new RedCLSTransactionData(RedCLSGenericOperativeResponse.parseXml(reply));
    }

    @Test
    public void preauthorisationIsReplacedConfirmedAndCancelled() throws Exception {
        RedCLSTransactionData preauto = preautorizar();
        // The amount comes back formatted with two decimals: 20 is read as "20.00".
        assertEquals("Autorizada 20.00 978", preauto.getResult() + " " + preauto.getAmount() + " " + preauto.getCurrency());

        // Replacement returns the host's reply as a string. Here it raises the preauthorisation to
        // 35.00.
        String reemplazo = RedCLSPreautorizationManager.peticionReemplazoPreautorizacion("35.00", terminal, preauto);
        assertTrue(reemplazo, reemplazo.contains("<resultado>Autorizada</resultado><CodigoRespuesta>0000</CodigoRespuesta>"
                + "<TipoOperacion>PREAUT_REEMPLAZO</TipoOperacion><Importe>35.00</Importe>"));

        // The same object is changed in place, so the cancellation below also carries 30.
        preauto.setAmount(30); // the amount confirmed
        RedCLSConfirmationResponse confirmacion = RedCLSPreautorizationManager.peticionConfirmacion(context,
                new RedCLSConfirmationData(terminal, preauto));
        // Pins the whole toString: status 0 and a null msgKO mean success.
        assertEquals("RedCLSConfirmationResponse{status=0, msgKO='null', result='Autorizada'}", confirmacion.toString());

        // The cancellation reports 30.00, the amount last set on preauto, not 20 or 35.
        String anulacion = RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(terminal, preauto);
        assertTrue(anulacion, anulacion.contains("<resultado>Autorizada</resultado><CodigoRespuesta>0000</CodigoRespuesta>"
                + "<TipoOperacion>PREAUTORIZACION_ANULACION</TipoOperacion><Importe>30.00</Importe>"));
        // A refused cancellation gives the server's mensaje only.
        assertEquals("Error: la operacion original no esta autorizada o ya fue anulada",
                RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(terminal, preauto));
    }

    /** Card messages without Accion (deferral, currency choice) and with it pass the stand-in's signature check. */
    @Test
    public void cardMessagesAreSignedAsWrittenAndAnAnnulmentIsNamedSo() throws Exception {
        RedCLSiTPVPCConection conection = new RedCLSiTPVPCConection(Endpoints.getITPVPCUrl().toString(),
                Endpoints.getNameSpaceUrl().toString(), terminal);
        RedCLSiTPVPCGeneration generation = new RedCLSiTPVPCGeneration("1.0", terminal.getFuc(), terminal.getTerminal(), "8.1",
                "Msg2010", "PAD-01", terminal.getMerchantKey(), context, terminal.getTerminalKey(), terminal.getFirmaUnica(), "T-1");
        conection.setiTPVPCGenerator(generation);
        conection.peticioniTPVPC("validaConfiguracionPinPad", "datosConfXML", generation.MSG_iTPVPC_2010(null), null, true);
        RedCLSOperativeWithCardData data = new RedCLSOperativeWithCardData(20, "F-2");
        // A currency choice: 20.00 becomes 22.46 in currency 840.
        RedCLSDccSelectionData dcc = new RedCLSDccSelectionData();
        dcc.setOriginalAmount("20.00");
        dcc.setCurrencyChangeAmount("22.46");
        dcc.setCurrencyChangeCode("840");
        dcc.setDecTasaConversion("4");
        // The first argument is null for three messages and 6 for the last. That gives the cases
        // without and with Accion that the Javadoc names.
        for (String xml : new String[]{generation.MSG_iTPVPC_0020_0100_0210_deferPayment(null, "1014", data, 1, 978, "3"),
                generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(null, "1014", data, 1, 978, "true", null, null),
                generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(null, "1014", data, 1, 978, "true", dcc, null),
                generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(6, "1014", data, 1, 978, "true", dcc, null)}) {
            // All four messages go out on the same session that the validation opened.
            String reply = conection.peticioniTPVPC("trataOperacionPinPad", "datosOperXML", xml, generation.getIdSesion(), false);
            assertTrue(reply, reply.contains("TPV-PC0020"));
        }
        // Only builds the message without sending it. The annulment operation type has to show up
        // as the literal ANULACION.
        assertTrue(generation.MSG_iTPVPC_0100_0200_0010_0102_0060(1, "0010", data, RedCLSiTPVPCGeneration.TIPO_OPERACION_ANULACION,
                978, null, null).contains("<TipoOper>ANULACION</TipoOper>"));
    }

    @Test
    public void storechainEnvironmentsSendRefundsToTheirOwnHosts() {
        // Environment 6 maps the SOAP request URL to its own host and port.
        RedCLSConfigurationLibrary.setiEntorno(6);
        assertEquals("https://storechain-c.pos.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP", Endpoints.getSoapRequestUrl());
    }

    @Test
    public void unreachableServerGivesEachRequestsFallback() {
        // A transaction made up locally and never authorised. The test only needs its fields to be
        // sent.
        RedCLSTransactionData preauto = new RedCLSTransactionData(20, "202501011200000000000001", "250101000001", "F-1");
        RedCLSConfigurationLibrary.setiEntorno(1); // integration hosts: not mapped, so not reachable

        // Each request fails in its own way: cancellation gives an empty string, confirmation a
        // response with status 1008, replacement null.
        assertEquals("", RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(terminal, preauto));
        assertEquals(1008, RedCLSPreautorizationManager.peticionConfirmacion(context, new RedCLSConfirmationData(terminal, preauto)).getStatus());
        assertNull(RedCLSPreautorizationManager.peticionReemplazoPreautorizacion("35.00", terminal, preauto));
    }
}
