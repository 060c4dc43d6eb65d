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

    private final Listener listener = new Listener();
    private Activity activity;
    private Context context;
    private Servired servired;

    @Before
    public void setUp() {
        standin.StandIn.start();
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
        s.setOnElectronicPaymentGatewayListener(listener);
        return s;
    }

    /** The activity's settings: Bluetooth pin pad, production, terminal 1 of the test merchant. */
    private ElectronicPaymentConfiguration configuration(String terminal, String gateway) {
        ElectronicPaymentConfiguration c = new ElectronicPaymentConfiguration();
        c.activity = context;
        c.environment = 0;
        c.appLicense = "LICENSE";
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
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static String failure(Callable<?> call) throws Exception {
        try {
            onWorker(call);
        } catch (ElectronicPaymentException e) {
            return e.getMessage();
        }
        fail("no ElectronicPaymentException");
        return null;
    }

    // ───────────── B3: e-wallet ─────────────

    @Test
    public void eWalletSalePaysTheScannedCodeAndCancelStopsIt() throws Exception {
        servired.setConfiguration(configuration("1", Gateway.LorlavanAlipay.getName()));
        listener.answers.put(TransactionType.SCAN_QR_CODE, QR);

        TransactionResponse paid = onWorker(() -> servired.sale(sale(12.5, "EW-1"), 1));
        assertEquals("12.50 ALIPAY ****0123", paid.getTotalAmount() + " " + paid.getCardNumber());

        listener.answers.put(TransactionType.SCAN_QR_CODE, "CANCEL");
        assertEquals(text(R.string.CANCELLED), failure(() -> servired.sale(sale(12.5, "EW-2"), 1)));
        // A code the server cannot read as a customer code is denied.
        listener.answers.put(TransactionType.SCAN_QR_CODE, "not-a-code");
        assertTrue(failure(() -> servired.sale(sale(12.5, "EW-3"), 1)).startsWith(text(R.string.DENIED_TRANSACTION)));
    }

    /** Records the events and answers the user requests from answers. */
    private static class Listener implements IElectronicPaymentGatewayListener {
        final Map<TransactionType, String> answers = new HashMap<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void onUserResponse(TransactionType transactionType, CallbackResponse response) {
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

        synchronized int count(String event) {
            int n = 0;
            for (String e : events) {
                n += e.contains(event) ? 1 : 0;
            }
            return n;
        }
    }
}
