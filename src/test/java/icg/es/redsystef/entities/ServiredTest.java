/*
 * Exercises Servired directly, outside the activity. setUp starts the local payment server and the
 * Bluetooth pin pad simulator, builds a plain Activity for its context, and creates a Servired
 * wired to one Listener; tearDown closes that Servired. Each test sets an
 * ElectronicPaymentConfiguration, then runs initServired, sale or refund through onWorker, which
 * runs the call on a new thread while idling the main looper so callbacks posted there get
 * delivered. The Listener records every event for counting and answers prompts (QR code, tax-free
 * country) from its answers map, filled before the call that asks. Failures surface as
 * ElectronicPaymentException, whose message or error id tests compare with localized strings.
 */
package icg.es.redsystef.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import icg.es.redsystef.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Servired as a caller other than the activity uses it, against the payment server and pin pad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiredTest {
    private static final String PAD = "PINPAD-STANDIN";
    private static final String QR = "2881234567890123";
    /**
     * Gateway names come from the Gateway enum; tests that pay by card at the pin pad pass null as
     * gatewayName instead.
     */
    private static final String ALIPAY = Gateway.LorlavanAlipay.getName();
    private static final String SERVIRED = Gateway.Servired.getName();

    /**
     * Every Servired a test creates shares this one listener, so event counts add up across them;
     * tests that need a delta read the count first.
     */
    private final Listener listener = new Listener();
    private Activity activity;
    private Context context;
    private Servired servired;

    @Before
    public void setUp() throws Exception {
        // Both simulators must be running before any Servired call; the pin pad is started under
        // PAD, the device name every configuration uses.
        standin.StandIn.start();
        standin.PinPadBluetooth.start(PAD);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity.getApplicationContext();
        servired = servired();
    }

    @After
    public void tearDown() throws Exception {
        servired.close();
    }

    private Servired servired() {
        Servired s = new Servired(activity, 2, 1);
        // The listener is attached before any call, so login, connection and prompt events are
        // recorded from the start.
        s.setOnElectronicPaymentGatewayListener(listener);
        return s;
    }

    /** The activity's settings: Bluetooth pin pad, production, terminal 1 of the test merchant. */
    private ElectronicPaymentConfiguration configuration(String terminal, String gateway) {
        ElectronicPaymentConfiguration c = new ElectronicPaymentConfiguration();
        c.activity = context;
        c.environment = 0;
        c.appLicense = "LICENSE";
        // Connection 2 goes with the Bluetooth simulator started in setUp; the TCP test switches
        // it to 4.
        c.deviceConnection = 2;
        c.deviceName = PAD;
        c.commerceCode = "999008881";
        c.terminal = terminal;
        c.gatewayUser = "pruebas";
        c.gatewayPassword = "pruebas1234";
        c.gatewayName = gateway;
        return c;
    }

    private static TransactionRequest sale(double amount, String id) {
        // The same id serves as transaction id and e-payment number, and the total and document
        // amounts are equal; sale(21.5, ...) comes back as 21.50.
        TransactionRequest r = new TransactionRequest();
        r.setTransactionType(TransactionType.Sale);
        r.setTotalAmount(amount);
        r.setTotalDocumentAmount(amount);
        r.setTransactionId(id);
        r.setEPaymentNumber(id);
        return r;
    }

    private String text(int id) {
        return context.getString(id);
    }

    /** Runs a call as the activity does, off the main thread, while the main looper runs the SDK's callbacks. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        // The FutureTask carries the worker's result or exception back to this thread.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Tasks queued on the main looper run only when this thread idles it, so a call waiting
        // for a main-thread callback would never finish without this loop; it polls every 5 ms.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The worker's own exception is rethrown: Errors such as assertion failures as they
            // are, anything else as an Exception.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * Returns the message of the expected ElectronicPaymentException; any other exception
     * propagates, and a normal return fails the test.
     */
    private static String failure(Callable<?> call) throws Exception {
        try {
            onWorker(call);
        } catch (ElectronicPaymentException e) {
            return e.getMessage();
        }
        fail("no ElectronicPaymentException");
        // fail always throws; this return only satisfies the return type.
        return null;
    }

    // ───────────── initServired ─────────────

    @Test
    public void initServiredLogsInAndReadiesThePinPadForSales() throws Exception {
        servired.setConfiguration(configuration("1", null));
        onWorker(() -> {
            // initServired runs on the worker like a sale, since it waits on the same callbacks.
            servired.initServired(2);
            return null;
        });
        // After initialization the listener must have seen exactly one success and one connection
        // attempt.
        assertEquals(1, listener.count(text(R.string.PINPAD_INITIALIZATION_OK)));
        assertEquals(1, listener.count(text(R.string.TYRING_TO_CONNECT_WITH_PINPAD)));

        TransactionResponse paid = onWorker(() -> servired.sale(sale(21.5, "S-1"), 1));
        // The amount prints with two decimals: 21.5 gives 21.50.
        assertEquals("21.50 476173******0119", paid.getTotalAmount() + " " + paid.getCardNumber());
        // The sale found the pin pad ready: no second connection.
        assertEquals(1, listener.count(text(R.string.TYRING_TO_CONNECT_WITH_PINPAD)));

        // A refused login is tried again, retries more times, then thrown.
        ElectronicPaymentConfiguration wrong = configuration("1", null);
        wrong.gatewayPassword = "wrong";
        // A new Servired shares the listener, so logins are counted against the value read just
        // before.
        Servired s = servired();
        s.setConfiguration(wrong);
        int logins = listener.count(text(R.string.LOGIN_TO_GATEWAY));
        String refused = failure(() -> {
            s.initServired(2);
            return null;
        });
        assertTrue(refused, refused.endsWith(text(R.string.RED_CLS_ERROR_CODES_STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA)));
        // Three more LOGIN_TO_GATEWAY events than before, and the message ends with the localized
        // wrong-password text.
        assertEquals(logins + 3, listener.count(text(R.string.LOGIN_TO_GATEWAY)));
    }

    // ───────────── transparent login ─────────────

    @Test
    public void transparentLoginAccessLetsLaterSalesLogInWithoutTheUser() throws Exception {
        ElectronicPaymentConfiguration c = configuration("1", ALIPAY);
        servired.setConfiguration(c);
        // requestTransparentLoginAccess is called on the test thread, not through onWorker.
        servired.requestTransparentLoginAccess(c);

        // The device's credential alone logs in: the password is no longer used.
        ElectronicPaymentConfiguration later = configuration("1", ALIPAY);
        later.isTransparentLoginEnabled = true;
        later.gatewayPassword = "wrong";
        Servired s = servired();
        s.setConfiguration(later);
        // The e-wallet sale prompts for a scanned code, so the answer must be in place before the
        // sale starts.
        listener.answers.put(TransactionType.SCAN_QR_CODE, QR);
        assertEquals("5.00", onWorker(() -> s.sale(sale(5, "TL-1"), 1)).getTotalAmount());
    }

    @Test
    public void loginFallsBackWhenTransparentLoginIsMissingOrRefused() throws Exception {
        // Both sales below prompt for the code, so one answer serves them.
        listener.answers.put(TransactionType.SCAN_QR_CODE, QR);
        // On, on a device without credential (1008): access is asked for, then the login without user.
        ElectronicPaymentConfiguration on = configuration("1", ALIPAY);
        on.isTransparentLoginEnabled = true;
        servired.setConfiguration(on);
        assertEquals("6.00", onWorker(() -> servired.sale(sale(6, "TL-2"), 1)).getTotalAmount());

        // Off, on a terminal the server refuses transparent login for (34): the user-and-password login.
        ElectronicPaymentConfiguration refused = configuration("3", ALIPAY);
        Servired s = servired();
        s.setConfiguration(refused);
        assertEquals("7.00", onWorker(() -> s.sale(sale(7, "TL-3"), 1)).getTotalAmount());
        // The configuration object is inspected after the sale: the refused terminal leaves the
        // flag false.
        assertFalse(refused.isTransparentLoginEnabled);
        // count matches substrings of type plus message, so a NotificationType name counts events
        // of that type; none were sent here.
        assertEquals(0, listener.count(NotificationType.PERSIST_TRANSPARENT_LOGIN.name()));
    }

    @Test
    public void transparentLoginAccessIsForTheConfiguredMerchantsTerminal() throws Exception {
        // VARIOS has a terminal 1 at each of its two merchants.
        ElectronicPaymentConfiguration c = configuration("1", ALIPAY);
        c.gatewayUser = "varios";
        c.gatewayPassword = "varios1234";
        servired.setConfiguration(c);
        servired.requestTransparentLoginAccess(c);

        // The same object, now with transparent login on, is the configuration Servired already
        // holds.
        c.isTransparentLoginEnabled = true;
        listener.answers.put(TransactionType.SCAN_QR_CODE, QR);
        assertEquals("5.00", onWorker(() -> servired.sale(sale(5, "TL-4"), 1)).getTotalAmount());
    }

    // ───────────── e-wallet ─────────────

    @Test
    public void eWalletSalePaysTheScannedCodeAndCancelStopsIt() throws Exception {
        servired.setConfiguration(configuration("1", ALIPAY));
        listener.answers.put(TransactionType.SCAN_QR_CODE, QR);

        TransactionResponse paid = onWorker(() -> servired.sale(sale(12.5, "EW-1"), 1));
        // An e-wallet payment reports the gateway name and the code masked to its last four
        // characters.
        assertEquals("12.50 ALIPAY ****0123", paid.getTotalAmount() + " " + paid.getCardNumber());

        // answers is keyed by transaction type, so putting CANCEL replaces the code for the next
        // prompt.
        listener.answers.put(TransactionType.SCAN_QR_CODE, "CANCEL");
        assertEquals(text(R.string.CANCELLED), failure(() -> servired.sale(sale(12.5, "EW-2"), 1)));
        // A code the server cannot read as a customer code is denied.
        listener.answers.put(TransactionType.SCAN_QR_CODE, "not-a-code");
        assertTrue(failure(() -> servired.sale(sale(12.5, "EW-3"), 1)).startsWith(text(R.string.DENIED_TRANSACTION)));
    }

    // ───────────── tax-free ─────────────

    private static TaxFreeProduct product(String category, int taxFreeId, double units, double total) {
        // The category's Tax carries the tax-free id; 0 builds a product without one, as the
        // refused-document test needs.
        TaxFreeProduct p = new TaxFreeProduct();
        p.productCategory = new ProductCategory(category, new Tax(taxFreeId));
        p.units = units;
        p.totalAmount = total;
        return p;
    }

    @Test
    public void taxFreeSaleGetsTheDocumentOfItsProducts() throws Exception {
        servired.setConfiguration(configuration("1", SERVIRED));
        // The TAX_FREE prompt is answered with the holder's country.
        listener.answers.put(TransactionType.TAX_FREE, "US");
        TransactionRequest request = sale(121, "TF-1");
        request.getTaxFreeProducts().add(product("Bolsos", 21, 1, 121));

        TransactionResponse document = onWorker(() -> servired.sale(request, 1));
        // The subtotal 100.00 is 121.00 divided by 1.21.
        assertTrue(document.isTaxFree());
        // VAT 21.00 of 121.00, less the 20 % commission: 16.80 back to the US holder.
        assertEquals("121.00 100.00 21.00 4.20 16.80 US", document.getTotalAmount() + " " + document.getSubtotal() + " "
                + document.getTax() + " " + document.getCommission() + " " + document.getCashback() + " " + document.getCustomerCountry());
        ResponseProduct bolsos = document.getTaxFreeProducts().get(0);
        assertEquals("Bolsos 1 121.00 21", bolsos.description + " " + bolsos.units + " " + bolsos.unitAmount + " " + bolsos.taxlit);

        // A holder who gives no country gets the document too.
        listener.answers.remove(TransactionType.TAX_FREE);
        // With the answer removed, the prompt's response is set to null from the map.
        TransactionRequest noCountry = sale(121, "TF-4");
        noCountry.getTaxFreeProducts().add(product("Bolsos", 21, 1, 121));
        assertTrue(onWorker(() -> servired.sale(noCountry, 1)).isTaxFree());
    }

    @Test
    public void aRefusedTaxFreeDocumentRefundsTheSale() throws Exception {
        servired.setConfiguration(configuration("1", SERVIRED));
        // Every refused document ends its message with a full stop, a space and the refund text,
        // since the paid sale is given back.
        String refunded = ". " + text(R.string.SALE_REFUND);
        // A product without tax-free id is refused before anything is asked.
        TransactionRequest unknown = sale(50, "TF-2");
        unknown.getTaxFreeProducts().add(product("Varios", 0, 2, 50));
        // The unknown tax-free id fails with no country prompt, which is why no TAX_FREE answer is
        // set yet.
        assertEquals(text(R.string.TAX_FREE_FAILED) + ": " + text(R.string.UNKNOWN_TAX) + refunded, failure(() -> servired.sale(unknown, 1)));

        // The server refuses the document of an EU resident.
        listener.answers.put(TransactionType.TAX_FREE, "ES");
        TransactionRequest resident = sale(60.5, "TF-3");
        resident.getTaxFreeProducts().add(product("Bolsos", 21, 1, 60.5));
        String refused = failure(() -> servired.sale(resident, 1));
        assertTrue(refused, refused.startsWith(text(R.string.TAX_FREE_FAILED)) && refused.endsWith(refunded));
        // Both sales were given back in full (each request names its sale's order and RTS id): nothing is left.
        for (TransactionRequest sale : new TransactionRequest[]{unknown, resident}) {
            // A further refund of either sale is refused with the amount-exceeds text, showing the
            // automatic refund took the whole amount.
            assertEquals(text(R.string.operation_cant_be_done_possibly_amount_exceeds_transaction_total),
                    failure(() -> servired.refund(sale, 1)));
        }
    }

    // ───────────── sale failures ─────────────

    private static ElectronicPaymentException saleFailure(Callable<?> call) throws Exception {
        try {
            onWorker(call);
        } catch (ElectronicPaymentException e) {
            return e;
        }
        fail("no ElectronicPaymentException");
        return null;
    }

    @Test
    public void saleFailuresKeepTheirErrorIds() throws Exception {
        servired.setConfiguration(configuration("1", SERVIRED));
        // Over the stand-in's limit: denied.
        assertEquals(4, saleFailure(() -> servired.sale(sale(1500, "ID-1"), 1)).getErrorId());
        // A pad out of order (1009): a retry.
        standin.PinPadStandIn.set("respuesta.lectura", "9");
        try {
            ElectronicPaymentException retry = saleFailure(() -> servired.sale(sale(15, "ID-2"), 1));
            assertEquals(2, retry.getErrorId());
            assertTrue(retry.getMessage(), retry.getMessage().startsWith(text(R.string.RETRY_TRANSACTION)));
        } finally {
            // Reset in finally, so later tests get the default pad even if an assertion fails.
            standin.PinPadStandIn.reset();
        }
    }

    // ───────────── Premia ─────────────

    private static final String FILLER = "100 200 0:" + "#".repeat(40) + "\n";

    /** The lines of a section, one per row: type, alignment and each text as format:text. */
    private static String lines(TransactionResponse response, ComerciaReceiptSections section) {
        // Sections are fetched by enum ordinal; a line with one text prints as 100 201 0:VENTA =
        // 250.00 EUR.
        StringBuilder s = new StringBuilder();
        for (ReceiptPrintLine line : response.getCustomReceiptPrintLines(section.ordinal())) {
            s.append(line.type).append(' ').append(line.alignment);
            for (ReceiptPrintText text : line.lineTexts) {
                s.append(' ').append(text.format).append(':').append(text.data);
            }
            s.append('\n');
        }
        return s.toString();
    }

    @Test
    public void premiaRewardsBecomeReceiptLinesBySectionInPositionOrder() throws Exception {
        servired.setConfiguration(configuration("1", SERVIRED));
        // The stand-in's rewards come as 2CL, 1CO, 9CL, 1CT; a sale of 250.00 gets 5 % off and 250 points.
        TransactionResponse paid = onWorker(() -> servired.sale(sale(250, "PR-1"), 1));

        assertTrue(paid.isPremiaResponse());
        assertEquals("250", paid.getPuntosCaixa());
        // The discount line is 5 % of 250.00, that is 12.50.
        assertEquals("100 201 0:VENTA = 250.00 EUR\n100 201 0:DESCUENTO = 12.50 - EUR\n", lines(paid, ComerciaReceiptSections.PREMIA_AMOUNTS));
        // Commerce rewards (CO, CT) by position under the Premia header.
        assertEquals("100 201 25:Servicio Premia\n" + FILLER + "102 201 16:Descuento Premia 12.50 EUR\n"
                        + "100 202 5:Gracias por su compra\n100 200 0:Vuelva pronto\n" + FILLER,
                lines(paid, ComerciaReceiptSections.COMMERCE_PROMO_LINES));
        // Customer rewards (CL, CT) by position, each closed by a filler; position 9 is the customer agreement.
        assertEquals(FILLER + "100 202 5:Gracias por su compra\n100 200 0:Vuelva pronto\n" + FILLER
                + "100 200 1:Ha acumulado 250 puntos\n" + FILLER, lines(paid, ComerciaReceiptSections.CUSTOMER_PROMO_LINES));
        // The reward at position 9 goes to its own agreement section, each side closed by a
        // filler.
        assertEquals(FILLER + "101 201 2:Acuerdo cliente\n" + FILLER, lines(paid, ComerciaReceiptSections.CUSTOMER_AGREEMENT));
    }

    // ───────────── close and the small members ─────────────

    @Test
    public void closeDropsThePinPadAndTheSmallMembersAnswer() throws Exception {
        // Over the Wi-Fi link, each connection a socket of its own.
        standin.PinPadStandIn.startTcp(9999);
        ElectronicPaymentConfiguration c = configuration("1", null);
        c.deviceConnection = 4;
        servired.setConfiguration(c);
        // initServired(0) connects to the TCP pin pad before close drops it.
        onWorker(() -> {
            servired.initServired(0);
            return null;
        });
        servired.close();
        // Without its pin pad manager the next sale logs in and connects again.
        assertEquals("10.00", onWorker(() -> servired.sale(sale(10, "CL-1"), 1)).getTotalAmount());
        // Two connection attempts: one by initServired and one by the sale after close.
        assertEquals(2, listener.count(text(R.string.TYRING_TO_CONNECT_WITH_PINPAD)));

        assertTrue(servired.getSupportedTenderType().isEmpty());
        // Finalizada with Autorizada is valid; a denied result or a null status is not.
        assertTrue(servired.validateTransaction("Finalizada", "Autorizada"));
        assertFalse(servired.validateTransaction("F", "Denegada") || servired.validateTransaction(null, "A"));
        // 0 is a good response code, 1008 is not.
        assertTrue(servired.isResponseOk(0));
        assertFalse(servired.isResponseOk(1008));

        // The language applies to the next operation's messages.
        c.gatewayName = ALIPAY;
        listener.answers.put(TransactionType.SCAN_QR_CODE, "CANCEL");
        // setLocale affects the next operation, so each cancel message follows the locale set just
        // before it.
        servired.setLocale("en");
        assertEquals("Operation canceled", failure(() -> servired.sale(sale(10, "CL-2"), 1)));
        servired.setLocale("es");
        assertEquals("Operación cancelada", failure(() -> servired.sale(sale(10, "CL-3"), 1)));
    }

    /** Records the events and answers the user requests from answers. */
    private static class Listener implements IElectronicPaymentGatewayListener {
        /**
         * A type with no entry makes the prompt get null.
         */
        final Map<TransactionType, String> answers = new HashMap<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void onUserResponse(TransactionType transactionType, CallbackResponse response) {
            // The answer is set inside the callback, before it returns to the SDK.
            response.setResponse(answers.get(transactionType));
        }

        @Override
        public synchronized void onEventNotified(String message, NotificationType type, boolean isLongProcess) {
            events.add(type + " " + message);
        }

        @Override
        public void onCardDataReaded(String pan, String ksn) {
        }

        @Override
        public void onCardDataReaded(String pan, String ksn, String month, String year) {
        }

        /**
         * Counts events whose type-plus-message text contains the argument, so both a message and
         * a type name match.
         */
        synchronized int count(String event) {
            int n = 0;
            for (String e : events) {
                n += e.contains(event) ? 1 : 0;
            }
            return n;
        }
    }
}
