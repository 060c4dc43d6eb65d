/*
 * Drives TransactionActivity end to end through Launcher and checks what each launch finishes
 * with. Each test builds launch arguments with the merchant Parameters string first, starts the
 * activity, and then reads its result. That result is either the RESULT_OK extras, through
 * accepted, or the RESULT_CANCELED ErrorMessage, through canceled; lines splits a receipt into its
 * Text elements so layouts can be compared line by line. TransactionActivity.servired is static
 * and outlives a launch, so endProcess clears it after every test, and mid-test wherever a later
 * launch must start without it.
 */
package icg.es.redsystef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TransactionActivity launched as the point-of-sale app launches it (Launcher), against the payment
 * server and pin pad stand-ins; each test is a fresh start of the POS process.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {
    /**
     * Settings inside Parameters are separated by a literal backslash followed by n (the source
     * escapes the backslash), not by real newlines; tests edit this text with replace, so the
     * substrings terminal=1 and languageISO=en must stay exactly as written.
     */
    private static final String PARAMETERS = "Parameters=gatewayUser=pruebas\\ngatewayPassword=pruebas1234"
            + "\\ncommerceCode=999008881\\nterminal=1\\ndeviceName=PINPAD-STANDIN\\nlanguageISO=en";
    /** The server stand-in keeps every operation of the run, so each test's transaction ids are its own. */
    private final String id = "T" + System.nanoTime() % 1_000_000_000L;

    /**
     * Runs after every test and is also called by hand, so it has to cope with a Servired already
     * cleared.
     */
    @After
    public void endProcess() throws Exception {
        // The null check covers tests whose launches left no Servired and a second call in the
        // same test; closing and clearing it makes the next launch start with no Servired, as a
        // new process would.
        if (TransactionActivity.servired != null) {
            TransactionActivity.servired.close();
            TransactionActivity.servired = null;
        }
    }

    /** Launches with the test merchant's Parameters, unless the arguments give others. */
    private static TransactionActivity launch(String... arguments) throws Exception {
        // The array is one longer than the arguments: index 0 holds the default Parameters and the
        // caller's arguments are copied to 1..n, so two arguments give a three-element array.
        String[] all = new String[arguments.length + 1];
        all[0] = PARAMETERS;
        System.arraycopy(arguments, 0, all, 1, arguments.length);
        return Launcher.launch(Launcher.intent(null, all));
    }

    /**
     * Fails the test unless the activity finished with RESULT_OK, then returns the result intent's
     * extras, where every field is read as a string.
     */
    private static Bundle accepted(TransactionActivity activity) {
        ActivityResult result = Launcher.result(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        return result.getResultData().getExtras();
    }

    /**
     * Fails the test unless the result is RESULT_CANCELED and returns only the ErrorMessage extra,
     * which tests compare whole or by substring.
     */
    private static String canceled(TransactionActivity activity) {
        ActivityResult result = Launcher.result(activity);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        return result.getResultData().getStringExtra("ErrorMessage");
    }

    /** The Text of each ReceiptLine. */
    private static List<String> lines(String receipt) {
        List<String> lines = new ArrayList<>();
        // The non-greedy group ends at the first closing tag, so each Text element becomes one
        // entry in receipt order; since the dot matches no line break, text spanning lines would
        // be skipped.
        for (Matcher m = Pattern.compile("<Text>(.*?)</Text>").matcher(receipt); m.find(); ) {
            lines.add(m.group(1));
        }
        return lines;
    }

    @Test
    public void saleIsAcceptedWithCardDataAndSaleLayoutReceipts() throws Exception {
        Bundle sale = accepted(launch("TransactionType=SALE", "Amount=20.00", "TipAmount=2.50", "TaxAmount=3.47",
                "TransactionId=" + id, "CurrencyISO=EUR", "TenderType=CREDIT_CARD"));

        assertEquals("ACCEPTED", sale.getString("TransactionResult"));
        assertEquals("SALE", sale.getString("TransactionType"));
        assertFalse(sale.getString("AuthorizationId").isEmpty());
        assertEquals("20.00", sale.getString("Amount"));
        assertEquals("2.50", sale.getString("TipAmount"));
        assertEquals("3.47", sale.getString("TaxAmount"));
        assertEquals("VISA", sale.getString("CardType"));
        assertEquals("476173******0119", sale.getString("CardNum"));
        assertEquals("PRUEBAS/TITULAR", sale.getString("CardHolder"));
        assertEquals("476173", sale.getString("CardBin"));
        // TransactionData returns the request's TransactionId; the refund test later passes this
        // value back to name its original sale.
        assertEquals(id, sale.getString("TransactionData"));

        // 42 columns: double-width lines centred on 9, labels padded to 18, a cut at the end
        String customer = sale.getString("CustomerReceipt");
        assertTrue(customer.contains("<Receipt numCols=\"42\">"));
        List<String> c = lines(customer);
        assertEquals("##INIDOBLEWIDTH##       SALE##FINDOBLEWIDTH##", c.get(0));
        assertEquals("##INIDOBLEWIDTH##     22.50 EUR##FINDOBLEWIDTH##", c.get(1));
        assertEquals("Card:                476173******0119", c.get(2));
        assertEquals("Transaction ID:      " + id, c.get(3));
        // The operation number is assigned by the server, so only its shape is checked: the label,
        // spaces, then twelve digits.
        assertTrue(c.stream().anyMatch(l -> l.matches("Operation: +\\d{12}")));
        // the PIN literal, split at its dot
        assertEquals(List.of("         AUTENTICADA CON PIN", "          FIRMA NO NECESARIA", "##CUTPAPER##"),
                c.subList(c.size() - 3, c.size()));
        // The merchant copy must be the customer receipt with one heading line in front: dropping
        // its first line has to leave an identical list.
        List<String> m = lines(sale.getString("MerchantReceipt"));
        assertEquals("             MERCHANT COPY", m.get(0));
        assertEquals(c, m.subList(1, m.size()));
    }

    @Test
    public void dccSaleReceiptHasTheCurrencyLines() throws Exception {
        // terminal 4: the cardholder picks the currency offered on the pin pad (41.80 EUR at 1.1230 = 46.94 USD)
        Bundle sale = accepted(launch(PARAMETERS.replace("terminal=1", "terminal=4"), "TransactionType=SALE", "Amount=41.80",
                "TransactionId=" + id, "ReceiptPrinterColumns=32"));
        // No line may contain the text null, which catches a missing currency field printed as a
        // string.
        List<String> c = lines(sale.getString("CustomerReceipt"));
        assertFalse(c.toString(), c.stream().anyMatch(l -> l.contains("null")));
        // subList(2, 8) takes indices 2 to 7, the six currency lines that follow the title and
        // total lines.
        assertEquals(List.of("Currency amount:  46.94", "Exchange rate:  1.1230", "   ", "    Transaccion en divisa",
                "##INIDOBLEWIDTH##  USD 46.94##FINDOBLEWIDTH##", "     1 EUR = 1.1230 USD"), c.subList(2, 8));
    }

    @Test
    public void saleFailedOrDeniedIsCanceledWithErrorMessage() throws Exception {
        // A whole Parameters string with a wrong password is passed in place of the default one,
        // and the login refusal surfaces as the ErrorMessage.
        String failed = canceled(launch("Parameters=gatewayUser=pruebas\\ngatewayPassword=wrong\\ncommerceCode=999008881"
                + "\\nterminal=1\\ndeviceName=PINPAD-STANDIN\\nlanguageISO=en", "TransactionType=SALE", "Amount=5.00", "TransactionId=" + id));
        assertTrue(failed, failed.contains("Wrong password"));

        // Clears the Servired left by the failed launch, so the next launch uses the default
        // parameters from scratch.
        endProcess();
        // the server stand-in denies more than autorizacion.importeMaximo (1000.00) with code 0121
        String denied = canceled(launch("TransactionType=SALE", "Amount=1500.00", "TransactionId=" + id));
        // The denial message carries the server's code, so only its start and the digits 121 are
        // matched.
        assertTrue(denied, denied.startsWith("Transaction denied") && denied.contains("121"));
    }

    @Test
    public void refundOfASaleIsAcceptedUpToWhatWasPaid() throws Exception {
        Bundle sale = accepted(launch("TransactionType=SALE", "Amount=20.00", "TipAmount=2.50", "TransactionId=" + id));
        // This order value names the sale in both refund requests below.
        String order = sale.getString("TransactionData");

        // The refund identifies its sale by AuthorizationId and TransactionData, and carries its
        // own TransactionId, R plus the id, which the result echoes back as TransactionData.
        Bundle refund = accepted(launch("TransactionType=REFUND", "Amount=20.00", "AuthorizationId=" + sale.getString("AuthorizationId"),
                "TransactionData=" + order, "TransactionId=R" + id, "ReceiptPrinterColumns=42"));
        assertEquals("ACCEPTED", refund.getString("TransactionResult"));
        assertEquals("REFUND", refund.getString("TransactionType"));
        assertEquals("20.00", refund.getString("Amount"));
        assertEquals("R" + id, refund.getString("TransactionData"));
        // No tip was refunded, so TipAmount is absent from the extras rather than zero.
        assertNull(refund.getString("TipAmount"));
        List<String> c = lines(refund.getString("CustomerReceipt"));
        assertEquals("##INIDOBLEWIDTH##      REFUND##FINDOBLEWIDTH##", c.get(0));
        assertEquals("##INIDOBLEWIDTH##     20.00 EUR##FINDOBLEWIDTH##", c.get(1));
        assertEquals("Result:              Autorizada", c.get(2));
        assertTrue(c.contains("Transaction ID:      R" + id));
        // The original transaction's id is the last printed line, just before the cut mark.
        assertEquals("Orig. trans. ID:     " + order, c.get(c.size() - 2));
        assertEquals("##CUTPAPER##", c.get(c.size() - 1));
        assertEquals("             MERCHANT COPY", lines(refund.getString("MerchantReceipt")).get(0));

        // 20.00 of 22.50 is refunded: 5.00 more is refused
        String refused = canceled(launch("TransactionType=REFUND", "Amount=5.00", "AuthorizationId=" + sale.getString("AuthorizationId"),
                "TransactionData=" + order, "TransactionId=S" + id));
        // The second refund uses a new id, S plus the id; after 22.50 − 20.00 only 2.50 remains,
        // so 5.00 fails.
        assertTrue(refused, refused.contains("amount may exceed"));
    }

    @Test
    public void refundWithoutOriginalFirstLogsInAndConnectsThePinPad() throws Exception {
        // the process's first operation, no TransactionData: a refund without original, with receipts
        Bundle refund = accepted(launch(PARAMETERS + "\\nallowNegativeSales=true", "TransactionType=REFUND", "Amount=4.00",
                "TransactionId=" + id));
        // allowNegativeSales is appended with the same backslash-n separator as the other
        // settings.
        assertEquals("ACCEPTED", refund.getString("TransactionResult"));
        assertEquals("4.00", refund.getString("Amount"));
        assertEquals("##INIDOBLEWIDTH##      REFUND##FINDOBLEWIDTH##", lines(refund.getString("CustomerReceipt")).get(0));
    }

    @Test
    public void negativeSaleIsARefundWithoutOriginalOnlyWhenAllowed() throws Exception {
        // The flag is written in capitals, TRUE, and the test expects it to enable negative sales
        // all the same.
        Bundle negative = accepted(launch(PARAMETERS + "\\nallowNegativeSales=TRUE", "TransactionType=NEGATIVE_SALE",
                "Amount=7.25", "TransactionId=" + id));
        assertEquals("ACCEPTED", negative.getString("TransactionResult"));
        assertEquals("NEGATIVE_SALE", negative.getString("TransactionType"));
        assertEquals("7.25", negative.getString("Amount"));
        // Unlike the refund without original in the previous test, a negative sale comes back with
        // no customer receipt.
        assertNull(negative.getString("CustomerReceipt"));

        // Without the flag the default parameters refuse it, even with no TransactionId given.
        assertEquals("Negative sales are not allowed", canceled(launch("TransactionType=NEGATIVE_SALE", "Amount=7.25")));
    }

    @Test
    public void queryReportsAnAuthorisedSaleAndRefusesMissingOrDeniedOnes() throws Exception {
        Bundle sale = accepted(launch("TransactionType=SALE", "Amount=12.00", "TransactionId=" + id));

        // A query matches the TransactionId together with the Amount: the same id with 13.00 just
        // below is not found.
        Bundle found = accepted(launch("TransactionType=QUERY_TRANSACTION", "Amount=12.00", "TransactionId=" + id));
        assertEquals("ACCEPTED", found.getString("TransactionResult"));
        assertEquals("SALE", found.getString("TransactionType"));
        assertEquals(sale.getString("AuthorizationId"), found.getString("AuthorizationId"));
        assertEquals(sale.getString("TransactionData"), found.getString("TransactionData"));
        assertEquals("Card:                476173******0119", lines(found.getString("CustomerReceipt")).get(2));

        // The not-found message comes back in Spanish although languageISO is en.
        assertEquals("Operación no encontrada", canceled(launch("TransactionType=QUERY_TRANSACTION", "Amount=13.00", "TransactionId=" + id)));

        // The denied sale under D plus the id is still known: querying it cancels with the denial
        // message, not with not-found.
        canceled(launch("TransactionType=SALE", "Amount=1500.00", "TransactionId=D" + id));
        assertEquals("Transaction denied", canceled(launch("TransactionType=QUERY_TRANSACTION", "Amount=1500.00", "TransactionId=D" + id)));
    }

    @Test
    public void voidIsUnknownResultWithTheRoundedAmountAndNoEmptyOrZeroExtras() throws Exception {
        Bundle result = accepted(launch("TransactionType=VOID_TRANSACTION", "Amount=10.005", "TipAmount=1.00", "TaxAmount=2.00",
                "TransactionId=" + id));
        // A void finishes with RESULT_OK but reports UNKNOWN_RESULT.
        assertEquals("UNKNOWN_RESULT", result.getString("TransactionResult"));
        assertEquals("VOID_TRANSACTION", result.getString("TransactionType"));
        // 10.005 comes back as 10.01, so a half cent is rounded up.
        assertEquals("10.01", result.getString("Amount"));
        // zero tip and tax, empty strings: left out (AuthorizationId always goes)
        assertEquals("[Amount, AuthorizationId, TransactionResult, TransactionType]", new TreeSet<>(result.keySet()).toString());
    }

    @Test
    public void batchCloseIsAcceptedWithBatchNumberOne() throws Exception {
        // BATCH_CLOSE needs only Parameters: no Amount or TransactionId.
        Bundle result = accepted(launch("TransactionType=BATCH_CLOSE"));
        assertEquals("ACCEPTED", result.getString("TransactionResult"));
        assertEquals("BATCH_CLOSE", result.getString("TransactionType"));
        // The batch number arrives as the string 1.
        assertEquals("1", result.getString("BatchNumber"));
    }

    @Test
    public void adjustTipsIsAcceptedWithAOneLineMerchantReceipt() throws Exception {
        // no Amount: zero
        Bundle result = accepted(launch("TransactionType=ADJUST_TIPS", "TipAmount=3.00", "TransactionId=" + id));
        assertEquals("ACCEPTED", result.getString("TransactionResult"));
        assertEquals("0.00", result.getString("Amount"));
        assertEquals("3.00", result.getString("TipAmount"));
        // The merchant receipt is one line padded with trailing spaces, and no customer receipt is
        // produced.
        assertEquals(List.of("ADJUST TIPS TRANSACTION                        "), lines(result.getString("MerchantReceipt")));
        assertNull(result.getString("CustomerReceipt"));
    }

    @Test
    public void otherOrNoTransactionTypeIsNotSupported() throws Exception {
        // An unhandled type and a launch with nothing but Parameters both cancel with the same
        // message.
        assertEquals("Operation type not supported", canceled(launch("TransactionType=PREAUTHORIZATION", "Amount=1.00")));
        assertEquals("Operation type not supported", canceled(launch()));
    }

    @Test
    public void progressTextAndStringsFollowLanguageIso() throws Exception {
        // launch returns the activity itself, so its view can still be read after it has finished;
        // languageISO=es switches the progress text and the receipt strings.
        TransactionActivity activity = launch(PARAMETERS.replace("languageISO=en", "languageISO=es"), "TransactionType=SALE",
                "Amount=3.00", "TransactionId=" + id);
        Bundle sale = accepted(activity);
        // the last long-process event, SALE_OK
        assertEquals("Venta realizada correctamente", ((TextView) activity.findViewById(R.id.textBelowProgress)).getText().toString());
        assertEquals("##INIDOBLEWIDTH##       VENTA##FINDOBLEWIDTH##", lines(sale.getString("CustomerReceipt")).get(0));
        assertEquals("        COPIA PARA EL COMERCIO", lines(sale.getString("MerchantReceipt")).get(0));
    }

    /** The result writer's rules: a known six-digit BIN replaces a leading ****** mask; empty or zero values go out as no extra. */
    @Test
    public void resultPutsTheBinInPlaceOfTheMaskAndLeavesOutEmptyValues() throws Exception {
        // A bare launch would be canceled; calling setTransactionResult on the activity replaces
        // that result with an accepted one.
        TransactionActivity activity = launch();
        activity.setTransactionResult("ACCEPTED", "SALE", new BigDecimal("5"), BigDecimal.ZERO, BigDecimal.ZERO, "", "", "", 42,
                "", null, "A1", "VI", "******0119", "", "476173");
        Bundle result = accepted(activity);
        // The six masked characters give way to the BIN: 476173 and 0119 make 4761730119.
        assertEquals("4761730119", result.getString("CardNum"));
        assertEquals("476173", result.getString("CardBin"));
        // The amount 5 is written with two decimals.
        assertEquals("5.00", result.getString("Amount"));
        // The empty strings, the null and the zero amounts add no key; only these seven keys
        // remain.
        assertEquals("[Amount, AuthorizationId, CardBin, CardNum, CardType, TransactionResult, TransactionType]",
                new TreeSet<>(result.keySet()).toString());
    }
}
