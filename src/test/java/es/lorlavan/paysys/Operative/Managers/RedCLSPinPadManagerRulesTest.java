package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PinPadStandIn;

/**
 * The rules the manager's jobs rest on: each Accion of the host in the initialisation and the card operation,
 * the card messages of the pad, offline authorisation with its limits and record (and sending the offline
 * files), and the second read and second send to the pad.
 */
@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerRulesTest {

    private final PinPadCaller caller = new PinPadCaller();

    /** Terminals of merchant 999008882 answer with the host's other Accion (standin.properties). */
    private static final String OTHER = "999008882";

    @After
    public void padSettingsBack() {
        PinPadStandIn.reset();
    }

    @Test
    public void initialisationFollowsTheHostsAccion() throws Exception {
        RedCLSPinPadManager update = caller.wifi(OTHER, "11");
        assertEquals(0, update.inicializarPinPad().getStatus());
        assertNotNull("the parameters sent to the pad are kept", LTPreferences.getInstance(caller.getContext()).getO3());

        assertEquals(0, caller.wifi(OTHER, "12").inicializarPinPad().getStatus());

        PinPadStandIn.set("nombresoft", "APPPUP02");
        assertEquals(4013, caller.wifi(OTHER, "13").inicializarPinPad().getStatus());
        // A download the pad puts off (4011 estado 2): the next attempt initialises.
        PinPadStandIn.set("respuesta.descarga", "2");
        assertEquals(0, caller.wifi(OTHER, "15").inicializarPinPad().getStatus());

        RedCLSInitPinPadResponse error = caller.wifi(OTHER, "14").inicializarPinPad();
        assertEquals(1019, error.getStatus());
        assertEquals("Terminal no Operativo. Sin Claves Simetricas", error.getMsgKO());

        // A terminal of another type is refused before the pad is asked.
        RedCLSPinPadManager otherType = new RedCLSPinPadManager(caller, new RedCLSConfigurationPinPadData(2),
                new Gson().fromJson("{fuc:'999008881',terminal:'2',tipo:1}", RedCLSTerminalData.class));
        assertEquals(1022, otherType.inicializarPinPad().getStatus());
    }

    private RedCLSOperativeWithCardResponse sale(String fuc, String terminal, double amount) throws Exception {
        RedCLSPinPadManager manager = caller.wifi(fuc, terminal);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        return manager.operativaConTarjeta(new RedCLSOperativeWithCardData(amount, "F-" + terminal));
    }

    @Test
    public void cardOperationFollowsTheHostsAccion() throws Exception {
        // 16: the host's answer goes to the pad; 24: the PIN is taken online (1004/1014, 0050/0060) first.
        assertEquals("Autorizada", sale(OTHER, "26", 25).getTransactionData().getResult());
        assertEquals("Autorizada", sale(OTHER, "27", 25).getTransactionData().getResult());

        // 6: the cardholder picks the currency on the pad (1002/1012) and the host charges in it (MonedaDivisa), or
        // not; 7: the caller picks it (seleccionMonedaPagoDCC: the one offered) and the result carries the DCC data.
        RedCLSOperativeWithCardResponse onPad = sale(OTHER, "28", 20);
        assertTrue(onPad.getResponse(), onPad.getTransactionData().isDCC() && onPad.getResponse().contains("<MonedaDivisa>840</MonedaDivisa>"));
        PinPadStandIn.set("respuesta.moneda", "0");
        assertFalse(sale(OTHER, "28", 20).getTransactionData().isDCC());
        RedCLSOperativeWithCardResponse dcc = sale(OTHER, "29", 20);
        assertTrue(dcc.getResponse(), dcc.getTransactionData().isDCC() && dcc.getResponse().contains("<CodigoDivisa>840</CodigoDivisa>"));

        // 20: deferred payment chosen by the caller; signed on the pad, as the card went without PIN.
        PinPadStandIn.set("tarjeta.bloquePin", "");
        RedCLSOperativeWithCardResponse deferred = sale(OTHER, "23", 30);
        assertEquals(deferred.toString(), 0, deferred.getStatus());
        assertTrue(deferred.getResponse(), deferred.getResponse().contains("<FirmaPinpadRealizada>true</FirmaPinpadRealizada>"));
        caller.deferOption = "9";
        assertEquals(1026, sale(OTHER, "23", 30).getStatus());

        // 5 asking for the signature on the pad (0030/0040): made, or refused by the cardholder.
        assertTrue(sale(OTHER, "25", 15).getResponse().contains("</PinPad><FirmaPinpadRealizada>true</FirmaPinpadRealizada>"));
        PinPadStandIn.set("respuesta.firma", "");
        assertTrue(sale(OTHER, "25", 15).getResponse().contains("</PinPad><FirmaPinpadCancelada>true</FirmaPinpadCancelada>"));
    }

    @Test
    public void cardMessagesOfThePad() throws Exception {
        PinPadStandIn.set("tarjeta.lectura", "banda");
        RedCLSOperativeWithCardResponse stripe = sale("999008881", "1", 10);
        assertEquals(stripe.toString(), "F Autorizada", stripe.getTransactionData().getState() + " " + stripe.getTransactionData().getResult());
        // The host's error (Accion 99) and its code.
        assertEquals(33, sale(OTHER, "24", 10).getStatus());

        // A card typed in without encryption comes back to the caller as it is.
        PinPadStandIn.set("tarjeta.lectura", "manual");
        RedCLSOperativeWithCardResponse manual = sale("999008881", "1", 10);
        assertEquals("1||4761739001010119||2812", manual.getResponse());

        // An amount the pad cannot show is refused before it is asked.
        assertEquals(602, caller.wifi("1").operativaConTarjeta(new RedCLSOperativeWithCardData(123456789.01, "F")).getStatus());
    }

    @Test
    public void padRepliesAreReadTwiceAndMessagesSentTwice() throws Exception {
        // A card message on the second read is taken.
        PinPadStandIn.set("tarjeta.aviso", "0080");
        assertEquals(0, sale("999008881", "1", 10).getStatus());

        // A message left unanswered (timeout, here 1 s) is sent again: once is recovered, twice gives up.
        caller.padTimeout = 1000;
        PinPadStandIn.set("respuesta.ignorar", "2001");
        RedCLSPinPadManager recovered = caller.wifi("1");
        assertEquals(0, recovered.cerrarConexiones().getStatus());
        PinPadStandIn.set("respuesta.ignorar", "2001,2001");
        RedCLSPinPadManager lost = caller.wifi("1");
        assertEquals(-1, lost.cerrarConexiones().getStatus());
        assertTrue("not idle, so not closed", lost.isPinPadConnected());
    }

    private void network(boolean up) {
        ConnectivityManager connectivity = (ConnectivityManager) caller.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Offline allowed (ciersIdRTS 123456, at most maxOps operations a file, 50.00 each) and a card the rules accept; the
     * pad initialised online, or offline when initOffline.
     */
    private RedCLSPinPadManager offline(int maxOps, int notificationType, boolean initOffline) throws Exception {
        LTPreferences.getInstance(caller.getContext()).savePerfil(new RedCLSPerfilResponse(new JSONObject("{}"), new JSONObject(
                "{parametrosOffline:{enable:true,initOffline:" + initOffline + ",listaAID:'A0000000031010',maxImporte:50,maxFileSize:"
                        + maxOps + ",maxTotalImporte:500,maxTotalOperaciones:50,paises:'724',ciersIdRTS:'123456',notificationType:'"
                        + notificationType + "'}}")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        Files.write(new File(documents, "listaNegra.txt").toPath(), "476173=100\n".getBytes());
        PinPadStandIn.set("tarjeta.bloquePin", "");
        PinPadStandIn.set("tarjeta.emv", "8407A00000000310105F2A0209789F1A0207249F100706010A03A0000095050000008000");
        RedCLSPinPadManager manager = caller.wifi("1");
        network(!initOffline);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        network(false);
        return manager;
    }

    private File[] offlineFiles() {
        return caller.getContext().getExternalFilesDir("mPosOfflineOperations").listFiles();
    }

    @Test
    public void offlineSaleIsRecordedWithinTheLimitsAndSentOverHttp() throws Exception {
        RedCLSPinPadManager manager = offline(10, 0, true);
        RedCLSTransactionData approved = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(12.5, "OFF1")).getTransactionData();
        assertEquals("F Autorizada 0 12.50", approved.getState() + " " + approved.getResult() + " " + approved.getResponseCode() + " " + approved.getAmount());
        // Above the amount limit: denied offline (-3), nothing recorded.
        RedCLSTransactionData denied = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(60, "OFF2")).getTransactionData();
        assertEquals("Denegada -3", denied.getResult() + " " + denied.getResponseCode());
        // No amount: denied offline too (-27).
        assertEquals(-27, TpvLibUtils.canAuthorizeOffline(caller.getContext(), 0, new File(caller.getContext().getCacheDir(), "none")));

        // The file: the pad's 2010, then one record: amount(13) date(8) order(10) authorisation(6) RTS id(24) 6 spaces, the 0100.
        File[] files = offlineFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("99900888101\\d{13}\\.txt"));
        String[] records = new String(Files.readAllBytes(files[0].toPath())).split("\\|");
        assertTrue(records[0], records[0].startsWith("2010"));
        assertEquals(2, records.length);
        assertTrue(records[1], records[1].matches("0000000012.50\\d{8}2\\d{9}" + approved.getAutorizationNumber()
                + "123456\\d{12}000101 {6}0100\\d{4}000476173.*"));
        assertEquals(1, RedCLSPinPadManager.getNumberOfPendingOfflineOperations(caller.getContext()));

        network(true);
        assertEquals(0, manager.sendOffOperationFiles());
        assertEquals(0, RedCLSPinPadManager.getNumberOfPendingOfflineOperations(caller.getContext()));
    }

    @Test
    public void aCardMessageWithoutChipDataIsDeniedOffline() {
        // No peta, so no amount (tag 9F02); with the contactless field and without it.
        for (String contactless : new String[]{"<contactless>0</contactless>", ""}) {
            assertEquals(TpvLibUtils.DENEGADA_OPERACION_NO_PERMITIDA, TpvLibUtils.isOperationAuthorizedOffline(caller.getContext(),
                    "<Pup><id>0100</id><campopin>0</campopin><estado>0</estado>" + contactless + "<bin>476173</bin></Pup>", 0, false));
        }
    }

    @Test
    public void offlineFileLimitAndSoapResend() throws Exception {
        RedCLSPinPadManager manager = offline(1, 1, false);
        assertEquals("0", manager.operativaConTarjeta(new RedCLSOperativeWithCardData(10, "OFF3")).getTransactionData().getResponseCode());
        // The file holds its one operation: the next is denied (-4).
        assertEquals("-4", manager.operativaConTarjeta(new RedCLSOperativeWithCardData(10, "OFF4")).getTransactionData().getResponseCode());

        network(true);
        assertEquals(3, manager.sendOffOperationFiles());
        assertEquals(0, RedCLSPinPadManager.getNumberOfPendingOfflineOperations(caller.getContext()));
    }
}
