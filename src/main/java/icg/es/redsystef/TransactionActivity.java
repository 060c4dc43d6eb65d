/*
 * Runs one card-terminal transaction requested by the launching Intent and returns its outcome as
 * the activity result. onCreate reads the init parameters, configures the shared static Servired
 * instance and starts processSale on a worker thread. processSale dispatches on the
 * TransactionType extra to an SDK call and then to one of the on...Received handlers. Those
 * handlers end in setTransactionResult, setBatchCloseResult or setTransactionResultWithException,
 * each of which builds a reply Intent, clears Servired.insideModule and finishes the activity.
 * Approved sales, refunds and found queries also carry customer and merchant receipts, built as
 * XML strings by buildReceipt from transactionResponse.
 */
package icg.es.redsystef;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;

import icg.es.redsystef.constants.ApiConstants;
import icg.es.redsystef.entities.CallbackResponse;
import icg.es.redsystef.entities.Currency;
import icg.es.redsystef.entities.ElectronicPaymentConfiguration;
import icg.es.redsystef.entities.ElectronicPaymentException;
import icg.es.redsystef.entities.IElectronicPaymentGatewayListener;
import icg.es.redsystef.entities.NotificationType;
import icg.es.redsystef.entities.Servired;
import icg.es.redsystef.entities.TransactionRequest;
import icg.es.redsystef.entities.TransactionResponse;
import icg.es.redsystef.entities.TransactionType;
import icg.es.redsystef.utils.APIUtils;
import icg.es.redsystef.utils.NumericKeyboard;
import icg.es.redsystef.utils.OnSoftKeyClickedListener;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransactionActivity extends Activity
{
    /**
     * Base amount plus tip, each rounded to two decimals in onCreate; onPayment and
     * SoftKeyListener use it as the ceiling for a typed price when overpayment is not allowed.
     */
    public BigDecimal finalAmount;
    NumericKeyboard keyboard;
    /**
     * Price-entry views read by sendPayment, onPayment and SoftKeyListener, which reaches them
     * through package access.
     */
    TextView priceTextView, titleTextView, subtitleTextView;
    ElectronicPaymentConfiguration config;
    EditText priceEditText;
    Button cancelButton, payButton;
    OnSoftKeyClickedListener listener;
    /**
     * Bound in onCreate and updated from onEventNotified with progress text for long SDK steps.
     */
    TextView loadingText;
    ProgressBar progressBar;
    /**
     * Shared by every instance of this activity: created once when still null and reused
     * afterwards, with its configuration and listener replaced on each launch.
     */
    public static Servired servired;
    /**
     * Response of the last sale, refund or query; buildReceipt and buildReceiptsAndSetResult read
     * it, so it must be set before any receipt is built.
     */
    TransactionResponse transactionResponse;
    /**
     * Indentation prefix for log: it grows by four spaces after each "(E)" message and shrinks
     * before each "(S)" message.
     */
    private String terminalId, incSpaces;
    /**
     * Boolean.parseBoolean gives false for a missing value, so NEGATIVE_SALE is refused unless
     * allowNegativeSales is "true" in any letter case.
     */
    private boolean allowNegSale;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // Must be set before the first log call, which reads its length.
        incSpaces = "";

        log ("onCreate. (E).");

        String initParameters = getIntent().getStringExtra ("Parameters");
        // Absent keys come back as null from getProperty, and those nulls are copied into the
        // configuration as they are.
        Properties params = APIUtils.parseInitializeParameters (initParameters);

        String gatewayUser = params.getProperty ("gatewayUser");
        String gatewayPassword = params.getProperty ("gatewayPassword");
        String commerceCode = params.getProperty ("commerceCode");
        terminalId = params.getProperty ("terminal");
        String deviceName = params.getProperty ("deviceName");
        allowNegSale = Boolean.parseBoolean (params.getProperty ("allowNegativeSales"));
        String languageISO = params.getProperty ("languageISO");

        log ("onCreate > languageISO: " + languageISO + ". trainingMode: " + false
                + ". allowNegSale: " +  (allowNegSale ? "Sí" : "No"));

        // Applied before setContentView so that the layout and every later getString call resolve
        // in the requested language.
        if (languageISO != null)
            setLocale (languageISO);

        //Configuramos el TPV
        try
        {
            // Created only once per process; later launches reuse the same object and only swap
            // its configuration and listener.
            if (servired == null)
                servired = new Servired (this, 1, 1);

            // Static flag marking a transaction in progress; every result path below sets it back
            // to false before finishing.
            Servired.insideModule = true;

            config = new ElectronicPaymentConfiguration();
            config.environment = 0;
            config.appLicense = "YOUR_APP_LICENSE";
            config.deviceConnection = 2;
            config.commerceCode = commerceCode;
            config.terminal = terminalId;
            config.gatewayUser = gatewayUser;
            config.gatewayPassword = gatewayPassword;
            config.activity = getApplicationContext();
            config.internalStoragePath = "icg.es.redsystef";
            config.deviceName = deviceName;
            config.allowNegativeSales = allowNegSale;

            // Each launch overwrites the configuration held by the shared instance with the values
            // filled in above; setConfiguration takes the language from these preferences.
            getSharedPreferences ("Parameters", MODE_PRIVATE).edit().putString ("languageISO", languageISO).apply();
            servired.setConfiguration (config);

            // SDK callbacks; only onEventNotified changes the screen, the other callbacks just
            // log.
            IElectronicPaymentGatewayListener gatewayListener = new IElectronicPaymentGatewayListener()
            {
                @Override
                public void onUserResponse (TransactionType transactionType, CallbackResponse callbackResponse)
                {
                    log ("onCreate > onUserResponse: " + callbackResponse + ", Type: " + transactionType);
                }

                @Override
                public void onEventNotified (String message, NotificationType type, boolean isLongProcess)
                {
                    log ("onCreate > onEventNotified. " + type + ": " + message + (isLongProcess ? " (Loading) " : ""));

                    // Only long-process events replace the text under the progress bar, posted to the
                    // UI thread since events arrive on worker threads; the null check covers events
                    // that arrive before loadingText is bound.
                    if (isLongProcess)
                    {
                        if (loadingText != null)
                            runOnUiThread (() -> loadingText.setText (message));
                    }
                }

                @Override
                public void onCardDataReaded (String pan, String ksn)
                {
                    log ("onCreate > onCardDataReaded.");
                }

                @Override
                public void onCardDataReaded (String pan, String ksn, String month, String year)
                {
                    log ("onCreate > onCardDataReaded.");
                }
            };

            servired.setOnElectronicPaymentGatewayListener (gatewayListener);
        }
        catch (Exception e)
        {
            log ("onCreate > Exception servired Configuration: " + e.getMessage());
            // On a configuration failure the cancel result and finish are posted to the UI thread,
            // and no transaction is started.
            setTransactionResultWithException (e.getMessage(), "onCreate");
            return;
        }

        // Amounts are rounded to cents half-up before use, e.g. 10.005 becomes 10.01 and 10.004
        // becomes 10.00.
        BigDecimal amount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("Amount")).setScale (2, RoundingMode.HALF_UP);
        BigDecimal tipAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TipAmount")).setScale (2, RoundingMode.HALF_UP);
        // Example: amount 20.00 and tip 2.50 give finalAmount 22.50.
        finalAmount = amount.add (tipAmount);

        String pathDocData = getIntent().getStringExtra ("DocumentPath");

        log ("Oncreate. pathDocData: " + pathDocData);

        // Shows the progress screen; loadingText is bound here, before sendTransaction starts, so
        // progress events can reach it.
        setContentView (R.layout.activity_load_data);
        loadingText = findViewById (R.id.textBelowProgress);

        // The transaction starts at once, without user input; from here on the work runs on a
        // worker thread and the activity ends when a result method calls finish.
        sendTransaction (amount, tipAmount);

        log ("onCreate. (S).");
    }

    /**
     * Manual price entry: hides the entry controls, then either cancels on a blank or zero entry
     * or hands the given amounts to sendTransaction.
     */
    public void sendPayment (BigDecimal precio, BigDecimal precioPropina) throws Exception
    {
        log ("sendPayment (E)");

        String typedPrice;
        int lenghtIntro;
        typedPrice = priceEditText.getText().toString();
        lenghtIntro = priceEditText.getText().length();
        // Moves the cursor to the end of the typed text.
        priceEditText.setSelection (lenghtIntro, lenghtIntro);
        payButton.setBackground (ContextCompat.getDrawable (this, R.drawable.button_accept_clicked));
        payButton.setVisibility (View.INVISIBLE);
        cancelButton.setVisibility (View.INVISIBLE);
        keyboard.setVisibility (View.INVISIBLE);

        // Only these exact spellings count as zero; the text is compared as typed, so "0.00"
        // cancels while "5" proceeds to sendTransaction.
        if (typedPrice.equals ("") || typedPrice.equals ("0") || typedPrice.equals ("0.0") || typedPrice.equals ("0.00") || typedPrice.equals ("."))
        {
            log ("sendPayment > Importe nulo o cero. ");
            setTransactionResultWithException (getResources().getString (R.string.canceled), "sendPayment");
        }
        else
        {
            sendTransaction (precio, precioPropina);
        }

        log ("sendPayment (S)");
    }

    /**
     * Runs processSale on a new thread so the blocking SDK calls stay off the UI thread; every
     * call starts its own thread.
     */
    public void sendTransaction (final BigDecimal precio,final BigDecimal precioPropina)
    {
        Thread trd = new Thread()
        {
            public void run()
            {
                super.run();
                processSale (precio, precioPropina);
            }
        };

        trd.start();
    }

    /**
     * Decides from Servired.lastResponse alone whether the SDK completed the sale: status must be
     * 0 and transaction data present, the state must start with F and the result with A, both
     * upper-cased with Locale.US. Example: state "finalizada" with result "Autorizada" passes,
     * while result "DENEGADA" fails; a null state or result also fails.
     */
    private boolean checkIfTransacionSuccess()
    {
        boolean transactionStateOK = false;

        if (Servired.lastResponse != null && Servired.lastResponse.getStatus() == 0 &&
            Servired.lastResponse.getTransactionData() != null)
        {
            String transactionState = Servired.lastResponse.getTransactionData().getState();
            String transactionResultState = Servired.lastResponse.getTransactionData().getResult();

            if (transactionState != null && transactionResultState != null &&
                    (transactionState.toUpperCase (Locale.US).startsWith ("F") || transactionState.toUpperCase (Locale.US).equals ("FINALIZADA")) &&
                    (transactionResultState.toUpperCase (Locale.US).startsWith ("A") || transactionResultState.toUpperCase (Locale.US).equals ("AUTORIZADA")))
                transactionStateOK = true;
        }

        return transactionStateOK;
    }


    //Proceso para realizar la transacción mediante el sdk del TPV.
    public void processSale (final BigDecimal precio,final BigDecimal precioPropina)
    {
        log ("processSale (E)");

        // The request details are read again from the launching Intent; only the amounts arrive as
        // parameters.
        String transactionType = getIntent().getStringExtra ("TransactionType");
        // Receipt width defaults to 42 columns when the extra is absent.
        int numCols = getIntent().getIntExtra ("ReceiptPrinterColumns", 42);
        String tenderType = getIntent().getStringExtra ("TenderType");
        String transactionId = getIntent().getStringExtra ("TransactionId");

        log ("processSale > " + transactionType + ", " + tenderType + ", " + precio + " + " + precioPropina + ", txnId: " + transactionId);

        TransactionRequest transactionRequest = new TransactionRequest();

        // A null TransactionType is mapped to "" because a switch on a null String throws
        // NullPointerException; "" then falls into default.
        switch (transactionType == null ? "" : transactionType)
        {
            case "SALE":
            {
                String currencyISO = getIntent().getStringExtra ("CurrencyISO");
                BigDecimal taxAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TaxAmount"));
                String transactionDataStr = getIntent().getStringExtra ("TransactionData");

                transactionRequest.setTransactionType (TransactionType.Sale);
                transactionRequest.setTransactionId (transactionId);
                // The SDK request takes double amounts, so the two-decimal BigDecimal values are
                // converted here.
                transactionRequest.setTotalAmount (precio.doubleValue());
                transactionRequest.setTipAmount (precioPropina.doubleValue());
                transactionRequest.setPosID (String.valueOf (terminalId));

                try
                {
                    // Cleared before the call so that checkIfTransacionSuccess, used in the catch
                    // blocks, can only see a response produced by this sale.
                    Servired.lastResponse = null;
                    // Blocks the worker thread until the SDK returns a response or throws.
                    transactionResponse = servired.sale (transactionRequest, 1);

                    // Success path: receipts are built and ACCEPTED is returned through
                    // buildReceiptsAndSetResult.
                    onSaleTransactionReceived (
                            tenderType,
                            currencyISO,  //Código ISO 4217 de la moneda
                            precio,  //Importe base o principal
                            precioPropina,  //Propina
                            taxAmount,  //IVA
                            transactionId,
                            transactionDataStr,  //Información adicional relacionada con la información de la venta (API)
                            numCols,
                            "",
                            transactionResponse.getAuthorizationId(),
                            transactionResponse.getCardBrand(),
                            transactionResponse.getCardNumber(),
                            transactionResponse.getCardHolder(),
                            transactionResponse.getCardBin());
                }
                catch (ElectronicPaymentException epe)
                {
                    log ("processSale > ElectronicPaymentException in SALE: " + epe.getMessage() + " (" + epe.getErrorId() + ").");

                    // The SDK can throw even though lastResponse shows a finalised, authorised
                    // sale; that case is reported as ACCEPTED, with the authorization taken from
                    // lastResponse and no receipts or card data.
                    if (checkIfTransacionSuccess())
                    {
                        log ("processSale > PAYMENT OK ON ElectronicPaymentException");
                        Servired.insideModule = false;

                        // The reply reuses the action of the launching Intent, as every result
                        // path in this class does.
                        Intent intent = new Intent (getIntent().getAction());
                        intent.putExtra ("TransactionResult", "ACCEPTED");
                        intent.putExtra ("TransactionType", transactionType);
                        intent.putExtra ("AuthorizationId", Servired.lastResponse.getTransactionData().getIdentifierRTS());
                        intent.putExtra ("Amount", APIUtils.serializeAPIAmount (precio));
                        setResult (Activity.RESULT_OK, intent);
                        finish();
                    }
                    else
                    {
                        // A null message gets a fixed text so the ErrorMessage extra always
                        // carries something.
                        if (epe.getMessage() == null)
                            epe.setMessage ("OPERACIÓN NO REALIZADA");

                        setTransactionResultWithException (epe.getMessage(), "processSale. Servired.sale");
                    }
                }
                catch (Exception e)
                {
                    log ("processSale > Exception in SALE: " + e.getMessage());

                    // Same success check for exceptions outside the SDK's own type; the OK result
                    // set here carries no extras.
                    if (checkIfTransacionSuccess())
                    {
                        log ("processSale > PAYMENT OK ON EXCEPTION");
                        Servired.insideModule = false;
                        Intent intent = new Intent (getIntent().getAction());
                        setResult (Activity.RESULT_OK, intent);
                        finish();
                    }
                    else
                        setTransactionResultWithException (e.getMessage(), "processSale. Servired.sale");
                }

                break;
            }

            // The incoming TransactionData is sent as the request's transaction id and the
            // incoming TransactionId as its e-payment number; the amount comes from precio.
            case "REFUND":
            {
                String authorizationId = getIntent().getStringExtra ("AuthorizationId");
                String transactionData = getIntent().getStringExtra ("TransactionData");

                log ("processSale > REFUND, " + precio + ", " + authorizationId + ", " + transactionData + ", " + transactionId);

                try
                {
                    transactionRequest.setTotalAmount (precio.doubleValue());
                    transactionRequest.setAuthorizationId (authorizationId);
                    transactionRequest.setTransactionId (transactionData);
                    transactionRequest.setEPaymentNumber (transactionId);
                    transactionRequest.setTransactionType (TransactionType.Return);

                    transactionResponse = servired.refund (transactionRequest, 1);

                    // Refund receipts use the refund layout, which also prints transactionData as
                    // the original transaction reference.
                    onRefundReceived (
                            tenderType,
                            precio,
                            transactionId,
                            transactionData,
                            numCols,
                            transactionResponse.getCardBrand(),
                            transactionResponse.getCardNumber(),
                            transactionResponse.getCardHolder(),
                            transactionResponse.getCardBin());
                }
                catch (ElectronicPaymentException epe)
                {
                    epe.printStackTrace();
                    log ("processSale > Exception in REFUND: " + epe.getMessage() + " (" + epe.getErrorId() + ").");
                    setTransactionResultWithException (epe.getMessage(), "Refund");
                }

                break;
            }

            // No SDK call is made: the request is answered at once with UNKNOWN_RESULT and empty
            // card fields; the tax and tip read here are passed on, but onVoidTransactionReceived
            // reports zero for both.
            case "VOID_TRANSACTION":
            {
                log ("processSale > VOID_TRANSACTION");

                BigDecimal taxAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TaxAmount"));
                BigDecimal tipAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TipAmount"));

                onVoidTransactionReceived (
                        tenderType,
                        precio,
                        taxAmount,
                        tipAmount,
                        transactionId,
                        numCols,
                        "",
                        "",
                        "",
                        "");
                break;
            }

            case "BATCH_CLOSE":
            {
                // No SDK call: the reply holds the fixed values set in onBatchCloseReceived.
                onBatchCloseReceived();
                break;
            }

            case "ADJUST_TIPS":
            {
                log ("processSale > ADJUST_TIPS");

                BigDecimal tipAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TipAmount"));
                String transactionData = getIntent().getStringExtra ("TransactionData");

                // No SDK call: the reply carries the one-line merchant receipt from
                // buildMerchantReceiptForAdjustTips.
                onAdjustTipsReceived (
                        tenderType,
                        precio,
                        tipAmount,
                        transactionId,
                        transactionData,
                        numCols,
                        "",
                        "",
                        "",
                        ""
                );
                break;
            }

            case "NEGATIVE_SALE":
            {
                log("processSale > NEGATIVE_SALE");

                // When allowNegativeSales was not true the request is refused with the
                // negative_sales_not_supported text.
                if (allowNegSale)
                {
                    try
                    {
                        // Sent through servired.sale with the NegativeSale type and an empty
                        // transaction id; the caller's TransactionId travels as the e-payment
                        // number.
                        transactionRequest.setTransactionType (TransactionType.NegativeSale);
                        transactionRequest.setTotalAmount (precio.doubleValue());
                        transactionRequest.setTransactionId ("");
                        transactionRequest.setEPaymentNumber (transactionId);
                        transactionRequest.setPosID (String.valueOf (terminalId));

                        transactionResponse = servired.sale (transactionRequest, 1);

                        onNegativeSaleReceived(
                                tenderType,
                                precio,
                                transactionId,
                                numCols,
                                transactionResponse.getCardBrand(),
                                transactionResponse.getCardNumber(),
                                transactionResponse.getCardHolder(),
                                transactionResponse.getCardBin());
                    }
                    catch (ElectronicPaymentException epe)
                    {
                        epe.printStackTrace();
                        log ("processSale > Exception in NEGATIVE_SALE: " + epe.getMessage() + " (" + epe.getErrorId() + ").");
                        setTransactionResultWithException (epe.getMessage(), "NEGATIVE_SALE");
                    }
                }
                else
                {
                    log ("processSale > " + getResources().getString (R.string.negative_sales_not_supported));
                    setTransactionResultWithException (getResources().getString (R.string.negative_sales_not_supported), "NEGATIVE_SALE");
                }

                break;
            }

            case "QUERY_TRANSACTION":
            {
                log ("processSale > QUERY_TRANSACTION");

                BigDecimal taxAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TaxAmount"));
                BigDecimal tipAmount = APIUtils.parseAPIAmount (getIntent().getStringExtra ("TipAmount"));
                RedCLSTransactionData txnData;

                // The request carries only the Search type; parseSaleResponse below uses it to
                // shape the response.
                transactionRequest.setTransactionType (TransactionType.Search);
                // Looks up an earlier sale by transaction id and the amount it charged (amount plus
                // tip); null means nothing matched.
                txnData = servired.searchSaleTransaction (transactionId, precio.add (precioPropina).doubleValue());

                if (txnData == null)
                {
                    Intent intent = new Intent (getIntent().getAction());
                    intent.putExtra ("ErrorMessage", "Operación no encontrada");
                    setResult (Activity.RESULT_CANCELED, intent);

                    log ("processSale > QUERY_TRANSACTION: Operación no encontrada. (finish).");
                    finish();
                }
                else
                {
                    // A found transaction whose state and result do not validate is answered with
                    // the DENIED_TRANSACTION text.
                    if (servired.validateTransaction (txnData.getState(), txnData.getResult()))
                    {
                        // Turns the found data into a TransactionResponse so the receipt path can
                        // run exactly as for a live sale.
                        transactionResponse = servired.parseSaleResponse (transactionRequest, null, txnData, false);

                        onQueryTransactionReceived(
                                tenderType,
                                precio,
                                taxAmount,
                                tipAmount,
                                transactionId,
                                numCols,
                                transactionResponse.getCardBrand(),
                                transactionResponse.getCardNumber(),
                                transactionResponse.getCardHolder(),
                                transactionResponse.getCardBin(),
                                transactionResponse.getAuthorizationId());
                    }
                    else
                    {
                        Intent intent = new Intent (getIntent().getAction());
                        intent.putExtra ("ErrorMessage", getString (R.string.DENIED_TRANSACTION));
                        setResult (Activity.RESULT_CANCELED, intent);

                        log ("processSale > QUERY_TRANSACTION: Operación denegada. (finish).");
                        finish();
                    }
                }

                break;
            }

            default:
            {
                // Any other value, including a missing type, is answered with
                // method_not_supported.
                log ("processSale > UnknownTransactionReceived. transactionType: " + transactionType);
                setTransactionResultWithException (getResources().getString (R.string.method_not_supported), "processSale. default");
                break;
            }
        }

        log ("processSale (S)");
    }

    /**
     * Only logs; it sets no result and does not finish the activity.
     */
    public void onExit (View view)
    {
        log ("onExit");
    }

    /**
     * Pay-button handler. Without any document data overPaymentType is forced to -1, so the typed
     * price may not exceed finalAmount; with document data, any overPaymentType other than -1
     * lifts that limit. Example: finalAmount 22.50, typed 30 and no document data shows
     * overpay_not_allowed and resets the field to 22.50; typed 20 calls sendPayment(20, 0).
     */
    public void onPayment (View view) throws Exception
    {
        log ("onPayment (E)");

        int overPaymentType = getIntent().getIntExtra ("OverPaymentType", -1);
        String pathDocData = getIntent().getStringExtra ("DocumentPath");
        String docData = getIntent().getStringExtra ("DocumentData");

        boolean noDocData = docData == null && pathDocData == null;

        if (noDocData)
            overPaymentType = -1;

        String editPrice = priceEditText.getText().toString();

        log ("onPayment. noDocData: " + noDocData + ", editPrice: " + editPrice + ", finalAmount: " + finalAmount);

        if (!editPrice.isEmpty() && !editPrice.equals ("."))
        {
            BigDecimal price = new BigDecimal (editPrice);

            if (overPaymentType != -1 || price.compareTo (finalAmount) <= 0)
                sendPayment (price, BigDecimal.ZERO);
            else
            {
                subtitleTextView.setText (getString (R.string.overpay_not_allowed));
                subtitleTextView.setVisibility (View.VISIBLE);

                // Resets the field to the highest allowed amount and puts the cursor at its end.
                priceEditText.setText (finalAmount.toString());
                priceEditText.setSelection (priceEditText.getText().length());
            }
        }

        log ("onPayment (S)");
    }


    /**
     * User cancel: returns RESULT_CANCELED with the localized canceled text.
     */
    public void onCancel (View view)
    {
        log ("onCancel > Cancelado por el usuario");
        setTransactionResultWithException (getResources().getString (R.string.canceled), "onCancel");
    }


    /**
     * Approved sale: forwards amounts, ids and card fields to buildReceiptsAndSetResult as a SALE,
     * which builds both receipts and finishes.
     */
    protected void onSaleTransactionReceived (
            String tenderType,
            String currencyISO,
            BigDecimal amount,
            BigDecimal tipAmount,
            BigDecimal taxAmount,
            String transactionId,
            String transactionDataStr,
            int numCols,
            String docData,
            String authorizationId,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin)
    {
        log ("onSaleTransactionReceived > (E). BIN: " + cardBin + ", CardNum: " + cardNumber);

        buildReceiptsAndSetResult (transactionId, "SALE", transactionDataStr, amount, tipAmount, taxAmount, numCols,
                authorizationId, cardBrand, cardNumber, cardHolder, cardBin);

        log ("onSaleTransactionReceived > (S).");
    }

    //NEGATIVE_SALE
    protected void onNegativeSaleReceived (
            String tenderType,
            BigDecimal amount,
            String refId,
            int numCols,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin)
    {
        log ("onNegativeSaleReceived > (E).");

        // Returns ACCEPTED without receipts, authorization or transaction data; tip and tax are
        // zero, so setTransactionResult leaves those extras out.
        setTransactionResult ("ACCEPTED",
                "NEGATIVE_SALE",
                amount, //Amount
                BigDecimal.ZERO, //Tip
                BigDecimal.ZERO, //tax
                "",  //transactionData,
                "", //MerchantReceipt
                "", //CustomerReceipt
                numCols,  //numCols
                "",  //errorMessage
                "",  //modifyDocumentResult
                "",  //authorization
                cardBrand,
                cardNumber,
                cardHolder,
                cardBin);

        log ("onNegativeSaleReceived > (S).");
    }


    protected void onRefundReceived (
            String tenderType,
            BigDecimal amount,
            String refId,
            String transactionData,
            int numCols,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin)
    {
        log ("onRefundReceived > (E).");

        // refId is reported as TransactionData and printed as the receipt's transaction id; tip
        // and tax are zero, so only Amount goes out.
        buildReceiptsAndSetResult (refId, "REFUND", transactionData , amount, BigDecimal.ZERO, BigDecimal.ZERO, numCols,
            "", cardBrand, cardNumber, cardHolder, cardBin);

        log ("onRefundReceived > (S).");
    }


    protected void onAdjustTipsReceived (
            String tenderType,
            BigDecimal amount,
            BigDecimal tipAmount,
            String transactionId,
            String transactionData,
            int numCols,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin)
    {
        log ("onAdjustTipsReceived > (E).");

        // Returns ACCEPTED with the requested tip, the one-line merchant receipt and no customer
        // receipt.
        setTransactionResult ("ACCEPTED",
            "ADJUST_TIPS",
            amount, //Amount
            tipAmount, //Tip,
            BigDecimal.ZERO,  //tax,
            "",  //transactionData,
            buildMerchantReceiptForAdjustTips(),  //MerchantReceipt
            "",  //CustomerReceipt
            numCols,  //numCols
            "",  //errorMessage
            "",  //modifyDocumentResult
            "",  //authorization
            cardBrand,
            cardNumber,
            cardHolder,
            cardBin);

        log ("onAdjustTipsReceived > (S).");
    }

    protected void onVoidTransactionReceived (
            String tenderType,
            BigDecimal amount,
            BigDecimal taxAmount,
            BigDecimal tipAmount,
            String transactionId,
            int numCols,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin)
    {
        log ("onVoidTransactionReceived > (E).");

        // Reports UNKNOWN_RESULT instead of ACCEPTED; the card strings arrive empty from
        // processSale and are left out of the reply.
        setTransactionResult ("UNKNOWN_RESULT",
                "VOID_TRANSACTION",
                amount, //Amount
                BigDecimal.ZERO, //tip,
                BigDecimal.ZERO,  //tax,
                "",  //transactionData,
                "",  //MerchantReceipt
                "",  //CustomerReceipt
                numCols,  //numCols
                "",  //errorMessage
                "",  //modifyDocumentResult
                "",  //authorization
                cardBrand,
                cardNumber,
                cardHolder,
                cardBin);

        log ("onVoidTransactionReceived > (S).");
    }

    protected void onQueryTransactionReceived (
            String tenderType,
            BigDecimal amount,
            BigDecimal taxAmount,
            BigDecimal tipAmount,
            String transactionId,
            int numCols,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin,
            String authorizationId)
    {
        log ("onQueryTransactionReceived > (E).");

        // A found transaction is reported as a SALE, with sale-layout receipts, just as a live
        // sale would be.
        buildReceiptsAndSetResult (transactionId, "SALE", "" , amount, tipAmount, taxAmount, numCols,
                authorizationId, cardBrand, cardNumber, cardHolder, cardBin);

        log ("onQueryTransactionReceived > (S).");
    }

    protected void onBatchCloseReceived()
    {
        log ("onBatchCloseReceived > (E).");

        // Fixed reply with batch number 1; setBatchCloseResult includes the amount because it is
        // not zero.
        setBatchCloseResult ("ACCEPTED", "BATCH_CLOSE",
                new BigDecimal (-60.0),
                1,  //batchNumber
                "");  //errorMessage

        log ("onBatchCloseReceived > (S).");
    }


    //Envía el resultado de la transacción
    protected void setTransactionResult (
            String transactionResult,
            String transactionType,
            BigDecimal amount,
            BigDecimal tipAmount,
            BigDecimal taxAmount,
            String transactionData,
            String merchantReceipt,
            String customerReceipt,
            int numCols,
            String errorMessage,
            String modifierDocumentResult,
            String authorizationId,
            String cardBrand,
            String cardNumber,
            String cardHolder,
            String cardBin)
    {
        // The log reads merchantReceipt.length() and customerReceipt.length(), so both must be
        // non-null; callers pass "" when there is no receipt.
        log ("setTransactionResult > (E). RESULT_OK. transactionResult: " + transactionResult + ", transactionType: " + transactionType
                + ", amount: " + amount.setScale (2, RoundingMode.HALF_UP) + ", transactionData: " + transactionData
                + ", merchantReceipt: " + merchantReceipt.length() + ", customerReceipt: " + customerReceipt.length()
                + ", authorizationId: " + authorizationId + ", cardBrand: " + cardBrand + ", cardNum: " + cardNumber
                + ", cardHolder: " + cardHolder + ", cardBin: " + cardBin);

        // When the masked number starts with six asterisks and a six-digit BIN is known, the BIN
        // replaces the mask. Example: cardBin "123456" with cardNumber "******7890" gives
        // "1234567890". cardBin and cardNumber must be non-null at this point.
        if (cardBin.length() == 6 && cardNumber.length() > 6 && cardNumber.substring (0, 6).equals ("******"))
            cardNumber = cardBin + cardNumber.substring (6);

        Intent intent = new Intent (getIntent().getAction());
        intent.putExtra ("TransactionResult", transactionResult);
        intent.putExtra ("TransactionType", transactionType);
        intent.putExtra ("AuthorizationId", authorizationId);
        intent.putExtra ("Amount", APIUtils.serializeAPIAmount (amount));

        // Tip and tax are sent only when non-zero, so a zero tip produces no TipAmount extra at
        // all.
        if (tipAmount.compareTo (BigDecimal.ZERO) != 0)
            intent.putExtra ("TipAmount", APIUtils.serializeAPIAmount (tipAmount));

        if (taxAmount.compareTo (BigDecimal.ZERO) != 0)
            intent.putExtra ("TaxAmount", APIUtils.serializeAPIAmount (taxAmount));

        // Each optional string extra is added only when non-null and non-empty, so a receiver sees
        // a missing key rather than an empty value.
        if (transactionData != null && !transactionData.isEmpty())
            intent.putExtra ("TransactionData", transactionData);

        if (cardBrand != null && !cardBrand.isEmpty())
            intent.putExtra ("CardType", APIUtils.getDescriptionCardBrand (cardBrand));

        if (cardNumber != null && !cardNumber.isEmpty())
            intent.putExtra ("CardNum", cardNumber);

        if (cardHolder != null && !cardHolder.isEmpty())
            intent.putExtra ("CardHolder", cardHolder);

        if (cardBin != null && !cardBin.isEmpty())
            intent.putExtra ("CardBin", cardBin);

        if (merchantReceipt != null && !merchantReceipt.isEmpty())
            intent.putExtra ("MerchantReceipt", merchantReceipt);

        if (customerReceipt != null && !customerReceipt.isEmpty())
            intent.putExtra ("CustomerReceipt", customerReceipt);

        if (errorMessage != null && !errorMessage.isEmpty())
            intent.putExtra ("ErrorMessage", errorMessage);

        if (modifierDocumentResult != null && !modifierDocumentResult.isEmpty())
            intent.putExtra ("ModifyDocumentResult", modifierDocumentResult);

        // Cleared before finishing so the shared flag no longer marks a transaction in progress.
        Servired.insideModule = false;
        setResult (Activity.RESULT_OK, intent);
        log ("setTransactionResult > (S). (finish)");
        // On the transaction paths this runs on the processSale worker thread and calls finish
        // there directly, whereas setBatchCloseResult and setTransactionResultWithException post
        // finish to the UI thread.
        finish();
    }

    protected void setBatchCloseResult (String transactionResult, String transactionType, BigDecimal amount,
                                        int batchNumber, String errorMessage)
    {
        log ("setBatchCloseResult > (E).");

        Intent intent = new Intent (getIntent().getAction());
        intent.putExtra ("TransactionResult", transactionResult);
        intent.putExtra ("TransactionType", transactionType);

        // Added only when non-zero, and as the BigDecimal object itself rather than through
        // serializeAPIAmount as setTransactionResult does.
        if (amount.compareTo (BigDecimal.ZERO) != 0)
            intent.putExtra ("Amount", amount);

        // BatchNumber is sent as a string.
        intent.putExtra ("BatchNumber", String.valueOf (batchNumber));

        if (errorMessage != null && !errorMessage.isEmpty())
            intent.putExtra ("ErrorMessage", errorMessage);

        Servired.insideModule = false;
        setResult (Activity.RESULT_OK, intent);
        log ("setBatchCloseResult > (S). (finish)");
        // The result is already set; only finish is posted to the UI thread.
        runOnUiThread (new Runnable()
        {
            @Override
            public void run ()
            {
                finish();
            }
        });
    }

    /**
     * Callable from any thread: setResult and finish are both posted to the UI thread, so the
     * activity finishes after the caller has returned. message goes out as it is, even when null.
     */
    protected void setTransactionResultWithException (String message, String function)
    {
        runOnUiThread (() ->
        {
            Servired.insideModule = false;
            Intent intent = new Intent (getIntent().getAction());
            intent.putExtra ("ErrorMessage", message);
            setResult (Activity.RESULT_CANCELED, intent);
            log ("setTransactionResultWithException > (finish). ERROR: " + message + " From: " + function);
            finish();
        });
    }


    /**
     * Always builds the customer receipt, and the merchant receipt unless the response is marked
     * customer-only, then reports ACCEPTED. txnType "SALE" selects the sale layout and any other
     * value the refund layout; transactionId is reported as the TransactionData extra.
     * transactionResponse must be set before this is called.
     */
    private void buildReceiptsAndSetResult (String transactionId, String txnType, String transactionDataStr, BigDecimal amount,
                                            BigDecimal tipAmount, BigDecimal taxAmount, int numCols,
                                            String authorizationId, String cardBrand, String cardNumber, String cardHolder, String cardBin)
    {
        log ("buildReceiptsAndSetResult (E)");

        String customerReceipt = buildReceipt (transactionId, true, txnType.equals ("SALE"), transactionDataStr, numCols);

        setTransactionResult ("ACCEPTED",
                txnType,
                amount, //Amount
                tipAmount, //Tip
                taxAmount, //tax
                transactionId,  //transactionData,
                transactionResponse.isReciboSoloCliente() ? "" : buildReceipt (transactionId, false, txnType.equals ("SALE"), transactionDataStr, numCols),  //MerchantReceipt
                customerReceipt,  //CustomerReceipt
                numCols,  //numCols
                "",  //errorMessage
                "",  //modifyDocumentResult
                authorizationId,
                cardBrand,
                cardNumber,
                cardHolder,
                cardBin);

        log ("buildReceiptsAndSetResult (S)");
    }


    /**
     * Writes "label: value" with the value padded right so values line up after a label column
     * firstSegmentLen wide. Example: firstSegmentLen 18 and label "Card" (4 characters) give 14
     * spaces: "Card: ", 14 spaces, " ", then the value. A null value prints as "null" through
     * String.format.
     */
    private void addReceiptLineTwoValues (Document doc, Element rootElement, String label, String value, int firstSegmentLen)
    {
        int spaces;

        // Labels at least firstSegmentLen long get no padding instead of a negative substring
        // index.
        spaces = Math.max (firstSegmentLen - label.length(), 0);
        addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL",
                String.format ("%s: %s %s", label, ApiConstants.SPACES80.substring (0, spaces), value));
    }

    /**
     * Centres text on centerPos by indenting it centerPos minus half its length, plus the one
     * space from the format. Example: centerPos 18 and an 8-character line give 14 spaces, " ",
     * then the text. "#N#" splits the text into separately centred lines; null or empty text adds
     * nothing, not even the blank line.
     */
    private void addReceiptLineCentered (Document doc, Element rootElement, String textLine, int centerPos, boolean lineFeed)
    {
        if (textLine != null && !textLine.isEmpty())
        {
            if (textLine.contains ("#N#"))
            {
                String[] lines = textLine.split ("#N#");

                for (String line : lines)
                {
                    int spaces = Math.max (centerPos - line.length() / 2, 0);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL",
                            String.format ("%s %s", ApiConstants.SPACES80.substring (0, spaces), line));
                }
            }
            else
            {
                int spaces = Math.max (centerPos - textLine.length() / 2, 0);
                addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL",
                        String.format ("%s %s", ApiConstants.SPACES80.substring (0, spaces), textLine));
            }

            // Optional blank line after the block.
            if (lineFeed)
                addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL", "   ");
        }
    }

    /**
     * Builds one copy of a receipt as an XML string of ReceiptLine elements taken from
     * transactionResponse, in the sale or the refund layout. Any exception is logged and "" is
     * returned, which setTransactionResult then leaves out of the result. ref is printed only in
     * the refund layout.
     */
    private String buildReceipt (String transactionId, boolean customerCopy, boolean isSale, String ref, int numCols)
        {
            String receipt = "";
            log ("buildReceipt (E) transactionId: " + transactionId + ", Ref: " + ref);
            // The response's numeric currency code is turned into its name for the amount lines.
            String currencyCode = Currency.getCurrencyNameFromNumberISO (transactionResponse.getTransactionCurrencyISO());

            // Sale receipts are capped at 42 columns; refund receipts keep the caller's width.
            if (isSale && numCols > 42)
                numCols = 42;

            // Layout positions come from the width. Example: 42 columns give centerPos 18,
            // doubleWidthSize 9 and firstSegmentLen 18; 32 columns give 13, 6 and 8.
            int centerPos = numCols / 2 - 3;
            // Centre used for DOUBLE_WIDTH lines: half of centerPos, since those characters take
            // twice the width.
            final int doubleWidthSize = centerPos / 2;

            try
            {
                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                Document doc = documentBuilder.newDocument();
                Element rootElement = doc.createElement ("Receipt");
                rootElement.setAttribute ("numCols", Integer.toString (numCols));
                doc.appendChild (rootElement);
                // Label column width for addReceiptLineTwoValues: 18 at 42 columns, one less for
                // each column below 42; at 24 columns or fewer it is zero or negative, which
                // yields no padding.
                final int firstSegmentLen = 18 - (42 - numCols);

                // Only the merchant copy carries the merchant_copy heading.
                if (!customerCopy)
                {
                    int posIni = Math.max (centerPos - getResources().getString (R.string.merchant_copy).length() / 2, 0);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL",
                            String.format ("%s %s", ApiConstants.SPACES80.substring (0, posIni), getResources().getString (R.string.merchant_copy)));
                }

                if (isSale)
                {
                    String sale = getResources().getString (R.string.sale);
                    // Not clamped at zero: the title must be at most about twice doubleWidthSize
                    // characters long, or substring throws and the receipt comes back empty.
                    int posIni = doubleWidthSize - sale.length() / 2;
                    String space = ApiConstants.SPACES80.substring (0, posIni);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "DOUBLE_WIDTH", space + sale.toUpperCase());

                    // The centre is measured from the amount joined to the currency code.
                    String totalAmount = transactionResponse.getTotalAmount() + currencyCode;
                    posIni = doubleWidthSize - ((totalAmount).length() / 2);
                    space = ApiConstants.SPACES80.substring (0, posIni);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "DOUBLE_WIDTH", space + transactionResponse.getTotalAmount() + " " + currencyCode);

                    // Extra lines for a response marked DCC: the converted amount, the exchange
                    // rate and the literal lines supplied by the SDK.
                    if (transactionResponse.isDCC())
                    {
                        addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.amount_currency),
                                transactionResponse.getDccTotalAmount(), firstSegmentLen);

                        //Obtenemos el tipo de cambio del recibo.
                        String linCambio = transactionResponse.getLinCambio();

                        if (linCambio != null && !linCambio.isEmpty())
                        {
                            // The rate is the token starting two characters after the first "="
                            // and ending at the next space. Example: "1 A = 1.0850 B" has "=" at
                            // 4, so the token runs from 6 to the space at 12, giving "1.0850". No
                            // "=", an "=" at index 0 or no later space means no rate line.
                            int equalsPos = linCambio.indexOf ("=");

                            if (equalsPos > 0)
                            {
                                int rateStart = equalsPos + 2;
                                int pos = linCambio.indexOf (" ", rateStart);

                                if (pos > 0)
                                {
                                    String exchangeRate = linCambio.substring (rateStart, pos);
                                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.exchange_rate), exchangeRate, firstSegmentLen);
                                }
                            }
                        }

                        addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL", "   ");
                        // Any of these literal lines may be null or empty; addReceiptLineCentered
                        // then adds nothing for it.
                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinLitTransaction(), centerPos, false);

                        String totalMultidivisa = transactionResponse.getLinLitDivisa() + " " + transactionResponse.getDccTotalAmount();
                        posIni = doubleWidthSize - (totalMultidivisa.length() / 2);
                        space = ApiConstants.SPACES80.substring (0, posIni);
                        addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "DOUBLE_WIDTH", space + transactionResponse.getLinLitDivisa() + " " + transactionResponse.getDccTotalAmount());

                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinCambio(), centerPos, false);
                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinMarkUp(), centerPos, false);
                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinMarca(), centerPos, false);
                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinLitComision(), centerPos, false);
                        addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL", "   ");
                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinLitEntidad(), centerPos, true);
                        addReceiptLineCentered (doc, rootElement, transactionResponse.getLinLitInfo(), centerPos, true);
                    }

                    // Fixed detail block; each value follows its localized label through
                    // addReceiptLineTwoValues.
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.card), transactionResponse.getCardNumber(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.id_txn), transactionId, firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.application), transactionResponse.getAppLbl(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.id_application), transactionResponse.getAppId(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.merchant), transactionResponse.getCommerceCode(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.tpv), transactionResponse.getTerminalNumber(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.authorization_code), transactionResponse.getAuthorizationNumber(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.operation), transactionResponse.getTransactionId(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.transaction), transactionResponse.getTransCount(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.answer), transactionResponse.getResponse(), firstSegmentLen);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL", "   ");

                    //Se divide el texto en dos líneas por el punto.
                    String[] pinAuthParts = transactionResponse.getLiteralPinAuth().split ("\\.");

                    // Each dot-separated part of the literal is upper-cased and centred; only the
                    // first two parts are printed, and getLiteralPinAuth must be non-null.
                    if (!pinAuthParts[0].isEmpty())
                    {
                        posIni = centerPos - pinAuthParts[0].toUpperCase().length() / 2;
                        addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL",
                                ApiConstants.SPACES80.substring (0, posIni) + pinAuthParts[0].toUpperCase());
                    }

                    if (pinAuthParts.length > 1)
                    {
                        posIni = centerPos - pinAuthParts[1].toUpperCase().length() / 2;
                        addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL",
                                ApiConstants.SPACES80.substring (0, posIni) + pinAuthParts[1].toUpperCase());
                    }
                }
                else
                {
                    //REFUND
                    String refund = getResources().getString (R.string.refund);
                    // Like the sale title, the offset is not clamped, so the refund title must fit
                    // within about twice doubleWidthSize.
                    int posIni = doubleWidthSize - refund.toUpperCase().length() / 2;
                    String space = ApiConstants.SPACES80.substring (0, posIni);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "DOUBLE_WIDTH", space + refund.toUpperCase());

                    String totalAmount = transactionResponse.getTotalAmount() + currencyCode;
                    posIni = doubleWidthSize - ((totalAmount).length() / 2);
                    space = ApiConstants.SPACES80.substring (0, posIni);
                    addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "DOUBLE_WIDTH", space + transactionResponse.getTotalAmount() + " " + currencyCode);

                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.result), transactionResponse.getResultTxt(), firstSegmentLen);

                    String strDate = transactionResponse.getFechaOperacion();
                    // The date is cut to its first 19 characters; shorter values are printed
                    // whole.
                    String sDate = strDate.length() > 19 ? strDate.substring (0, 19) : strDate;
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.date), sDate, firstSegmentLen);

                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.id_txn), transactionId, firstSegmentLen);

                    String cardBrandName = APIUtils.getDescriptionCardBrand (transactionResponse.getCardBrand());
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.card_brand), cardBrandName, firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.merchant), transactionResponse.getCommerceCode(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.tpv), transactionResponse.getTerminalNumber(), firstSegmentLen);
                    addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.operation), transactionResponse.getTransactionId(), firstSegmentLen);

                    // The original transaction reference is printed only when ref is non-empty; a
                    // refund without an original has none.
                    if (ref != null && !ref.isEmpty())
                        addReceiptLineTwoValues (doc, rootElement, getResources().getString (R.string.id_txn_origen), ref, firstSegmentLen);
                }

                // Every receipt ends with a CUT_PAPER line.
                addReceiptLineToXMLDocument (doc, rootElement, "CUT_PAPER", "NORMAL", "");
                // Serialises the DOM to a string with a default Transformer.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                DOMSource source = new DOMSource (doc);
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult (sw);
                transformer.transform (source, result);
                receipt = sw.toString();
            }
            catch (TransformerException e)
            {
                log ("buildReceipt > TRANSFORMER EXCEPTION > " + e.getMessage());
                e.printStackTrace();
            }
            catch (ParserConfigurationException e)
            {
                log ("buildReceipt > PARSER CONFIGURATION EXCEPTION > " + e.getMessage());
                e.printStackTrace();
            }
            catch (Exception e)
            {
                log ("buildReceipt > EXCEPTION > " + e.getMessage());
                e.printStackTrace();
            }

            log ("buildReceipt (S)");
            return receipt;
        }


    /**
     * Builds a receipt in the same XML format as buildReceipt, with one fixed line at 42 columns;
     * any failure is logged and "" is returned.
     */
    public String buildMerchantReceiptForAdjustTips()
    {
        try
        {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element rootElement = doc.createElement ("Receipt");
            rootElement.setAttribute ("numCols", "42");
            doc.appendChild (rootElement);
            addReceiptLineToXMLDocument (doc, rootElement, "TEXT", "NORMAL", "ADJUST TIPS TRANSACTION                        ");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource (doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult (sw);
            transformer.transform (source, result);
            return sw.toString();
        }
        catch (TransformerException e)
        {
            log ("buildMerchantReceiptForAdjustTips > TRANSFORMER EXCEPTION > " + e.getMessage());
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            log ("buildMerchantReceiptForAdjustTips > ParserConfigurationException > " + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e)
        {
            log ("buildMerchantReceiptForAdjustTips > Exception > " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Appends one ReceiptLine holding a type attribute, a single Format spanning columns 0 to 42
     * whatever the receipt width, and the text. DOUBLE_WIDTH text is wrapped in start and end
     * markers, and a CUT_PAPER line's text is replaced by a cut marker.
     */
    private void addReceiptLineToXMLDocument (Document doc, Element rootElement, String type, String format, String text)
    {
        Element receiptLineElement = doc.createElement ("ReceiptLine");
        receiptLineElement.setAttribute ("type", type);
        rootElement.appendChild (receiptLineElement);
        Element formatElement = doc.createElement ("Formats");
        receiptLineElement.appendChild (formatElement);
        Element formatSingleElement = null;
        formatSingleElement = doc.createElement ("Format");
        formatSingleElement.setAttribute ("from", "0");
        formatSingleElement.setAttribute ("to", "42");
        formatSingleElement.setTextContent (format);
        formatElement.appendChild (formatSingleElement);
        Element txtElement = doc.createElement ("Text");
        String textTemp = format.equalsIgnoreCase ("DOUBLE_WIDTH") ? "##INIDOBLEWIDTH##" + text + "##FINDOBLEWIDTH##" : text;
        txtElement.setTextContent (type.equalsIgnoreCase ("CUT_PAPER") ? "##CUTPAPER##" : textTemp);
        receiptLineElement.appendChild (txtElement);
    }


    /**
     * Changes the locale of this activity's Resources in place; strings fetched afterwards come
     * from the matching language resources.
     */
    public void setLocale (String lang)
    {
        //Configuración del idioma
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.setLocale (new Locale (lang));
        resources.updateConfiguration (config, dm);
    }

    @Override
    protected void onDestroy()
    {
        // The static servired outlives this activity, so the listener, whose callbacks update this
        // activity's loadingText, is detached here.
        servired.setOnElectronicPaymentGatewayListener (null);
        super.onDestroy();
    }

    /**
     * Prints to standard output, indented by nesting depth. Example: "a (E)" prints unindented and
     * raises the indent to 4; "b" prints at 4; "a (S)" drops the indent to 0 before printing. The
     * indent only shrinks while more than three spaces remain, so an unmatched "(S)" never breaks
     * it.
     */
    final void log (String message)
    {
        if (message.contains ("(S)") && incSpaces.length() > 3)
            incSpaces = incSpaces.substring (4);

        System.out.println (incSpaces + "TransactionActivity." + message);

        if (message.contains ("(E)"))
            incSpaces += "    ";
    }

    /**
     * Sizes the keypad for three display classes (at least 1920x1024, other landscape, portrait)
     * and sets left and top margins that put it in the bottom-right corner. Example: a 1280x800
     * landscape display gives a 302x270 keypad with margins 978 and 530. The layout params are
     * changed in place.
     */
    public void setNumericKeyboard (NumericKeyboard keyboard)
    {
        RelativeLayout.LayoutParams keyboardParams = (RelativeLayout.LayoutParams) keyboard.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics (metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        int keyboardWidth;
        int keyboardHeight;

        if ((displayWidth >= 1920 && displayHeight >= 1024))
        {
            keyboard.setButtonsSize (112,100);
            keyboard.setFontSize (50);
            keyboardWidth = 454;
            keyboardHeight = 406;
            keyboard.setSize (454,406);
        }
        else if (displayWidth > displayHeight)
        {
            keyboard.setButtonsSize (74,66);
            keyboard.setFontSize (36);
            keyboardWidth = 302;
            keyboardHeight = 270;
            keyboard.setSize (302,270);
        }
        else
        {
            keyboard.setButtonsSize (82,73);
            keyboard.setFontSize (40);
            keyboardWidth = 334;
            keyboardHeight = 298;
            keyboard.setSize (334,298);
        }

        keyboardParams.setMargins (displayWidth - keyboardWidth, displayHeight - keyboardHeight, 0, 0);
    }

    public void onClear (View view)
    {

    }
}
