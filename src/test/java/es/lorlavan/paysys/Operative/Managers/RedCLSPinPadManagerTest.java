package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manager's jobs as a caller runs them, over the pin pad and payment server stand-ins. Sending the offline
 * files is in RedCLSPinPadManagerRulesTest, with the offline sales that make them.
 */
@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own caller and callback state.
     */
    private final PinPadCaller caller = new PinPadCaller();

    /**
     * Connection is asserted before initialising, so a failure shows which step broke.
     */
    private RedCLSPinPadManager initialised() throws Exception {
        RedCLSPinPadManager manager = caller.wifi("1");
        assertTrue(manager.isPinPadConnected());
        assertEquals(0, manager.inicializarPinPad().getStatus());
        return manager;
    }

    @Test
    public void reportsAPadThatCannotBeReached() throws Exception {
        // (Connecting and initialising over Wi-Fi and Bluetooth: RedCLSPinPadManagerLinksTest.)
        int closedPort;
        // Binding to port 0 and closing at once leaves a port number with nothing listening on it,
        // so the connection is refused.
        try (ServerSocket nobody = new ServerSocket(0)) {
            closedPort = nobody.getLocalPort();
        }
        RedCLSConfigurationPinPadData configuration = new RedCLSConfigurationPinPadData(2);
        configuration.setAddrDestination("localhost");
        configuration.setDestPort(closedPort);
        RedCLSPinPadManager manager = caller.connect(new RedCLSPinPadManager(caller, configuration, PinPadCaller.terminal("999008881", "1")));
        // The || unboxes caller.connected, so a null, meaning no callback, would throw instead of
        // passing. The assertion therefore needs pinPadNoEncontrado to have run.
        assertFalse(caller.connected || manager.isPinPadConnected());
        // No link: the initialisation ends at once, without retries.
        assertEquals(1009, manager.inicializarPinPad().getStatus());
    }

    @Test
    public void sellsByChipAndPaysByReferenceWithItsCard() throws Exception {
        RedCLSPinPadManager manager = initialised();
        RedCLSOperativeWithCardResponse sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(12.34, "F-1"));
        RedCLSTransactionData operation = sale.getTransactionData();
        assertEquals(sale.toString(), 0, sale.getStatus());
        assertEquals("F Autorizada 12.34 F-1 476173******0119", operation.getState() + " " + operation.getResult() + " "
                + operation.getAmount() + " " + operation.getInvoice() + " " + operation.getCardClient());

        // The RTS identifier of the sale lets the payments by reference charge the same card
        // without reading it again.
        String rts = operation.getIdentifierRTS();
        // Three overloads are used, and an amount of 5 comes back formatted as "5.00".
        RedCLSOperativeWithCardResponse byReference = manager.pagoConReferencia(rts, 5);
        assertEquals(byReference.toString(), 0, byReference.getStatus());
        assertEquals("5.00 476173******0119", byReference.getTransactionData().getAmount() + " " + byReference.getTransactionData().getCardClient());
        assertEquals(0, manager.pagoConReferencia(rts, 6.5, "T1").getStatus());
        assertEquals(0, manager.pagoConReferencia(rts, 7, "T1", "datos propios").getStatus());
        // An identifier the server does not know gives status 1008.
        assertEquals(1008, manager.pagoConReferencia("000000000000000000000000", 5).getStatus());
    }

    @Test
    public void dateQueryPagesTheOperationsLatestFirst() throws Exception {
        RedCLSPinPadManager manager = initialised();
        // The pause puts from at least a second after anything recorded earlier, so the window
        // holds just the twelve operations made below.
        Thread.sleep(1000);
        Date from = new Date();
        String rts = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(1, "Q-0")).getTransactionData().getIdentifierRTS();
        // The amounts are 1 + i/100: i=1 gives 1.01 and i=11 gives 1.11. With the 1.00 sale, that
        // makes twelve operations.
        for (int i = 1; i <= 11; i++) {
            assertEquals(0, manager.pagoConReferencia(rts, 1 + i / 100.0, "Q-" + i).getStatus());
        }
        // The end is set a second ahead so the last payment falls inside the window.
        RedCLSQueryData query = new RedCLSQueryData(PinPadCaller.terminal("999008881", "1"), from, new Date(System.currentTimeMillis() + 1000));
        RedCLSDateQueryResponse first = RedCLSQueryManager.peticionConsultaFecha(caller.getContext(), query);
        assertEquals(first.toString(), 0, first.getStatus());
        // Twelve operations at ten per page give two pages. With the latest first, page 0 opens
        // with 1.11.
        assertEquals(2, first.getTotalPages());
        assertEquals(10, first.getTransactionDataList().size());
        assertEquals("1.11", first.getTransactionDataList().get(0).getAmount());
        // Pages count from 0, so page 1 is the second page, holding 1.01 and then 1.00.
        query.setPage(1);
        RedCLSDateQueryResponse second = RedCLSQueryManager.peticionConsultaFecha(caller.getContext(), query);
        assertEquals(1, second.getPage());
        assertEquals("1.01 1.00", second.getTransactionDataList().get(0).getAmount() + " " + second.getTransactionDataList().get(1).getAmount());
    }

    @Test
    public void refundsWithoutOriginalTheCardReadOnThePad() throws Exception {
        // There is no original operation: the card is read on the pad for the refund.
        RedCLSRefundResponse refund = initialised().devolucionSinOriginal(19.99, "D-1");
        assertEquals(refund.toString(), 0, refund.getStatus());
        assertEquals("F Autorizada 19.99 D-1", refund.getState() + " " + refund.getResult() + " " + refund.getAmount() + " " + refund.getInvoice());
    }

    @Test
    public void readsTheTapsOfTheCard() throws Exception {
        // The window covers the last 24 hours (86400000 ms).
        RedCLSQueryTapsResponse taps = initialised().lecturaTaps(new RedCLSQueryTapsData(new Date(System.currentTimeMillis() - 86400000L), new Date()));
        assertEquals(taps.toString(), 0, taps.getStatus());
    }

    @Test
    public void readsAndIdentifiesAPrivateCard() throws Exception {
        RedCLSPinPadManager manager = initialised();
        String identified = manager.identificacionTarjetaPrivada(30, new RedCLSOperativeWithCardData(0.01, "")).toString();
        // The expected text fixes the private card type, both tracks, and the read, encryption and
        // capture mode flags.
        assertTrue(identified, identified.contains("tipoTarjetaPrivada='2', pista1='%B4761739001010119^PRUEBAS/TITULAR^28121010000000000000?', "
                + "pista2=';4761739001010119=28121010000000000000?', tarjetaLeida=true, tarjetaCifrada=true, modoCaptura=2"));
        // A pad of PUP 18x reads private cards by identification, as above.
        assertEquals(identified, manager.lecturaTarjetaPrivada().toString());
    }

    @Test
    public void getsTheCardPinFromThePinService() throws Exception {
        RedCLSPinTarjetaResponse pin = initialised().solicitudPinTarjeta("DES01", PinPadCaller.terminal("999008881", "1"));
        assertEquals(pin.toString(), "0000", pin.getResponseCode());
        assertEquals("999008881 1 4", pin.getComercio() + " " + pin.getTerminal() + " " + pin.getLongitudPIN());
        // A manager that was never connected or initialised gets "1013", the same code a closed
        // manager gets below.
        assertEquals("1013", new RedCLSPinPadManager(caller, new RedCLSConfigurationPinPadData(2), PinPadCaller.terminal("999008881", "1"))
                .solicitudPinTarjeta("DES01", PinPadCaller.terminal("999008881", "1")).getResponseCode());
    }

    @Test
    public void closesTheConnectionOnceThePadIsIdle() throws Exception {
        RedCLSPinPadManager manager = initialised();
        // Status 0 means the connection was closed while the pad was idle.
        assertEquals(0, manager.cerrarConexiones().getStatus());
        assertFalse(manager.isPinPadConnected());
        // Closed, the manager is no longer initialised.
        assertEquals(1013, manager.devolucionSinOriginal(1, "D").getStatus());
    }
}
