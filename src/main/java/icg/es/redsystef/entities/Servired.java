/*
 * Runs card sales, refunds, refunds without an original operation and e-wallet payments through
 * the Lorlavan paysys library, and serves as that library's pin pad callback object. A caller sets a
 * listener, then calls setConfiguration, then sale or refund. Each operation first runs
 * loginToGateway, which caches the chosen terminal in terminalData so later calls skip the network
 * login. Card operations then connect and initialize the pin pad through a wait/notify handshake
 * on this object, between the calling thread and library callbacks that run on background threads.
 * Library responses become a TransactionResponse or an ElectronicPaymentException, with receipt
 * details read from the XML by the inner ResponseHandler. The pin pad manager and the login
 * outcome are static, so every instance shares them.
 */
package icg.es.redsystef.entities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSAlipayData;
import es.lorlavan.paysys.Operative.Managers.RedCLSAlipayManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSDateQueryResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;
import es.lorlavan.paysys.Operative.Managers.RedCLSInitPinPadResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSQueryData;
import es.lorlavan.paysys.Operative.Managers.RedCLSQueryManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundData;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremiaResponse;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremio;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLinea;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLineaTexto;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;

import icg.es.redsystef.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Servired implements RedCLSPinPadInterface {
    /**
     * Upper bound for the reconnections that initializePinpad starts after a failed initialization
     * status. retries counts them, and sale resets the count to 0 before each card payment.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Code that loginWithCredentials recognises in a failed login response. It maps to the
     * LOGIN_DATA_WRONG text instead of going through getErrorMessage.
     */
    public static final int LOGIN_CANT_BE_DONE = -100;

    /**
     * Static login outcome shared by all instances. loginToGateway sets errorCode to -1 and
     * loginSuccess to false on entry, then 0 and true once a login succeeds or a cached terminal
     * exists. initServired copies msgError and errorCode into the exception it throws.
     */
    private static int errorCode;
    private static String msgError = "";
    private static boolean loginSuccess;
    public static RedCLSOperativeWithCardResponse lastResponse;

    /**
     * applicationContext starts as the activity's application context, but setConfiguration
     * replaces it with configuration.activity. From then on, string lookups and the locale change
     * use that context.
     */
    private Activity activity;
    private Context applicationContext;
    private ElectronicPaymentConfiguration configuration;
    private TransactionRequest transactionRequest;
    private IElectronicPaymentGatewayListener listener;
    /**
     * These fields carry the result of a pin pad connection from callback threads back to sale and
     * initServired. Failure paths set the flag and store an exception, and the caller throws that
     * stored exception. The flag is volatile because background threads write it and the calling
     * thread reads it after its wait returns.
     */
    private ElectronicPaymentException initPinpadException;
    private volatile boolean initPinpadFail;
    /**
     * Set when initialization fails, and by parseResponseNotOkResult for statuses 521 and 1013.
     * The next sale clears it and forces a new startPinpadConnection even if the manager reports
     * it is connected.
     */
    private boolean hasConnectionProblem;
    /**
     * Number of initialization retries made so far. Only when it is 0 does startPinpadConnection
     * block waiting for a callback, so re-connections started from initializePinpad never wait.
     */
    private int retries;

    //Conexion
    private static RedCLSPinPadManager pinpad;
    /**
     * Both this flag and pinpad above are static and shared across instances. The flag is cleared
     * when the pin pad is not found or is reported disconnected. initServired reads it together
     * with loginSuccess to decide between rethrowing at once and retrying.
     */
    private static boolean pinpadConnectedSuccess;

    /**
     * close cancels the session refresher if one exists. UPDATE_SESSION_TIME is its pause between
     * refreshes in milliseconds: 14000, i.e. 14 seconds.
     */
    private SessionUpdater sessionUpdater;
    private static final int UPDATE_SESSION_TIME = 14000;

    /**
     * Connection kind read by getPinpadConfiguration: 2 selects Bluetooth, 4 selects network and
     * any other value selects USB. The constructor sets it and setConfiguration overwrites it from
     * the configuration.
     */
    private int deviceConnection;

    /**
     * Two-decimal formatter for tax-free amounts, e.g. 12.5 becomes "12.50". Until
     * setConfiguration gives it US symbols it follows the device locale, which may use a comma as
     * decimal separator.
     */
    private DecimalFormat amountsFormatter = new DecimalFormat("0.00");

    /**
     * Terminal selected after login, doubling as the login cache. loginToGateway skips the network
     * login while this is non-null, so fault paths set it to null to force a fresh login on the
     * next operation.
     */
    private RedCLSTerminalData terminalData;
    /**
     * Guards conexionPinPadRealizada so that a second connection callback does not start another
     * initialization thread while one is still running.
     */
    private boolean isInitializing = false;
    /**
     * Indentation prefix kept by log, so entry and exit messages line up when printed.
     */
    private String incSpaces ="";

    /**
     * Holder the listener fills in when sale requests a QR scan. performeAlipaySale reads it and
     * treats the text "CANCEL" as a cancellation.
     */
    private CallbackResponse qrScanResponse;

    /**
     * Static switch read by onUpdateConnectStatus. While it is false, connection status updates
     * are only logged and otherwise ignored.
     */
    public static boolean insideModule;
    /**
     * Built in loginToGateway from the configured device name before the login call, then given to
     * the pin pad manager when startPinpadConnection creates one.
     */
    private RedCLSConfigurationPinPadData pinpadConfig;
    private Exception pinpadConnectionException = null;
    /**
     * Reused by prepareStackTraceMessage, which empties it at the start of every call. Each
     * returned String is a fresh copy of its content.
     */
    private StringBuilder messageBuilder = new StringBuilder();
    /**
     * Date and time pattern used in the header of stack trace reports built by
     * prepareStackTraceMessage.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

    /**
     * Keeps the activity and the connection kind, and selects the library environment:
     * pinpadEnvironment 1 sets setiEntorno(1), 2 sets 3, 3 sets 0 and any other value sets 2.
     * setConfiguration later applies the same mapping to configuration.environment.
     */
    public Servired(Activity activity, int deviceConnection, int pinpadEnvironment) {
        this.activity = activity;
        this.applicationContext = this.activity.getApplicationContext();

        this.deviceConnection = deviceConnection;
        switch (pinpadEnvironment){
            case 1:
                RedCLSConfigurationLibrary.setiEntorno(1);
                break;
            case 2:
                RedCLSConfigurationLibrary.setiEntorno(3);
                break;
            case 3:
                RedCLSConfigurationLibrary.setiEntorno(0);
                break;
            default:
                RedCLSConfigurationLibrary.setiEntorno(2);
                break;
        }
    }

    /**
     * The listener receives progress logs, UI messages and requests for user input. Every use is
     * guarded by a null check, so operations still run without a listener, just silently and
     * without user prompts.
     */
    public void setOnElectronicPaymentGatewayListener(IElectronicPaymentGatewayListener listener){
        this.listener = listener;
    }

    /**
     * Returns applicationContext. After setConfiguration this is configuration.activity, and it
     * serves both as the source of string resources and as the monitor used by notifyThread.
     */
    @Override
    public Context getContext(){
        return applicationContext;
    }

    /**
     * Runs on the thread started by conexionPinPadRealizada, or directly from
     * onUpdateConnectStatus. Because the method is synchronized on this, it can only enter while
     * startPinpadConnection is inside wait(15000) or no longer holds the monitor. It asks the
     * library to initialize the pin pad. A failed status triggers a reconnection while retries
     * remain; otherwise the failure is recorded in initPinpadFail and initPinpadException, and the
     * waiting caller is woken.
     */
    private synchronized void initializePinpad(){
        log("initializePinpad. (E). pinpad: " + (pinpad == null ? "" : pinpad));
        try {
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.PINPAD_CONNECTED), NotificationType.LOG_MESSAGE, false);
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.INITIALIZING_PINPAD), NotificationType.LOG_MESSAGE, false);

            if (pinpad != null) {
                // Cleared before each call so that a failure recorded by an earlier attempt is not
                // reported for this one.
                initPinpadFail = false;
                RedCLSInitPinPadResponse response = pinpad.inicializarPinPad();

                // The library call has returned, so the guard is lowered here as well. A
                // connection callback raised by the retry below can then start a new
                // initialization thread.
                isInitializing = false;

                // A failed status with retries left starts a new connection and returns without
                // notify. The retry chain goes 0→1→2→3, and only a fourth failure, with retries at
                // 3, reaches the error handling below. Meanwhile the original caller stays blocked
                // until a later attempt notifies it or its 15 s wait expires.
                if ((!isResponseOk(response.getStatus())) && (retries < MAX_RETRY)) {
                    retries++;
                    log("initializePinpad -> error = " + response.getStatus() + " -> retry connection " + retries);
                    startPinpadConnection(true);
                    return;
                }

                try {

                    if (!isResponseOk(response.getStatus())) {
                        if (listener != null)
                            listener.onEventNotified(getContext().getString(R.string.PINPAD_INITIALIZATION_FAILED), NotificationType.LOG_MESSAGE, false);

                        String strError = getErrorMessage(response.getStatus());
                        // Uses the library's KO message whenever the localized text for the status
                        // comes back empty.
                        strError = strError.isEmpty() ? response.getMsgKO() : strError;
                        initPinpadFail = true;
                        initPinpadException = new ElectronicPaymentException(strError);
                        log("initializePinpad -> hasConnectionProblem " + response.getStatus());
                        // Flags the connection so the next sale reconnects instead of trusting the
                        // current manager.
                        hasConnectionProblem = true;
                    } else {
                        log("initializePinpad -> pinpad initialized");
                        if (listener != null)
                            listener.onEventNotified(getContext().getString(R.string.PINPAD_INITIALIZATION_OK), NotificationType.LOG_MESSAGE, false);
                    }
                } finally {
                    log("initializePinpad -> notify    " + toString());
                    // Runs on success and on failure alike, so the thread blocked in
                    // startPinpadConnection resumes immediately and reads initPinpadFail to learn
                    // the outcome.
                    notify();
                }
            }
            else{
                // No manager exists, so the failure is recorded without any notify. A caller
                // blocked in startPinpadConnection then resumes only when its 15 s timeout
                // expires.
                initPinpadFail = true;
                initPinpadException = new ElectronicPaymentException(getContext().getString(R.string.PINPAD_CONNECTION_ERROR) + ": pinpad == null");
            }
        }
        catch (Exception e){
            log("initializePinpad > Exception > "+ e.getMessage());
            // Keeps the first recorded failure. When an earlier step already set initPinpadFail,
            // that exception is preserved and only the log line is written.
            if (!initPinpadFail) {
                //Exception from libLorlaVan
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Captures the full stack trace as text so the listener can log the library's
                // failure in detail.
                e.printStackTrace(new PrintStream(baos));
                final String exceptionAsString = baos.toString();
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.EXCEPTION_ON_INITIALIZING_PINPAD) + ": " + exceptionAsString, NotificationType.LOG_MESSAGE, false);

                initPinpadFail = true;
                initPinpadException = new ElectronicPaymentException(e.getMessage());
            }
        }
        log("initializePinpad. (S).");
    }

    /**
     * Library callback raised once the pin pad link is established. Initialization runs on a new
     * thread so the callback returns at once. The isInitializing check drops duplicate callbacks
     * while a run is active, and the finally block lowers the flag even if initializePinpad
     * throws.
     */
    @Override
    public void conexionPinPadRealizada(){
        log("conexionPinPadRealizada");
        if(!isInitializing) {
            isInitializing = true;

            new Thread() {
                @Override
                public void run() {
                    try {
                        initializePinpad();
                    } finally {
                        isInitializing = false;
                    }
                }
            }.start();
        }
    }

    /**
     * Must be called before any login or operation. It stores the configuration, switches the
     * context to configuration.activity and applies the saved language. It then maps
     * configuration.environment onto the library environment, calling the setter only when the
     * value differs, registers the app licence and fixes the amount formatter's separators.
     * Exceptions raised inside the try block are rethrown as ElectronicPaymentException carrying
     * only the message.
     */
    public void setConfiguration(ElectronicPaymentConfiguration configuration) throws ElectronicPaymentException {
        log("setConfiguration. allowNegativeSales: " + configuration.allowNegativeSales);
        try{
            this.configuration = configuration;

            applicationContext = configuration.activity;

            // The language code comes from the "Parameters" shared preferences of the new context.
            // Changing the locale here makes every later getString return text in that language.
            String languageISO = getContext().getSharedPreferences("Parameters", Context.MODE_PRIVATE).getString("languageISO", "");
            if (languageISO != null)
                setLocale(languageISO);

            log("setConfiguration. , " + languageISO);

            // The connection kind from the configuration overrides the constructor's value, and
            // getPinpadConfiguration reads it at the next login.
            this.deviceConnection = this.configuration.deviceConnection;
            switch (this.configuration.environment){
                case 1:
                    if(RedCLSConfigurationLibrary.getiEntorno() != 1)
                        RedCLSConfigurationLibrary.setiEntorno(1);
                    break;
                case 2:
                    if(RedCLSConfigurationLibrary.getiEntorno() != 3)
                        RedCLSConfigurationLibrary.setiEntorno(3);
                    break;
                case 3:
                    if(RedCLSConfigurationLibrary.getiEntorno() != 0)
                        RedCLSConfigurationLibrary.setiEntorno(0);
                    break;
                default:
                    if(RedCLSConfigurationLibrary.getiEntorno() != 2)
                        RedCLSConfigurationLibrary.setiEntorno(2);
                    log("setConfiguration > ENTORNO REAL");
                    break;
            }

            // The licence applies library-wide, since RedCLSConfigurationLibrary is used through
            // static methods.
            RedCLSConfigurationLibrary.setAppLicense(this.configuration.appLicense);
            // US symbols make the decimal separator a dot on any device locale, e.g. 7.5 is always
            // formatted as "7.50".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            amountsFormatter.setDecimalFormatSymbols(symbols);
        }
        catch (Exception e){
            log("setConfiguration > Exception: " + e.getMessage());
            throw new ElectronicPaymentException(e.getMessage());
        }
    }

    /**
     * First step of every operation. It clears the static login outcome and rejects devices whose
     * raw time-zone offset matches neither peninsular Spain nor the Canaries. With no cached
     * terminal it validates the configuration, builds pinpadConfig and runs loginWithCredentials;
     * with a cached one it just records success. Every failure leaves as an
     * ElectronicPaymentException, so a normal return always means loginSuccess is true.
     */
    private void loginToGateway() throws ElectronicPaymentException {
        // Starts pessimistic: -1 and false stay in place if any check below throws.
        errorCode = -1;
        loginSuccess = false;
        log("loginToGateway. (E).");

        if(listener != null){
            if(getContext() != null)
                listener.onEventNotified(getContext().getString(R.string.LOGIN_TO_GATEWAY), NotificationType.LOG_MESSAGE, false);
            else{
                log("loginToGateway. ERROR: getContext==null");
                listener.onEventNotified("Realizando el login con LorlaVan", NotificationType.LOG_MESSAGE, false);
            }
        }

        // Only raw offsets are compared, ignoring daylight saving. A zone with the same standard
        // offset as Europe/Madrid (UTC+1) or Atlantic/Canary (UTC+0) passes, even if its name
        // differs.
        TimeZone tz = TimeZone.getDefault();
        TimeZone tzMadrid = TimeZone.getTimeZone("Europe/Madrid");
        TimeZone tzCanary = TimeZone.getTimeZone("Atlantic/Canary");
        // El dispositivo debe estar en la zona horaria peninsular o canaria
        if ((tzMadrid.getRawOffset() != tz.getRawOffset()) && (tzCanary.getRawOffset() != tz.getRawOffset())) {
            log("loginToGateway > ERROR: INVALID_TIMEZONE");

            if(getContext() != null)
                msgError = getContext().getString(R.string.INVALID_TIMEZONE);
            else
                msgError = "Zona horaria incorrecta, para configurarla vaya a la configuración del dispositivo";

            throw new ElectronicPaymentException(msgError);
        }

        // No cached terminal means this is the first login or a fault path cleared it, so a full
        // login follows.
        if(terminalData==null) {
            if (listener != null) {
                if(getContext() != null)
                    listener.onEventNotified(getContext().getString(R.string.TERMINAL_DATA_NULL), NotificationType.LOG_MESSAGE, false);
                else
                    listener.onEventNotified("Terminal data es null. Hay que realizar el login", NotificationType.LOG_MESSAGE, false);
            }

            // Transparent login also needs configuration.activity, because loginWithoutUser and
            // requestTransparentLoginAccess use it as their context.
            if (configuration == null || configuration.gatewayUser == null || configuration.gatewayPassword == null || (configuration.isTransparentLoginEnabled == true && configuration.activity == null)) {
                log("loginToGateway > CONFIGURATION ERROR: Empty configuration values.");

                if (getContext() != null)
                    msgError = getContext().getString(R.string.CONFIGURATION_ERROR);
                else
                    msgError = ">Error de configuración";

                throw new ElectronicPaymentException(msgError);
            }

            // Computed before logging in because startPinpadConnection needs it to create the
            // manager. For a Bluetooth connection without a device name this throws before any
            // network call is made.
            pinpadConfig = getPinpadConfiguration(configuration.deviceName);

            // loginWithCredentials either sets terminalData or throws. The success values below
            // are reached only when it returns normally.
            try {
                loginWithCredentials();

                loginSuccess = true;
                errorCode = 0;
            } catch (Exception e) {
                log("loginToGateway > Exception > " + e.getMessage());
                if (listener != null) {
                    //Exception from libLorlaVan
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintStream(baos));
                    final String exceptionAsString = baos.toString();
                    log("loginToGateway > Exception: " + getContext().getString(R.string.LOGIN_UNCONTROLLED_ERROR) + ": " + exceptionAsString);
                    listener.onEventNotified(getContext().getString(R.string.LOGIN_UNCONTROLLED_ERROR) + ": " + exceptionAsString, NotificationType.LOG_MESSAGE, false);
                }
                // The message starts with the exception class, so library runtime errors can be
                // told apart from ElectronicPaymentException.
                throw new ElectronicPaymentException(e.getClass() + " " + e.getMessage());
            }
        } else {
            log("loginToGateway > TerminalData Ok");
            if (listener != null) {
                if(getContext() != null)
                    listener.onEventNotified(getContext().getString(R.string.TERMINAL_DATA_NOT_NULL), NotificationType.LOG_MESSAGE, false);
                else
                    listener.onEventNotified("Terminal data no es null. No hay que realizar el login", NotificationType.LOG_MESSAGE, false);
            }
            // Cached terminal: no gateway call is made, and success is reported directly.
            loginSuccess = true;
            errorCode = 0;
        }

        log("loginToGateway. (S).");
    }

    private void loginWithUserPassword(){
        if(terminalData == null) {
            loginSuccess = false;

            RedCLSLoginSsmResponse loginResponse = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(getContext(), configuration.gatewayUser, configuration.gatewayPassword));
            LoginResponse response = new LoginResponse();
            setValuesLoginResponseSsm(loginResponse, response);

            if (loginResponse.getCode() != 0) {
                errorCode = loginResponse.getCode();
                msgError = loginResponse.getMensaje();
                log("loginWithUserPassword. Login Error: " + errorCode + ": " + msgError);
            } else {
                log("After login OK. ");
                if (loginResponse.getMerchantList().isEmpty()) {
                    msgError = "EMPTY MERCHANT LIST";
                    return;
                }

                if (loginResponse.getMerchantList().get(0).getTerminalList().isEmpty()) {
                    msgError = "EMPTY TERMINAL LIST";
                    return;
                }

                log("loginToGateway. isResponseOk = True ");
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.LOGIN_OK), NotificationType.LOG_MESSAGE, false);

                List<RedCLSMerchantData> merchantData = response.getMerchantList();

                log("loginToGateway. merchantData: " + merchantData);
                if (!merchantData.isEmpty()) {
                    terminalData = getTerminal(merchantData, configuration.terminal, configuration.commerceCode);
                    if (terminalData == null) {
                        log("loginWithUserPassword. (terminalData == null)");
                        msgError = getContext().getString(R.string.COMMERCE_CODE_OR_TERMINAL_NUMBER_WRONG) + ", " + getContext().getString(R.string.CHECK_CONFIGURATION) + ".";
                    }
                    else
                        loginSuccess = true;
                } else {
                    msgError = "EMPTY MERCHANT DATA";
                }
            }
        }
        else
            loginSuccess = true;
    }

    /**
     * Performs the library login and selects the configured terminal. With transparent login
     * enabled it calls loginWithoutUser; when that returns 1008 or throws, it requests transparent
     * access with user and password and calls loginWithoutUser once more. Without transparent
     * login it requests that access first and switches the configuration over, falling back to the
     * user-and-password login if anything throws. Both paths fill one LoginResponse, which decides
     * between selecting terminalData and throwing.
     */
    private void loginWithCredentials() throws ElectronicPaymentException {
        RedCLSLoginTransLoginResponse libResponse;
        RedCLSLoginSsmResponse libResponseSsm;
        // Common holder, so the code after the try can judge both library response types the same
        // way.
        LoginResponse response = new LoginResponse();
        try{
            if(configuration.isTransparentLoginEnabled == true) {
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.TRANSPARENT_LOGIN_ENABLED), NotificationType.LOG_MESSAGE, false);

                try {
                    log("loginWithCredentials. (E). loginWithoutUser. (E)");
                    libResponse = RedCLSMerchantConfigurationManager.loginWithoutUser(configuration.activity);
                    log("loginWithCredentials. loginWithoutUser. (S)");
                    setValuesLoginResponse(libResponse,response);

                    // Status 1008, which getErrorMessage maps to the generic error text, triggers
                    // one access request followed by a second loginWithoutUser.
                    if (response.getCode() == 1008) {
                        log("loginWithCredentials. genericError");
                        requestTransparentLoginAccess(configuration);
                        libResponse = RedCLSMerchantConfigurationManager.loginWithoutUser(configuration.activity);
                        setValuesLoginResponse(libResponse,response);
                    }
                }
                catch (Exception e){
                    // An exception from the first attempt gets the same single recovery as status
                    // 1008. An exception inside that recovery reaches the outer catch.
                    log("loginWithCredentials > Exception (1): " + e.getMessage());
                    requestTransparentLoginAccess(configuration);
                    libResponse = RedCLSMerchantConfigurationManager.loginWithoutUser(configuration.activity);
                    setValuesLoginResponse(libResponse,response);
                }
            }
            else{
                log("loginWithCredentials. (E). NO isTransparentLoginEnabled. ");
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.STANDARD_LOGIN_ENABLED), NotificationType.LOG_MESSAGE, false);

                try{
                    // Access is requested before the flag changes, so a failure here leaves the
                    // configuration in standard-login mode and falls back to the user-and-password
                    // login.
                    requestTransparentLoginAccess(configuration);

                    log("loginWithCredentials. isTransparentLoginEnabled <-- true. (Before loginWithoutUser)");
                    // Switched only after the access request succeeded. PERSIST_TRANSPARENT_LOGIN
                    // below tells the listener to keep this setting.
                    configuration.isTransparentLoginEnabled = true;
                    libResponse = RedCLSMerchantConfigurationManager.loginWithoutUser(configuration.activity);
                    log("loginWithCredentials.  (After loginWithoutUser)");
                    setValuesLoginResponse(libResponse,response);

                    if (listener != null)
                        listener.onEventNotified("", NotificationType.PERSIST_TRANSPARENT_LOGIN, false);

                }catch (Exception e){
                    log("loginWithCredentials > Exception (2): " + e.getMessage());
                    // The fallback login uses the constructor's activity as context, not
                    // configuration.activity.
                    libResponseSsm = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(activity, configuration.gatewayUser, configuration.gatewayPassword));
                    setValuesLoginResponseSsm(libResponseSsm,response);
                }
            }
        }
        catch (Exception e){
            // Anything escaping the branches above is logged with its stack trace and rethrown
            // with the class name prefixed.
            log("loginWithCredentials > Exception (3): " + e.getMessage());
            if(listener != null){
                //Exception from libLorlaVan
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(baos));
                final String exceptionAsString = baos.toString();
                log("loginWithCredentials > Exception: " + getContext().getString(R.string.LOGIN_UNCONTROLLED_ERROR) + ": " + exceptionAsString);
                listener.onEventNotified( getContext().getString(R.string.LOGIN_UNCONTROLLED_ERROR) + ": " + exceptionAsString, NotificationType.LOG_MESSAGE, false);
            }
            throw new ElectronicPaymentException(e.getClass() + " " + e.getMessage());
        }


        // Success is judged only by code 0 of the unified response.
        if(isResponseOk(response.getCode())){
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.LOGIN_OK), NotificationType.LOG_MESSAGE, false);

            List<RedCLSMerchantData> merchantData = response.getMerchantList();
            log("loginWithCredentials. (S).");
            // An empty merchant list is accepted without a terminal. terminalData then stays null,
            // so the next operation logs in again.
            if(!merchantData.isEmpty()) {
                // The terminal must match both the configured terminal number and commerce code
                // exactly, as strings.
                terminalData = getTerminal(merchantData, configuration.terminal, configuration.commerceCode);
                if (terminalData == null) {
                    //Comercio y terminal no coinciden. Revisar la configuracion

                    log("loginWithCredentials. (S). ElectronicPaymentException: (terminalData == null)");
                    msgError = getContext().getString(R.string.COMMERCE_CODE_OR_TERMINAL_NUMBER_WRONG)+ ", "+  getContext().getString(R.string.CHECK_CONFIGURATION) + ".";
                    throw new ElectronicPaymentException(msgError);
                }
                else
                    log("loginWithCredentials. (terminalData is not null)");
            } else {
                log("loginWithCredentials. (merchantData is not empty)");
            }
        }
        else{
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.LOGIN_KO), NotificationType.LOG_MESSAGE, false);

            String strError;
            int retCode = response.getCode();
            // LOGIN_CANT_BE_DONE has its own text. Code 34 also turns transparent login off and
            // then falls into the default mapping, so the next login takes the standard path. All
            // other codes go through getErrorMessage.
            switch (retCode){
                case LOGIN_CANT_BE_DONE:
                    strError = getContext().getString(R.string.LOGIN_DATA_WRONG);
                    break;
                case 34:
                    log("loginWithCredentials. isTransparentLoginEnabled <-- False");
                    configuration.isTransparentLoginEnabled = false;
                default:
                    strError = getErrorMessage(retCode);
                    break;
            }
            log("loginWithCredentials. (S). ElectronicPaymentException " + retCode + ": " + strError);
            // msgError is kept as well, so initServired can report the same text. An empty mapped
            // text falls back to the response description.
            msgError = strError.isEmpty() ? response.getDesc() : strError;
            throw new ElectronicPaymentException(strError.isEmpty() ? response.getDesc() : strError);
        }
    }

    /**
     * Obtains transparent-login access for the configured terminal. It checks the context,
     * commerce code and a numeric terminal number, then logs in with user and password and looks
     * for that terminal of the configured merchant. It then calls autoLogin for that single
     * terminal. A non-zero code or a missing terminal throws; any other exception is wrapped with
     * the activation-code message.
     */
    public void requestTransparentLoginAccess(ElectronicPaymentConfiguration configuration) throws ElectronicPaymentException {

        if (configuration.activity == null) {
            throw new ElectronicPaymentException(getMsg(R.string.TRANSPARENT_LOGIN_REQUEST_ACCESS_EXCEPTION) + ": " + "Context == null");
        }

        if (configuration.commerceCode == null || configuration.commerceCode.isEmpty()){
            throw new ElectronicPaymentException( getMsg(R.string.TRANSPARENT_LOGIN_REQUEST_ACCESS_EXCEPTION) + ":" + getMsg(R.string.INVALID_COMMERCE_CODE));
        }

        if (configuration.terminal == null || configuration.terminal.isEmpty()) {
            throw new ElectronicPaymentException( getMsg(R.string.TRANSPARENT_LOGIN_REQUEST_ACCESS_EXCEPTION)+ ": " + getMsg(R.string.INVALID_TERMINAL_NUMBER));
        }

        // Parsing normalises the number before the comparison: "007" becomes 7 and matches a
        // terminal reported as "7". A non-numeric value such as "7A" is rejected.
        int numTerminal = 0;
        try{
            numTerminal = Integer.parseInt(configuration.terminal);
        }
        catch (NumberFormatException nfe){
            log("requestTransparentLoginAccess > NumberFormatException: " + nfe.getMessage());
            throw new ElectronicPaymentException( getMsg(R.string.TRANSPARENT_LOGIN_REQUEST_ACCESS_EXCEPTION)+ ": " + getMsg(R.string.INVALID_TERMINAL_NUMBER));
        }

        try {
            RedCLSTerminalData terminal = null;
            RedCLSLoginData data = new RedCLSLoginData(configuration.activity, configuration.gatewayUser, configuration.gatewayPassword);
            // Plain user-and-password login, done only to list the merchants and terminals the
            // access request can target.
            RedCLSLoginSsmResponse loginResponse = RedCLSMerchantConfigurationManager.login(data);

            if (loginResponse.getCode() != 0) {
                int errorCode = loginResponse.getCode();
                String mensaje = loginResponse.getMensaje();

                // Falls back to the localized text for the code when the response carries no
                // message.
                if (mensaje == null || mensaje.isEmpty())
                    mensaje = getErrorMessage(errorCode);

                throw new ElectronicPaymentException(mensaje);
            }
            else {
                for (RedCLSMerchantData merchantData : loginResponse.getMerchantList()) {
                    // break ends only the inner loop; the scan goes on through the remaining
                    // merchants, but only the configured merchant's terminal matches.
                    for (RedCLSTerminalData td : merchantData.getTerminalList()) {
                        if (td.getTerminal().equals(String.valueOf(numTerminal)) && configuration.commerceCode.equals(td.getFuc())) {
                            terminal = td;
                            break;
                        }
                    }
                }

                if (terminal == null) {
                    throw new ElectronicPaymentException(getMsg(R.string.INVALID_TERMINAL_NUMBER));
                }

                // The automatic-login request covers just the terminal found above. It passes the
                // login data and the login response that were obtained for it.
                RedCLSLoginTransAutoLoginData autoLoginRequest = new RedCLSLoginTransAutoLoginData(configuration.activity, Collections.singletonList(terminal), data, loginResponse, true);

                RedCLSLoginTransLoginResponse response = RedCLSMerchantConfigurationManager.autoLogin(configuration.activity, autoLoginRequest);

                if (response.getCode() != 0)
                    throw new ElectronicPaymentException(getMsg(R.string.TRANSPARENT_LOGIN_REQUEST_ACCESS_EXCEPTION) + ": " + response.getDesc());
            }

        }
        catch (ElectronicPaymentException epe){
            // Exceptions already built above pass through unchanged, so their messages are not
            // wrapped a second time.
            log("requestTransparentLoginAccess > ElectronicPaymentException: " + epe.getMessage());
            throw epe;
        }
        catch (Exception e){
            // Any other exception is wrapped with the activation-code text, its class and its
            // message.
            log("requestTransparentLoginAccess > Exception: " + e.getMessage());
            throw new ElectronicPaymentException(getMsg(R.string.TRANSPARENT_LOGIN_ACTIVATION_CODE_EXCEPTION) + ": " + e.getClass() + ", " + e.getMessage());
        }
    }

    private String getMsg(int resId){
        return getContext().getResources().getString(resId);
    }

    private void waitThread(String method){
        synchronized (getContext()) {
            try {
                log("waitThread: " + method);
                if (getContext() != null)
                    getContext().wait();
                else
                    log("waitThread > " +method + " WARNING! Context is null.");
            } catch (InterruptedException e) {
                log("waitThread > " +method + " InterruptedException: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes one thread waiting on the context object. notify requires holding that object's
     * monitor, which is why the call sits inside a synchronized block.
     */
    private void notifyThread(){
        synchronized (getContext()) {
            if (getContext() != null)
                getContext().notify();
            else
                log("notifyThread. WARNING! Context is null.");
        }
    }

    /**
     * Copies code, merchant list and description from the transparent-login response type into the
     * common LoginResponse.
     */
    private void setValuesLoginResponse(RedCLSLoginTransLoginResponse loginResponse, LoginResponse response){
        response.setCode(loginResponse.getCode());
        response.setMerchantList(loginResponse.getMerchantList());
        response.setDesc(loginResponse.getDesc());
        log("setValuesLoginResponse > Code: " + response.getCode() + ". Desc: " + response.getDesc() + " MerchantList: " + response.getMerchantList());
    }

    /**
     * Same copy for the user-and-password login response type, so both login paths feed the same
     * checks.
     */
    private void setValuesLoginResponseSsm(RedCLSLoginSsmResponse loginResponse, LoginResponse response){
        response.setCode(loginResponse.getCode());
        response.setMerchantList(loginResponse.getMerchantList());
        response.setDesc(loginResponse.getDesc());
        log("setValuesLoginResponseSsm > Code: " + response.getCode() + ". Desc: " + response.getDesc() + " MerchantList: " + response.getMerchantList());
    }

    /**
     * Connects to the pin pad and, on the first attempt, waits for the outcome. It posts a waiting
     * message, creates the manager if none exists (with this as callback, pinpadConfig and
     * terminalData) and starts the connection. When retries is 0 it holds this object's monitor
     * and waits up to 15000 ms. wait releases the monitor, so the synchronized initializePinpad,
     * or the thread started by pinPadNoEncontrado, can run and notify. Failures are recorded
     * rather than thrown.
     */
    private void startPinpadConnection(boolean retry){
        // Conectamos con la pinpad
        log("startPinpadConnection. (E).");

        // The notification is posted to the UI thread because this method also runs on worker
        // threads, for example on the retry from initializePinpad.
        activity.runOnUiThread(() -> {
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.TYRING_TO_CONNECT_WITH_PINPAD), NotificationType.WAIT_NOTIFICATION, false);
        });

        try {
            // The manager is static and reused across calls and instances. Fault paths set it to
            // null so that a new one is built here.
            if (pinpad == null)
                pinpad = new RedCLSPinPadManager(this, pinpadConfig, terminalData);

            log("startPinpadConnection -> connectWithPinPad");
            pinpad.connectWithPinPad();

            // En la primera conexion esperamos a que initializePinpad() o pinPadNoEncontrado() notifiquen sobre this.
            if(retries == 0){
                // Entered only on the first attempt. Retries started from initializePinpad skip
                // this block, so they never block the initializing thread.
                synchronized (this) {
                    log("startPinpadConnection -> wait    " + toString());

                    // Returns on notify or after 15 s. Either way, only initPinpadFail decides
                    // whether this attempt counts as failed.
                    wait(15000);

                    if(initPinpadFail){
                        throw new Exception("Timeout Exception");
                    }
                }
            }
        } catch (Exception e) {
            log("startPinpadConnection > Exception: " + e.getMessage());
            // Any failure discards the manager, so the next attempt builds a new one.
            pinpad = null;
            // A message containing that text gets exactly one more try, with retry false, which
            // stops the recursion at a second attempt.
            if ((retry) && (e.getMessage().contains("the task has already been executed"))) {
                log("startPinpadConnection -> retry startPinpadConnection");
                startPinpadConnection(false);
            }
            else {
                // Clearing terminalData forces a fresh login next time, and the recorded exception
                // is what sale throws.
                terminalData = null;
                initPinpadFail = true;
                initPinpadException = new ElectronicPaymentException(getContext().getString(R.string.STARTING_CONNECTION_ERROR));
            }
        }

        log("startPinpadConnection. (S).");
    }

    /**
     * Logs in and connects the pin pad, repeating up to retries more times on failure.
     * startPinpadConnection records failures instead of throwing, so the exceptions handled here
     * come from the login. With retries left it clears terminalData and pinpad and calls itself
     * with one fewer, e.g. initServired(2) makes at most three attempts. It rethrows at once when
     * login and connection both already succeeded, and with retries 0 the exception is thrown.
     */
    public void initServired(int retries) throws ElectronicPaymentException {
        log("initServired. (E).");
        try{
            loginSuccess = false;
            loginToGateway();

            // loginToGateway throws on every failure, so this else branch only applies if
            // loginSuccess was changed without an exception.
            if (loginSuccess) {
                startPinpadConnection(true);
                if(pinpad!=null)
                    log("initServired > OK.");
                else
                    log("initServired > ERROR: pinpad is null or it's not connected.");
            } else {
                log("initServired > Error login No Success: " + msgError);
                throw new ElectronicPaymentException(msgError, errorCode);
            }
        }
        catch (ElectronicPaymentException epe){
            if(retries !=0) {
                log("initServired > ElectronicPaymentException: " + epe.getMessage() + " --> recall initServired.");
                if (loginSuccess && pinpadConnectedSuccess)
                    throw epe;
                else {
                    // Dropping both cached objects makes the next attempt perform a full login and
                    // build a new pin pad manager.
                    terminalData = null;
                    pinpad = null;
                    initServired(retries-1);
                }
            }else{
                log("initServired > (S). ElectronicPaymentException: " + epe.getMessage());
                throw epe;
            }
        }
        log("initServired. (S).");
    }

    public void initFinishedOk() {
        log("initFinishedOk > INIT PINPAD OK");
    }

    /**
     * Connection status callback. It is ignored unless insideModule is set. With no manager it
     * wakes a thread waiting on the context. When the pin pad reports it is disconnected, it is
     * handled as pinPadNoEncontrado, which records the failure and wakes the sale waiting on this.
     * When connected, it runs initializePinpad directly on the calling thread.
     */
    public void onUpdateConnectStatus(boolean connected) {
        log("onUpdateConnectStatus > ENTRANDO EN ON UPDATE. " + connected);
        if (!insideModule) {
            log("onUpdateConnectStatus > NOT INSIDE MODULE ");
            return;
        }

        if (pinpad == null) {
            log("onUpdateConnectStatus > PINPAD IS NULL");
            notifyThread();
            return;
        }
        if ( pinpad.isPinPadConnected()) {
            if (listener != null)
                listener.onEventNotified("Inicializando PinPad ...", NotificationType.MESSAGE_NOTIFICATION, true);

            log("onUpdateConnectStatus > PIN PAD IS CONNECTED ");
            // Initialization here runs on the callback's thread, unlike conexionPinPadRealizada,
            // and isInitializing is not consulted.
            initializePinpad();
        } else {
            log("onUpdateConnectStatus > PIN PAD IS NOT CONNECTED ");
            pinpadConnectedSuccess = false;
            pinPadNoEncontrado();
        }
    }

    @Override
    public void pinPadNoEncontrado() {
        log("pinPadNoEncontrado > CAN'T CONNECT TO PINPAD");
        pinpadConnectedSuccess = false;

        new Thread(){
            @Override
            public void run() {
                synchronized(Servired.this) {
                    try{
                        // Keeps an exception set earlier by another path. A generic connection
                        // error is created only when none is stored yet.
                        initPinpadFail = true;
                        if(initPinpadException==null)
                            initPinpadException = new ElectronicPaymentException(getContext().getString(R.string.PINPAD_CONNECTION_ERROR));
                    } finally {
                        // Sits in finally, so the waiting caller is woken even if building the
                        // message throws.
                        Servired.this.notify();
                    }
                }
            }
        }.start();
    }

    /**
     * Entry point for a payment. It resets the pin pad failure state and logs in, then branches on
     * the gateway. The e-wallet gateway asks the listener for a QR code and runs
     * performeAlipaySale. Card payments reconnect the pin pad when needed and throw any recorded
     * connection failure. They then send negative totals (when allowed) to performNegativeSale and
     * non-negative totals to performSale; anything else is rejected.
     */
    public TransactionResponse sale(TransactionRequest transactionRequest, int attempt) throws ElectronicPaymentException {
        log("sale > (E).");

        // Without a manager, the cached terminal is dropped so that loginToGateway performs a full
        // login.
        if(pinpad == null)
            terminalData = null;

        // Cleared so that only failures from this call's connection attempt are thrown below.
        initPinpadFail = false;
        initPinpadException = null;

        // Kept in a field so performSale can hand it to handleSaleResponse. performSale's finally
        // block sets it back to null.
        this.transactionRequest = transactionRequest;

        //Every payment operation needs login first
        loginToGateway();

        if(isAlipayInstance()){
            // e-wallet Operation
            qrScanResponse = new CallbackResponse();
            // The empty message clears any text shown by the listener before the QR request.
            if(listener != null) {
                listener.onEventNotified("", NotificationType.MESSAGE_NOTIFICATION, false);
                // performeAlipaySale reads qrScanResponse as soon as this call returns, so the
                // listener must have filled it by then.
                listener.onUserResponse(TransactionType.SCAN_QR_CODE, qrScanResponse);
            }

            return performeAlipaySale(transactionRequest);
        }else{
            // Payment Operation
            log("TransactionResponse -> hasConnectionProblem = "+hasConnectionProblem);
            // Reset to 0 so that startPinpadConnection waits for the first connection outcome.
            retries = 0;

            // Reconnects when the manager is missing, reports no connection, or an earlier failure
            // flagged it. The flag is cleared first so one reconnection consumes it.
            if(pinpad == null || !pinpad.isPinPadConnected() || hasConnectionProblem){
                hasConnectionProblem = false;
                startPinpadConnection(true);
            }

            // Connection failures are recorded by startPinpadConnection and the callbacks, then
            // thrown here on the calling thread.
            if(initPinpadFail) {
                log("sale > (S). initPinpadException");
                throw initPinpadException;
            }

            // A negative total, or a request marked as a negative sale, becomes a refund without
            // an original operation, but only when allowNegativeSales is set. For example, a total
            // of -10 with the option off fails both checks and reaches the final throw.
            if (configuration.allowNegativeSales) {
                if (transactionRequest.getTotalAmount() < 0 || transactionRequest.isNegativeSale()) {
                    log("sale > (S). Call performNegativeSale");
                    return performNegativeSale(transactionRequest, 0);
                }
            }

            // Zero is accepted as a normal sale.
            if (transactionRequest.getTotalAmount() >= 0) {
                log("sale > (S). Call performSale");
                return performSale(transactionRequest);
            }

            log("sale > (S). " + getContext().getString(R.string.no_negative_sale));
            throw new ElectronicPaymentException(getContext().getString(R.string.no_negative_sale));
        }
    }

    /**
     * True only when configuration.gatewayName equals the getName() value of Gateway.LorlavanAlipay;
     * a missing configuration or name gives false.
     */
    private boolean isAlipayInstance(){
        if(configuration != null && configuration.gatewayName != null){
            return Gateway.LorlavanAlipay.getName().equals(configuration.gatewayName);
        }

        return false;
    }

    /**
     * Builds a one-line description of the card operation for the listener log. It returns "null"
     * for a null argument, or when any getter throws.
     */
    private String parseRequest(RedCLSOperativeWithCardData transactionData) {
        try{
            return (transactionData == null?"null": "transactionData = " + "Amount: " + transactionData.getAmount() + " - Aplazamiento: " + transactionData.getAplazamiento() +
                                        " - Invoice: " + transactionData.getInvoice() + " - TipoPago: " + transactionData.getTipoPago() +
                                        " - ProprietaryData: " + transactionData.getProprietaryData() + " - ProprietaryExtraData: " + transactionData.getPropietaryExtraData() +
                                        " - IsRecurrente: " + transactionData.getIsRecurrente());
       }catch (Exception ex){
           log("parseRequest > Exception");
           return "null";
       }
    }

    /**
     * Sends the amount (total plus tip) and the transaction id to the pin pad, then passes the
     * answer to handleSaleResponse. ElectronicPaymentException passes through, and a
     * TimeoutException becomes a retry message with error id 2. Any other exception triggers a
     * gateway query for the sale: if it is found and authorized it is returned as a duplicate,
     * otherwise an exception with id 3, 4 or 1 is thrown. The finally block always clears the
     * pending request.
     */
    private TransactionResponse performSale(TransactionRequest transactionRequest) throws ElectronicPaymentException {
        log("performSale > (E).");
        if (listener != null){
            listener.onEventNotified(getContext().getString(R.string.STARTING_TRANSACTION), NotificationType.LOG_MESSAGE, false);
            listener.onEventNotified(getContext().getString(R.string.FOLLOW_PINPAD_INSTRUCTIONS), NotificationType.LOG_MESSAGE, true);
        }

        RedCLSOperativeWithCardResponse saleResponse;
        int errorCode = -1;

        try{

            log("performSale. TotalAmount   : "+transactionRequest.getTotalAmount() +
                            ", TipAmount     : "+transactionRequest.getTipAmount());

            // Tip is added on top of the total, e.g. 20.00 plus 1.50 charges 21.50.
            double amount = transactionRequest.getTotalAmount() + transactionRequest.getTipAmount();

            if (listener != null){
                listener.onEventNotified("Amount before Lorlavan: " + amount, NotificationType.LOG_MESSAGE, false);
            }

            log("performSale. TransactionId : "+transactionRequest.getTransactionId() +
                            ", EPaymentNumber: "+transactionRequest.getEPaymentNumber());

            // The transaction id is sent as the operation identifier (invoice), and the gateway
            // query below searches by it.
            RedCLSOperativeWithCardData transactionData = new RedCLSOperativeWithCardData(amount, transactionRequest.getTransactionId());

            // If the library's constructor changed the amount, it is set back so the requested
            // total plus tip is what is sent.
            if (transactionData.getAmount() != amount) {
                if (listener != null) {
                    listener.onEventNotified("LORLAVAN CHANGED THE REQUESTED AMOUNT!!!", NotificationType.LOG_MESSAGE, false);
                }
                transactionData.setAmount(amount);
            }

            if (listener != null){
                listener.onEventNotified(getContext().getString(R.string.sale_request) + ": " + parseRequest(transactionData), NotificationType.LOG_MESSAGE, false);
            }

            saleResponse = pinpad.operativaConTarjeta(transactionData);
            // Kept so a caller can tell an authorised card outcome when a later step throws.
            lastResponse = saleResponse;

            // The status is kept for the timeout branch, which needs a code for its message.
            errorCode = saleResponse.getStatus();
            return handleSaleResponse(this.transactionRequest, saleResponse);

        } catch (ElectronicPaymentException epe){
            log("performSale > ElectronicPaymentException: " + epe.getMessage() + " (" + epe.getErrorId() + ").");
            throw epe;
        } catch (TimeoutException tex){
            log("performSale > TimeoutException: TIMEOUT_ERROR");

            // -1 means no status was received, and 1010 is used instead; getErrorMessage turns it
            // into the web-service communication failure text.
            errorCode = (errorCode == -1)? 1010: errorCode;
            String strError = getContext().getString(R.string.RETRY_TRANSACTION) + "\n" + getErrorMessage(errorCode);
            throw new ElectronicPaymentException(strError, 2);
        } catch (Exception ex){
            log("performSale > Exception sioobe: " + ex.getMessage());

            double amount = transactionRequest.getTotalAmount() + transactionRequest.getTipAmount();
            // Queries the gateway by transaction id and exact amount within five minutes of now.
            // This tells a library crash after an authorized charge apart from a real failure.
            RedCLSTransactionData transactionData = searchSaleTransaction(transactionRequest.getTransactionId(), amount);

            StackTraceElement[] trace = ex.getStackTrace();

            // Found and authorized: the crash happened after the payment went through, so the sale
            // is returned with the duplicate marker. Not found at all:
            // parseOriginalCrashSaleException builds an id 3 error.
            if (transactionData != null && validateTransaction(transactionData.getState(), transactionData.getResult())){
                // Have been a library exception, but the transaction has been successful.
                String tline = trace != null && trace.length > 0 ? trace[0].toString() : "";
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.LIBRARY_EXCEPTION) + " : " + tline + "> " + ex.getClass() + ": " + ex.getMessage() + ". " + getContext().getString(R.string.QUERY_OK_TRANSACTION_OK), NotificationType.LOG_MESSAGE, false);

                return parseSaleResponse(transactionRequest, null, transactionData, true);
            }

            //Transaction not found
            if (transactionData == null)
                throw parseOriginalCrashSaleException(ex, trace, errorCode);

            int errorResultCode;
            try {
                // A numeric response code such as "190" gives DENIED_TRANSACTION plus the refusal
                // literal for 190, with error id 4. A non-numeric code falls back to the raw
                // result and code, with error id 1.
                errorResultCode = Integer.valueOf(transactionData.getResponseCode());
            }catch(NumberFormatException nfe) {
                log("performSale > NumberFormatException: " + ex.getMessage());
                errorResultCode = -1;
            }

            log("performSale > ElectronicPaymentException");
            String strError = errorResultCode !=-1 ? getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getRefusalLiteral(errorResultCode):
                transactionData.getResult() + " " + transactionData.getResponseCode();
            int errorId = errorResultCode !=-1 ? 4 : 1;
            throw new ElectronicPaymentException(strError, errorId);
        } finally {
            // Runs on every exit path. The request's own lock is held while the field is cleared.
            TransactionRequest currentRequest = this.transactionRequest;
            if (currentRequest != null) {
                synchronized(currentRequest) {
                    this.transactionRequest = null;
                }
            }
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.END_SALE_TRANSACTION), NotificationType.LOG_MESSAGE, false);

            log("performSale > (S).");
        }
    }

    /**
     * Sends a negative sale to the pin pad as a refund without an original operation, for the
     * absolute value of total plus tip: a total of -25.00 with no tip refunds 25.00. An authorized
     * result is returned as a refund response. Status 1021 surfaces the server's own message, and
     * other statuses use getErrorMessage. Library exceptions get the same gateway-query recovery
     * as performSale.
     */
    private TransactionResponse performNegativeSale(TransactionRequest transactionRequest, int attempt) throws ElectronicPaymentException {
        System.out.println("Servired -> performNegativeSale");
        if (listener != null){
            listener.onEventNotified(getContext().getString(R.string.STARTING_TRANSACTION), NotificationType.LOG_MESSAGE, false);
            listener.onEventNotified(getContext().getString(R.string.FOLLOW_PINPAD_INSTRUCTIONS), NotificationType.MESSAGE_NOTIFICATION, true);
        }


        try{
            double amount = transactionRequest.getTotalAmount() + transactionRequest.getTipAmount();
            // This data object is used only for the request log; the pin pad call below takes the
            // amount and payment number directly.
            RedCLSOperativeWithCardData transactionData = new RedCLSOperativeWithCardData(amount, transactionRequest.getEPaymentNumber());
            if (listener != null){
                listener.onEventNotified(getContext().getString(R.string.sale_request) + ": " + parseRequest(transactionData), NotificationType.LOG_MESSAGE, false);
            }

            // The library receives a positive amount, since the sign only selects this path.
            RedCLSRefundResponse refundResponse = pinpad.devolucionSinOriginal(Math.abs(amount), transactionRequest.getEPaymentNumber());

            // Status 0 means the library call completed. Acceptance still depends on the state and
            // result checked below.
            if (isResponseOk(refundResponse.getStatus())) {
                ResponseHandler responseHandler = parseXMLResponse(refundResponse.getResponse());

                if(validateTransaction(refundResponse.getState(), refundResponse.getResult())){

                    if (listener != null ) {
                        listener.onEventNotified(getContext().getString(R.string.TRANSACTION_SUCCESSFULLY), NotificationType.LOG_MESSAGE, false);
                        listener.onEventNotified(getContext().getString(R.string.TRANSACTION_SUCCESSFULLY), NotificationType.MESSAGE_NOTIFICATION, false);
                    }

                    return parseRefundResponse(transactionRequest, refundResponse, responseHandler);
                } else {
                    //Error control
                    switch (refundResponse.getStatus()) {
                        case 521: //Sessions failed
                        case 1009://Fail to send data to pinpad
                        case 1013://UnInitialized pinpad

                            if(attempt < 1)
                                return performNegativeSale(transactionRequest, attempt + 1);
                            else {
                                String errorText = refundResponse.getResult() + "\n" + getRefusalLiteral(responseHandler.getCodigoRespuestaValue());
                                throw new ElectronicPaymentException(errorText, 4);
                            }

                        default:
                            //Exception with transaction error code
                            String errorText = refundResponse.getResult() + "\n" + getRefusalLiteral(responseHandler.getCodigoRespuestaValue());
                            throw new ElectronicPaymentException(errorText, 4);
                    }
                }
            } else {

                // Status 1021 carries a server message. Without a <mensaje> element, the
                // amount-exceeds-total text is used instead.
                if (refundResponse.getStatus() == 1021){

                    String statusMsg = refundResponse.getResponse();
                    if (statusMsg == null || statusMsg.isEmpty() || !statusMsg.contains("<mensaje>")){
                        throw new ElectronicPaymentException(getContext().getString(R.string.operation_cant_be_done_possibly_amount_exceeds_transaction_total));
                    }

                    // Adding 9 skips the length of "<mensaje>": for "<mensaje>Limit</mensaje>" the
                    // substring is "Limit". An empty message falls back to getErrorMessage(1021).
                    int ini = statusMsg.indexOf("<mensaje>") + 9;
                    int fin = statusMsg.indexOf("</mensaje>");

                    statusMsg = statusMsg.substring(ini, fin);
                    statusMsg = statusMsg.isEmpty() ? getErrorMessage(refundResponse.getStatus()): statusMsg;

                    throw new ElectronicPaymentException(statusMsg);

                } else {
                    // Other statuses use the localized text, or the library's KO message when that
                    // text is empty.
                    String strError = getErrorMessage(refundResponse.getStatus());
                    strError = strError.isEmpty() ? refundResponse.getMsgKO() : strError;
                    throw new ElectronicPaymentException(strError);
                }
            }
        } catch (ElectronicPaymentException epe){
            log("performNegativeSale > ElectronicPaymentException: " + epe.getMessage());
            throw epe;
        } catch (Exception ex){
            log("performNegativeSale > Exception sioobe: " + ex.getMessage());

            double amount = transactionRequest.getTotalAmount() + transactionRequest.getTipAmount();
            // Same recovery as performSale, searching for the positive amount the library was sent.
            // A matching authorized operation is returned through parseSaleResponse, marked as
            // duplicate.
            RedCLSTransactionData transactionData = searchSaleTransaction(transactionRequest.getEPaymentNumber(), Math.abs(amount));
            StackTraceElement[] trace = ex.getStackTrace();

            if (transactionData != null && validateTransaction(transactionData.getState(), transactionData.getResult())){
                // Have been a library exception, but the transaction has been successful.
                String tline = trace != null && trace.length > 0 ? trace[0].toString() : "";
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.LIBRARY_EXCEPTION) + " : " + tline + "> " + ex.getClass() + ": " + ex.getMessage() + ". " + getContext().getString(R.string.QUERY_OK_TRANSACTION_OK), NotificationType.LOG_MESSAGE, false);

                return parseSaleResponse(transactionRequest, null, transactionData, true);
            }

            //Transaction not found
            if (transactionData == null)
                throw parseOriginalCrashSaleException(ex, trace, -1);

            // A numeric code gives a denial with its refusal literal and error id 4; otherwise the
            // raw result is reported with error id 1.
            int errorResultCode;
            try {
                errorResultCode = Integer.parseInt(transactionData.getResponseCode());
            } catch (NumberFormatException nfe) {
                log("performNegativeSale > NumberFormatException (ignored): " + nfe.getMessage());
                errorResultCode = -1;
            }
            String strError = errorResultCode !=-1 ? getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getRefusalLiteral(errorResultCode):
                transactionData.getResult() + " " + transactionData.getResponseCode();
            int errorId = errorResultCode !=-1 ? 4 : 1;
            throw new ElectronicPaymentException(strError, errorId);
        } finally {
            // The end-of-sale log is sent on every exit path, including the retry returns.
            if(listener != null)
                listener.onEventNotified(getContext().getString(R.string.END_SALE_TRANSACTION), NotificationType.LOG_MESSAGE, false);
        }
    }

    /**
     * Runs the e-wallet payment with the QR text collected by sale. The text "CANCEL" aborts the
     * payment. Otherwise the library request uses terminalData, the total without tip, the QR text
     * and the payment number, and the answer goes through handleSaleResponse. Timeouts are mapped
     * as in performSale, and other exceptions are wrapped with their class name.
     */
    private TransactionResponse performeAlipaySale(TransactionRequest transactionRequest) throws ElectronicPaymentException {
        log("performeAlipaySale > (E).");
        RedCLSOperativeWithCardResponse peticionAlipayResp;
        int errorCode = -1;

        try{
            String alipayQr = qrScanResponse.getResponse();
            // "CANCEL" is the value the listener stores when the user abandons the scan, and it
            // becomes a CANCELLED error.
            if(alipayQr.equals("CANCEL"))
                throw new ElectronicPaymentException(getContext().getString(R.string.CANCELLED));

            if (listener != null){
                listener.onEventNotified(getContext().getString(R.string.STARTING_ALIPAY_TRANSACTION), NotificationType.WAIT_NOTIFICATION, false);
            }

            // Unlike performSale, the tip is not added: only getTotalAmount is charged.
            RedCLSAlipayData alipayData = new RedCLSAlipayData(terminalData, transactionRequest.getTotalAmount(), alipayQr, transactionRequest.getEPaymentNumber());
            RedCLSAlipayManager alipayManager = new RedCLSAlipayManager(getContext(), alipayData);

            peticionAlipayResp = alipayManager.peticionAlipay();
            // The status is kept for the timeout branch below.
            errorCode = peticionAlipayResp.getStatus();

            log("performeAlipaySale > (S).");
            return handleSaleResponse(transactionRequest, peticionAlipayResp);

        } catch (ElectronicPaymentException epe){
            log("performeAlipaySale > (S). ElectronicPaymentException: " + epe.getMessage());
            throw epe;
        }
        catch (TimeoutException tex){
            log("performeAlipaySale > (S). TimeoutException: " + tex.getMessage());
            errorCode = (errorCode == -1)? 1010: errorCode;
            String strError = getContext().getString(R.string.RETRY_TRANSACTION) + "\n" + getErrorMessage(errorCode);
            throw new ElectronicPaymentException(strError, 2);
        }
        catch (Exception e) {
            log("performeAlipaySale > (S). Exception: " + e.getMessage());
            throw new ElectronicPaymentException(e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Shared by card and e-wallet sales. It logs the ResultadoOperacion fragment, and on status 0
     * parses the XML and accepts the operation only if validateTransaction passes on its state and
     * result. An authorized sale goes to tax-free processing when every condition holds, otherwise
     * to parseSaleResponse. Denials throw with id 4, and non-zero statuses go to
     * parseResponseNotOkResult. ElectronicPaymentException and TimeoutException leave as they are;
     * any other exception is rebuilt as a new ElectronicPaymentException from its message alone.
     */
    private TransactionResponse handleSaleResponse(TransactionRequest transactionRequest, RedCLSOperativeWithCardResponse response) throws Exception {
        log("handleSaleResponse > (E).");

        if (listener != null)
            listener.onEventNotified(getContext().getString(R.string.SALE_RESPONSE) + parseResponse(response.getResponse()), NotificationType.LOG_XML_RESPONSE, false);

        try{
            int statusResponseResult= response.getStatus();

            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.STATE_RESPONSE) + statusResponseResult, NotificationType.LOG_MESSAGE, false);

            if(isResponseOk(response.getStatus())){

                // Parsed before validation because the denial branch also needs CodigoRespuesta
                // for its refusal literal.
                ResponseHandler responseHandler = parseXMLResponse(response.getResponse());
                RedCLSTransactionData transactionData = response.getTransactionData();

                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.OPERATION_STATE) + transactionData.getState() + ", " + getContext().getString(R.string.OPERATION_RESULT) + transactionData.getResult(), NotificationType.LOG_MESSAGE, false);

                if(validateTransaction(transactionData.getState(), transactionData.getResult())){

                    // Condiciones para realizar el taxfree
                    double totalDocument = transactionRequest.getTotalDocumentAmount();
                    // Tax-free applies only when this sale paid the whole document: document
                    // 100.00 and sale 100.00 qualify, a partial payment of 60.00 does not.
                    double totalAmount = transactionRequest.getTotalAmount();

                    // All four conditions are required: the gateway check in
                    // isComerciaGlobalPaymentsInstance, the library's tax-free flag, equal totals
                    // and at least one tax-free product.
                    if(isComerciaGlobalPaymentsInstance() && transactionData.isTaxfree() && totalDocument == totalAmount && !transactionRequest.getTaxFreeProducts().isEmpty()){
                        log("handleSaleResponse > (S)1. isComerciaGlobalPaymentsInstance. " + transactionRequest);
                        return executeTaxFree(transactionRequest, transactionData, responseHandler);
                    }
                    else{
                        if (listener != null)
                            listener.onEventNotified(getContext().getString(R.string.SALE_OK), NotificationType.LOG_MESSAGE, true);

                        log("handleSaleResponse > (S)2. Not isComerciaGlobalPaymentsInstance. " + transactionRequest);
                        return parseSaleResponse(transactionRequest, responseHandler, transactionData, false);
                    }
                }else{
                    // The refusal literal comes from the XML CodigoRespuesta; an unknown code adds
                    // an empty literal.
                    String errorTransaction = getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getRefusalLiteral(responseHandler.getCodigoRespuestaValue());
                    if (listener != null)
                        listener.onEventNotified(errorTransaction, NotificationType.LOG_MESSAGE, true);
                    log("handleSaleResponse > (S)3. Exception: " + errorTransaction);
                    throw new ElectronicPaymentException(errorTransaction, 4);
                }
            }
            else{
                log("handleSaleResponse > response: " +response);
                // parseResponseNotOkResult always throws, so the throw on the next line is never
                // reached with a returned value.
                throw parseResponseNotOkResult(response);
            }
        }catch(Exception ex){
            log("handleSaleResponse > (S). Exception: " + ex.getMessage());
            // Payment and timeout exceptions pass through with their error ids and type, so the
            // caller's timeout handling runs; any other keeps only its message.
            if (ex instanceof ElectronicPaymentException || ex instanceof TimeoutException)
                throw ex;
            throw new ElectronicPaymentException(ex.getMessage());

        }
    }

    /**
     * Builds the tax-free request from products with a known tax id, asks the listener for the
     * document download value, then sends it with store number, merchant code, terminal, formatted
     * total and currency. Success returns the tax-free response. On any failure the sale just made
     * is refunded and TAX_FREE_FAILED is thrown with the reason. If the refund throws an
     * ElectronicPaymentException, that one propagates instead. Any other refund exception returns
     * the plain sale response.
     */
    private TransactionResponse executeTaxFree(TransactionRequest transactionRequest, RedCLSTransactionData transactionData, ResponseHandler responseHandler) throws Exception {
        log("executeTaxFree > (E).");
        String errorMessage = "";
        if(!transactionRequest.getTaxFreeProducts().isEmpty()){

            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.PROCESSING_TAX_FREE), NotificationType.WAIT_NOTIFICATION, false);

            List<RedCLSTaxfreeProduct> taxFreeList = new ArrayList<>();
            String cantidad;
            String unidad;
            String importeProduct;
            boolean hasUnknownTax = false;
            for(TaxFreeProduct taxFreeProduct: transactionRequest.getTaxFreeProducts()) {

                // Tax id 0 marks a product whose tax is unknown. A single such product stops the
                // whole request, and the failure path below is taken with the UNKNOWN_TAX reason.
                if (taxFreeProduct.productCategory.getTax().getTaxFreeID() == 0) {
                    // Categoria de producto con impuesto desconocido.
                    // Al no tener valor para el campo TipoIva no validaremos estos productos y se realizará solo la venta.

                    hasUnknownTax = true;
                    continue;
                }

                cantidad = String.valueOf(taxFreeProduct.units);
                // Keeps only what precedes the first dot, so "2.0" becomes "2" and "1.75" becomes
                // "1".
                unidad = cantidad.replaceAll("\\..*$","");

                // Product totals use the dot-separated two-decimal format, e.g. 9.9 becomes
                // "9.90".
                importeProduct = amountsFormatter.format(taxFreeProduct.totalAmount);
                RedCLSTaxfreeProduct product = new RedCLSTaxfreeProduct(taxFreeProduct.productCategory.getCategoryName(), unidad, String.valueOf(taxFreeProduct.productCategory.getTax().getTaxFreeID()), importeProduct);
                taxFreeList.add(product);
            }

            if (!hasUnknownTax) {
                CallbackResponse parametro = new CallbackResponse();
                if (listener != null)
                    listener.onUserResponse(TransactionType.TAX_FREE, parametro);

                // The listener fills parametro during onUserResponse; its text is read right after
                // the call.
                String documentoDownload = parametro.getResponse();
                // The store number is the sale's RTS identifier. It is empty when no transaction
                // data exists.
                String storeNumber = transactionData == null? "": transactionData.getIdentifierRTS();
                String fuc = terminalData.getFuc();
                String terminal = terminalData.getTerminal();
                String transactionAmountTaxfree = amountsFormatter.format(transactionRequest.getTotalAmount());

                // Currency defaults to the code "978" and is replaced by the terminal's currency
                // whenever that value is 0 or more.
                String currency = "978";
                int terminalCurrency = terminalData.getCurrency();
                if (terminalCurrency > -1)
                    currency = String.valueOf(terminalData.getCurrency());

                RedCLSTaxfreeData taxfreeData = new RedCLSTaxfreeData(taxFreeList, documentoDownload, storeNumber, fuc, terminal, transactionAmountTaxfree, currency);
                try {
                    RedCLSTaxfreeResponse responseTaxFree = RedCLSTaxfreeManager.peticionTaxfree(taxfreeData);

                    // Only status 45, the tax-free KO code in getErrorMessage, counts as failure
                    // here. Any other status is treated as success.
                    if (responseTaxFree.getStatus() != 45) {
                        // Operacion OK
                        log("executeTaxFree > (S). OK.");
                        return parseTaxFreeResponse(responseTaxFree);
                    }
                    errorMessage = responseTaxFree.getMsgKO();
                } catch (Exception ex) {
                    log("executeTaxFree > Exception: " + ex.getMessage());
                    errorMessage = ex.getClass() + " " + ex.getMessage();
                }
            }
            else
                errorMessage = getContext().getString(R.string.UNKNOWN_TAX);
        }else
            errorMessage = getContext().getString(R.string.NO_TAX_FREE_PRODUCTS);

        // Without transaction data there is no sale to refund, so only the tax-free failure is
        // reported.
        if(transactionData == null){
            log("executeTaxFree > (S). " +errorMessage);
            throw new ElectronicPaymentException(getContext().getString(R.string.TAX_FREE_FAILED) + ": "  + errorMessage);
        }

        try{
            // The refund identifies the sale just made by its order and RTS identifier, written
            // back into the request.
            transactionRequest.setTransactionId(transactionData.getOrder());
            transactionRequest.setAuthorizationId(transactionData.getIdentifierRTS());
            this.refund(transactionRequest, 1);
            log("executeTaxFree > (S). " +errorMessage);
            throw new ElectronicPaymentException(getContext().getString(R.string.TAX_FREE_FAILED) + ": "  + errorMessage + ". " + getContext().getString(R.string.SALE_REFUND));
        }catch(Exception ex){
            log("executeTaxFree > (S). Exception: " + ex.getMessage());
            // The exception thrown after a successful refund is an ElectronicPaymentException, so
            // it is rethrown here as well.
            if(ex instanceof ElectronicPaymentException)
                throw (ElectronicPaymentException)ex;
            else
                return parseSaleResponse(transactionRequest, responseHandler, transactionData, false);
        }
    }

    /**
     * Turns a failed status into an exception. It is declared to return one, but every branch
     * throws. Status 521 clears terminalData and flags the connection, forcing a new login and
     * reconnection; 1013 flags the connection only; 1009 also drops the manager. Statuses 1008,
     * 1009 and 1010 throw TimeoutException. Denials for 117, 1006 and 1013 carry error id 4, and
     * 1005 carries id 5.
     */
    private Exception parseResponseNotOkResult(RedCLSOperativeWithCardResponse response) throws ElectronicPaymentException, TimeoutException {
        String infoMessage = (response == null)? "": " error = " + response.getStatus();
        log("parseResponseNotOkResult. (E). " + infoMessage);
        int statusResponse= response.getStatus();

        switch (statusResponse){
            case 117:
                log("parseResponseNotOkResult. (S). Exception: " + getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getErrorMessage(response.getStatus()));
                throw new ElectronicPaymentException(getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getErrorMessage(response.getStatus()), 4);
            // Both cached objects are reset: the next sale logs in again and reconnects.
            case 521://Sessions failed
                hasConnectionProblem= true;
                terminalData = null;

                log("parseResponseNotOkResult. (S). Exception: " + getContext().getString(R.string.START_SESSION_FAILED));
                throw new ElectronicPaymentException(getContext().getString(R.string.START_SESSION_FAILED));
            case 1013://UnInitializedPinpad
                log("parseResponseNotOkResult. (S). -> hasConnectionProblem unInitializedPinpad");
                hasConnectionProblem = true;
                throw new ElectronicPaymentException(getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getErrorMessage(response.getStatus()), 4);
            case 1005://OperationNotRealized
                log("parseResponseNotOkResult. (S). ElectronicPaymentException: " + response.getStatus() + ". " + getContext().getString(R.string.TRANSACTION_FAILED));
                throw new ElectronicPaymentException(getContext().getString(R.string.TRANSACTION_FAILED) + " (" + response.getMsgKO() + "). ", 5);
            case 1006://transactionDeniedInPinPad
                //Control de cancelaciones y errores por parte del usuario de manera inmediata
                log("parseResponseNotOkResult. (S). Exception: " + getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getErrorMessage(response.getStatus()));
                throw new ElectronicPaymentException(getContext().getString(R.string.DENIED_TRANSACTION) + ". " + getErrorMessage(response.getStatus()), 4);
            // These codes fall through to one TimeoutException, whose message carries the numeric
            // status.
            case 1008://GenericError
            case 1010://Service Fail NoSocket
                log("parseResponseNotOkResult. (S). TimeoutException: Status response "+ statusResponse);
                throw new TimeoutException("Status response "+ statusResponse);

            // Dropping the static manager makes the next sale build and initialize a new one.
            case 1009://communicationWithPinPadFailed
                pinpad = null;
                terminalData = null;
                hasConnectionProblem = true;

                log("parseResponseNotOkResult. (S). TimeoutException: Status response "+ statusResponse);
                throw new TimeoutException("Status response "+ statusResponse);
            default:
                String strError= getErrorMessage(response.getStatus());

                strError = strError.isEmpty() ? response.getMsgKO() : strError;
                log("parseResponseNotOkResult. (S). Exception: " + strError);
                throw new ElectronicPaymentException(strError);
        }
    }

    /**
     * Builds the error for a library exception when the gateway query found no matching sale. It
     * sends the full stack trace to the listener and returns, rather than throws, an exception
     * with id 3. Its text asks for a retry and names the top stack frame, the class and the
     * message.
     */
    private ElectronicPaymentException parseOriginalCrashSaleException(Exception ex, StackTraceElement[] trace, int errorCode){
        log("parseOriginalCrashSaleException. (E) ");
        //Not found problem
        if (listener != null) {
            listener.onEventNotified(getContext().getString(R.string.TRANSACTION_NOT_FOUND), NotificationType.LOG_MESSAGE, false);
            listener.onEventNotified(prepareStackTraceMessage(ex), NotificationType.STACKTRACE, false);
        }
        String tline = trace != null && trace.length > 0 ? trace[0].toString() : "";
        String strError = getContext().getString(R.string.UNKNOWN_ERROR) + "\n" + getContext().getString(R.string.RETRY_TRANSACTION) + "\n" + tline + " > " + ex.getClass() + ": " + ex.getMessage();

        log("parseOriginalCrashSaleException. (S) ");
        return new ElectronicPaymentException(strError, 3);
    }

    /**
     * Copies the tax-free receipt fields into a response flagged as tax-free. The products are
     * converted by getTaxFreeProducts.
     */
    private TransactionResponse parseTaxFreeResponse(RedCLSTaxfreeResponse taxFreeResponse){
        log("parseTaxFreeResponse. ");
        TransactionResponse response = new TransactionResponse();

        response.setTaxFree(true);

        response.setCommerceName(taxFreeResponse.getNombre_comercio());
        response.setCommerceCode(taxFreeResponse.getComercio());
        response.setTerminalNumber(taxFreeResponse.getTerminal());
        response.setStreet(taxFreeResponse.getDireccion());
        response.setCity(taxFreeResponse.getLocalidad());
        response.setProvince(taxFreeResponse.getProvincia());
        response.setZipCode(taxFreeResponse.getCodPostal());
        response.setCommerceFiscalId(taxFreeResponse.getCif());
        response.setInvoiceNumber(taxFreeResponse.getFactura());
        response.setAuthorizationId(taxFreeResponse.getIdentificadorRTS());
        response.setTransactionDate(taxFreeResponse.getFechaOperacion());
        response.setTransactionTime(taxFreeResponse.getHoraOperacion());
        response.setSubtotal(taxFreeResponse.getBaseImponible());
        response.setTotalAmount(taxFreeResponse.getImporte());
        response.setTax(taxFreeResponse.getCuota());
        response.setCommission(taxFreeResponse.getComisionIva());
        response.setCashback(taxFreeResponse.getImporteDevolver());
        response.setCustomerCountry(taxFreeResponse.getPaisTitular());
        response.setTaxFreeProducts(getTaxFreeProducts(taxFreeResponse.getProducts()));

        return response;
    }

    /**
     * Converts library tax-free products into receipt products. A null list yields an empty list.
     */
    private List<ResponseProduct> getTaxFreeProducts(List<RedCLSTaxfreeProduct> products){
        log("getTaxFreeProducts. ");
        List<ResponseProduct> responseProductList = new LinkedList<>();

        if (products != null) {
            for (RedCLSTaxfreeProduct product : products) {
                ResponseProduct responseProduct = new ResponseProduct();
                responseProduct.description = product.getDescripcion();
                responseProduct.units = product.getCantidad();
                responseProduct.unitAmount = product.getImporte();
                responseProduct.taxlit = product.getTipoIva();

                responseProductList.add(responseProduct);
            }
        }
        return responseProductList;
    }

    /**
     * Builds the sale receipt from the transaction data, terminalData and, when present, the
     * parsed XML. isDuplicate appends the DUPLICATED text in upper case, in parentheses, to the
     * transaction type; it is used for sales recovered by the gateway query. Any exception is
     * logged and the partly filled response is returned, so one failing getter leaves the later
     * fields unset instead of failing an authorized sale.
     */
    public TransactionResponse parseSaleResponse (TransactionRequest transactionRequest, ResponseHandler responseHandler, RedCLSTransactionData transactionData, boolean isDuplicate){
        log("parseSaleResponse. (E). ");
        TransactionResponse response;
        response = new TransactionResponse();

        try {
            response.setTransactionId(transactionData.getOrder());
            response.setAuthorizationId(transactionData.getIdentifierRTS());

            // The terminal's city may be the literal text "null", which is shown as an empty city.
            response.setTransactionCity(terminalData.getCity().equals("null") ? "" : terminalData.getCity());

            String duplicateMark = isDuplicate ? "(" + getContext().getString(R.string.DUPLICATED).toUpperCase() + ")" : "";
            response.setTransactionType(getTransactionTypeLiteral(transactionRequest.getTransactionType()) + duplicateMark);

            response.setCommerceName(terminalData.getMerchantName());
            response.setCommerceCode(terminalData.getFuc());
            response.setTerminalNumber(terminalData.getTerminal());
            response.setOrderNumber(transactionData.getOrder());
            response.setInvoiceNumber(transactionData.getInvoice());
            response.setTransCount(transactionData.getContTrans());
            response.setCardHolder(transactionData.getCardHolder());
            response.setCardNumber(transactionData.getCardClient());
            response.setCardBrand(transactionData.getCardBrand());
            response.setHostRefNum(transactionData.getContTrans());
            response.setAuthorizationNumber(transactionData.getAutorizationNumber());
            response.setAppId(transactionData.getIdApp());
            response.setAppLbl(transactionData.getLabelApp());
            response.setTimeStamp(getTimeStamp(transactionData.getOperationDate()));
            // The ARC value is included only for EMV operations. A null flag counts as false
            // through parseBoolean.
            response.setResponse(parseBoolean(transactionData.isEmvOperation()) ? transactionData.getArc() : "");
            response.setAppliedRate(transactionData.getRateApplied());
            response.setResVerification(transactionData.getResVerification());
            response.setIsPinAuthenticated(parseBoolean(transactionData.isPinAuthenticated()));
            response.setTotalAmount(transactionData.getAmount());

            // responseHandler is null for sales recovered by query, so none of the XML-based
            // receipt fields are set for them.
            if (responseHandler != null){
                response.setTransactionCurrencyISO(responseHandler.getCurrencyISO());
                response.setDCC(transactionData.isDCC());
                response.setReciboSoloCliente(responseHandler.isReciboSoloClienteValue());
                response.setContactless(responseHandler.isContactlessValue());
                response.setLiteralPinAuth(responseHandler.getAuthPinLiteralValue());
                response.setLiterals(responseHandler.getLiteralsValue());
                // The BIN is derived from the Bin8Tarjeta tag; see extractCardBin.
                response.setCardBin(extractCardBin(responseHandler.getBin8TarjetaValue()));

                // Currency-conversion receipt lines are copied only when the sale used DCC.
                if (transactionData.isDCC()) {
                    response.setDccTotalAmount(responseHandler.getImporteDivisaValue());
                    response.setLinLitTransaction(responseHandler.getLinLitTransactionValue());
                    response.setLinLitDivisa(responseHandler.getLinLitDivisaValue());
                    response.setLinMarca(responseHandler.getLinMarcaValue());
                    response.setLinMarkUp(responseHandler.getLinMarkUpValue());
                    response.setLinLitComision(responseHandler.getLinLitComisionValue());
                    response.setLinLitEntidad(responseHandler.getLinLitEntidadValue());
                    response.setLinCambio(responseHandler.getLinCambioValue());
                    response.setLinLitInfo(responseHandler.getLinLitInfoValue());
                }
                // Points and the reward block (RedCLSPremiaResponse) are added only for the
                // gateway matched by isComerciaGlobalPaymentsInstance. They go into custom receipt
                // sections keyed by ComerciaReceiptSections ordinals.
                if(isComerciaGlobalPaymentsInstance()) {
                    response.setPuntosCaixa(transactionData.getPuntosCX());
                    RedCLSPremiaResponse premia = transactionData.getPremiaResponse();
                    if (premia != null) {
                        response.setPremiaResponse(true);

                        //Premia Amounts
                        try {
                            // For example, a discount of "2.50" prints both the VENTA and
                            // DESCUENTO lines, while a null discount becomes "" and fails to
                            // parse, so neither line is printed.
                            String importeT = premia.getImporteOriginal();
                            String descuentoT = premia.getDescuentoImporte();
                            // Sin descuento numerico no se imprimen los importes
                            Double.valueOf(descuentoT != null ? descuentoT : "");

                            ReceiptPrintLine lineaVenta = new ReceiptPrintLine(40);
                            lineaVenta.alignment = 201;
                            ReceiptPrintText textoVenta = new ReceiptPrintText(40);
                            textoVenta.setData("VENTA = " + importeT + " EUR");
                            lineaVenta.lineTexts.add(textoVenta);

                            ReceiptPrintLine lineaDescuento = new ReceiptPrintLine(40);
                            lineaDescuento.alignment = 201;
                            ReceiptPrintText textoDescuento = new ReceiptPrintText(40);
                            textoDescuento.setData("DESCUENTO = " + descuentoT + " - EUR");
                            lineaDescuento.lineTexts.add(textoDescuento);

                            response.addCustomReceiptPrintLine(ComerciaReceiptSections.PREMIA_AMOUNTS.ordinal(), lineaVenta);
                            response.addCustomReceiptPrintLine(ComerciaReceiptSections.PREMIA_AMOUNTS.ordinal(), lineaDescuento);
                        } catch (NumberFormatException nfe) {
                            log("parseSaleResponse > NumberFormatException (ignored): " + nfe.getMessage());

                        }

                        // Commerce rewards (suffix CO or CT) get the "Servicio Premia" header and
                        // a filler line before their own lines. Customer rewards (CL or CT) get
                        // only a filler line, so a CT reward appears in both sections.
                        if ((premia.getPremios() != null) && (!premia.getPremios().isEmpty())) {
                            ReceiptPrintLine fillerLine = new ReceiptPrintLine(40);
                            ReceiptPrintText fillerText = new ReceiptPrintText(40);
                            fillerText.setData("########################################");
                            fillerLine.lineTexts.add(fillerText);

                            ReceiptPrintLine breakLine = new ReceiptPrintLine(40);
                            breakLine.alignment = 201;
                            ReceiptPrintText breakLineText = new ReceiptPrintText(15);
                            breakLineText.format = 25;
                            breakLineText.setData("Servicio Premia");
                            breakLine.lineTexts.add(breakLineText);

                            //Tratar premios comercio y  premios cliente

                            List<RedCLSPremio> commercePremios = sortPremiosComercio(premia.getPremios());
                            // A null or empty sorted list adds nothing, not even the header.
                            if (commercePremios != null && !commercePremios.isEmpty()) {
                                List<ReceiptPrintLine> comerciaPromoLines = response.getCustomReceiptPrintLines(ComerciaReceiptSections.COMMERCE_PROMO_LINES.ordinal());
                                comerciaPromoLines.add(breakLine);
                                comerciaPromoLines.add(fillerLine);

                                generateReceiptLinesFromRedCLSPremio(40, commercePremios, response, ComerciaReceiptSections.COMMERCE_PROMO_LINES.ordinal());
                            }

                            List<RedCLSPremio> customerPremios = sortPremiosCliente(premia.getPremios());
                            if (customerPremios != null && !customerPremios.isEmpty()) {
                                List<ReceiptPrintLine> customerPromoLines = response.getCustomReceiptPrintLines(ComerciaReceiptSections.CUSTOMER_PROMO_LINES.ordinal());
                                customerPromoLines.add(fillerLine);

                                generateReceiptLinesFromRedCLSPremio(40, customerPremios, response, ComerciaReceiptSections.CUSTOMER_PROMO_LINES.ordinal());
                            }

                        }
                    }
                }
            }
        }
        catch (Exception ex){
            log("parseSaleResponse > Exception (ignored): " + ex.getMessage());

        }

        log("parseSaleResponse. (S). " + response);
        return response;
    }

    /**
     * Takes the first six characters and removes masking asterisks: "45671234" gives "456712" and
     * "4567**12" gives "4567". Input of five characters or fewer, or null through the caught
     * exception, yields "".
     */
    private String extractCardBin(String bin8Tarjeta){
        log("extractCardBin. ");
        try{
            if(bin8Tarjeta.length()>5)
                return bin8Tarjeta.substring(0,6).replace("*","");
            else
                return "";
        }catch (Exception ex){
            log("extractCardBin. Exception: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Appends each reward's lines to the requested section. In the commerce section every line
     * goes there. In the customer section, rewards whose position starts with "9" go to
     * CUSTOMER_AGREEMENT between filler lines, and the rest go to the customer section followed by
     * a filler. Finally the target section gets a closing filler unless its last line already
     * equals the filler.
     */
    private void generateReceiptLinesFromRedCLSPremio (int columns, List<RedCLSPremio> premios, TransactionResponse response , int receiptPrintSection){
        log("generateReceiptLinesFromRedCLSPremio. ");
        List<ReceiptPrintLine> customerPromoLines =response.getCustomReceiptPrintLines(ComerciaReceiptSections.CUSTOMER_PROMO_LINES.ordinal());
        List<ReceiptPrintLine> customerAgreementLines =response.getCustomReceiptPrintLines(ComerciaReceiptSections.CUSTOMER_AGREEMENT.ordinal());
        ReceiptPrintLine fillerLine = new ReceiptPrintLine(columns);
        ReceiptPrintText fillerText = new ReceiptPrintText(columns);
        fillerText.setData("########################################");
        fillerLine.lineTexts.add(fillerText);

        for (RedCLSPremio premio: premios) {
            String posicion = premio.getPosicionTicketPremio();

            // Rewards without a ticket position are skipped entirely.
            if (posicion != null) {
                if (receiptPrintSection == ComerciaReceiptSections.COMMERCE_PROMO_LINES.ordinal()) {
                    for (RedCLSPremioLinea  linePremio: premio.getLineas()
                         ) {
                        parsePremiaLine(response,  receiptPrintSection, linePremio);

                    }
                } else if (receiptPrintSection == ComerciaReceiptSections.CUSTOMER_PROMO_LINES.ordinal()) {
                    // A leading "9" sends the reward to the agreement section instead of the
                    // customer promotion lines.
                    if (posicion.startsWith("9") == false) {
                        for (RedCLSPremioLinea linePremio : premio.getLineas()
                             ) {
                            parsePremiaLine(response, receiptPrintSection, linePremio);
                        }
                        customerPromoLines.add(fillerLine);
                    } else {
                        customerAgreementLines.add(fillerLine);
                        for (RedCLSPremioLinea linePremio : premio.getLineas()) {
                            parsePremiaLine(response, ComerciaReceiptSections.CUSTOMER_AGREEMENT.ordinal(), linePremio);
                        }
                        customerAgreementLines.add(fillerLine);
                    }
                }
            }
        }

        // Prevents two consecutive fillers at the end of the section.
        List<ReceiptPrintLine> receiptLines = response.getCustomReceiptPrintLines(receiptPrintSection);
        if (!receiptLines.get(receiptLines.size() - 1).equals(fillerLine))
            receiptLines.add(fillerLine);
    }

    /**
     * Keeps rewards whose position suffix is "CO" or "CT" and orders them by their leading digit
     * with a stable insertion. For example, "2CO", "1CT", "2CT" become 1CT, 2CO, 2CT. A leading
     * digit of 0, or a non-digit, sends the reward to the end.
     */
    private List<RedCLSPremio> sortPremiosComercio(List<RedCLSPremio> premios){
        log("sortPremiosComercio. ");
        List<RedCLSPremio> sortedPremios = new LinkedList<>();

        for (RedCLSPremio premio: premios) {
            String position = premio.getPosicionTicketPremio();

            int premioPosition = getTicketNumericPosition(position);
            String ticketBelonging = getTicketBelonging(position);

            if(!ticketBelonging.isEmpty()) {
                if (ticketBelonging.equals("CO") || ticketBelonging.equals("CT")) {
                    int indice = getPremioInsertionIndex(premioPosition, sortedPremios);
                    sortedPremios.add(indice, premio);
                }
            }
        }

        return sortedPremios;
    }

    /**
     * Same ordering as sortPremiosComercio, but it keeps the "CL" and "CT" rewards meant for the
     * customer receipt.
     */
    private List<RedCLSPremio> sortPremiosCliente(List<RedCLSPremio> premios){
        log("sortPremiosCliente. ");
        List<RedCLSPremio> sortedPremios = new LinkedList<>();

        for (RedCLSPremio premio: premios) {
            String position = premio.getPosicionTicketPremio();

            int premioPosition = getTicketNumericPosition(position);
            String ticketBelonging = getTicketBelonging(position);

            if(!ticketBelonging.isEmpty()) {
                if (ticketBelonging.equals("CL") || ticketBelonging.equals("CT")) {
                    int indice = getPremioInsertionIndex(premioPosition, sortedPremios);
                    sortedPremios.add(indice, premio);
                }
            }
        }

        return sortedPremios;
    }

    /**
     * Position strings need at least three characters: one digit, then the belonging code. "3CL"
     * gives 3, while shorter strings and a non-digit first character give 0.
     */
    private int getTicketNumericPosition(String position){
        log("getTicketNumericPosition. ");
        int numericPosition = 0;

        //Formato: el primer caracter es la posicion, el resto la pertenencia del premio

        if(position == null || position.length() < 3)
            return numericPosition;

        try {
            numericPosition = Integer.valueOf(position.substring(0, 1));
        } catch (Exception ex) {
            log("getTicketNumericPosition. Exception: " + ex.getMessage());
        }

        return numericPosition;
    }

    /**
     * "3CL" gives "CL". Everything after the first character is returned, so "3CLX" gives "CLX",
     * which matches neither group.
     */
    private String getTicketBelonging(String position){
        log("getTicketBelonging. ");
        String ticketBelonging = "";
        if(position == null || position.length() < 3)
            return ticketBelonging;

        return position.substring(1);
    }

    /**
     * Position 0 always appends at the end. Otherwise the result counts the leading run of rewards
     * whose position is not greater, so rewards with equal positions keep their arrival order.
     */
    private int getPremioInsertionIndex(int numericPosition, List<RedCLSPremio> sortedPremios){
        log("getPremioInsertionIndex. ");
        if(numericPosition == 0)
            return sortedPremios.size();

        int ret = 0;

        Iterator<RedCLSPremio> iterator = sortedPremios.iterator();
        while(iterator.hasNext()) {
            RedCLSPremio element = iterator.next();
            if(getTicketNumericPosition(element.getPosicionTicketPremio()) <= numericPosition)
                ++ret;
            else
                break;
        }

        return ret;
    }

    /**
     * Converts one reward line into a receipt line. Line types B0/B00, B1/B01, txt and lbn map to
     * print types 102, 103, 100 and 101; other types keep the default. Alignment left, center and
     * right maps to 200, 201 and 202, with left used when missing. Each text takes format bits
     * from its fmt letters. A line with a null type is dropped entirely.
     */
    private void parsePremiaLine(TransactionResponse response , int receiptPrintSection, RedCLSPremioLinea line){
        log("parsePremiaLine. ");
        String tipo=line.getTipoLinea();

        if (tipo!=null)
        {
            ReceiptPrintLine linea = new ReceiptPrintLine(40);
            if ((tipo.equalsIgnoreCase("B0")) || (tipo.equalsIgnoreCase("B00")))
            {
                linea.type=102;
            } else if ((tipo.equalsIgnoreCase("B1")) || (tipo.equalsIgnoreCase("B01")))
            {
                linea.type=103;
            } else if (tipo.equalsIgnoreCase("txt"))
            {
                linea.type=100;
            } else if (tipo.equalsIgnoreCase("lbn"))
            {   //linea en negativo
                linea.type=101;
            }

            String align=line.getAlignLinea();
            if (align==null)
            {
                align="left";
            }
            if (align.equalsIgnoreCase("left"))
            {
                linea.alignment=200;
            } else if (align.equalsIgnoreCase("center"))
            {
                linea.alignment=201;
            } else if (align.equalsIgnoreCase("right"))
            {
                linea.alignment=202;
            }

            if (line.getListaTextos()!=null) {
                for (RedCLSPremioLineaTexto lineaTextos : line.getListaTextos()) {

                    // Each text segment is sized to its own length, so segments keep their text
                    // without padding.
                    ReceiptPrintText textos = new ReceiptPrintText(lineaTextos.getTextoLinea().length());
                    linea.lineTexts.add(textos);

                    String formato = lineaTextos.getFmt();
                    String texto = lineaTextos.getTextoLinea();

                    if (formato!=null)
                    {
                        if (!formato.isEmpty()) {
                            // Letters combine: fmt "nw" sets bits 1 and 0x10, giving 0x11. Unknown
                            // letters are ignored.
                            char[] caracteresFormato=formato.toCharArray();
                            for (char caracter : caracteresFormato) {
                                if (caracter=='n'){
                                    textos.format |= 1;
                                } else if (caracter=='c'){
                                    textos.format |= 2;
                                } else if (caracter=='s'){
                                    textos.format |= 4;
                                } else if (caracter=='h'){
                                    textos.format |= 8;
                                } else if (caracter=='w'){
                                    textos.format |= 0x10;
                                }
                            }
                        }
                    }

                    textos.setData(texto);
                }
            }
            response.addCustomReceiptPrintLine(receiptPrintSection,linea);

        }
    }

    /**
     * Chooses the refund path. With allowNegativeSales on, a request without a transaction id, or
     * one whose POS differs from the document's POS, becomes a refund without an original
     * operation through performNegativeSale, after the login and pin pad connection that sale
     * makes. Every other request refunds the referenced operation through performRefund.
     */
    public TransactionResponse refund(TransactionRequest transactionRequest, int attempt) throws ElectronicPaymentException {
        log("refund > (E). " + transactionRequest);

        if (configuration.allowNegativeSales && ((transactionRequest.getTransactionId() == null || transactionRequest.getTransactionId().isEmpty()) || !transactionRequest.getPosID().equals(transactionRequest.getDocumentPosID())))
        {
            // A pin pad operation: logs in and connects the pin pad first, as sale does.
            if(pinpad == null)
                terminalData = null;
            initPinpadFail = false;
            initPinpadException = null;
            loginToGateway();
            retries = 0;
            if(pinpad == null || !pinpad.isPinPadConnected() || hasConnectionProblem){
                hasConnectionProblem = false;
                startPinpadConnection(true);
            }
            if(initPinpadFail)
                throw initPinpadException;

            return performNegativeSale(transactionRequest, 0);
        }

        log("refund > (S). call performRefund");
        return performRefund(transactionRequest, 0);
    }

    /**
     * Logs in, then sends a refund of the total for the given authorization id, transaction id and
     * payment number through the refund manager, without a pin pad step. Status 0 with a valid
     * state and result returns parseRefundResponse. Status 1021 logs the server's code and
     * message, then throws the amount-exceeds text. Other statuses use getErrorMessage. Any other
     * exception or Error is reported with its stack trace and wrapped as TRANSACTION_FAILED.
     */
    private TransactionResponse performRefund(TransactionRequest transactionRequest, int retries) throws ElectronicPaymentException {
        log("performRefund > (E). " + transactionRequest);
        String strError;

        try {
            // Reset here because loginToGateway does not touch the pin pad; a previous failure
            // would otherwise be thrown on the next line.
            initPinpadFail = false;
            initPinpadException = null;

            loginToGateway();

            if (initPinpadFail)
                throw initPinpadException;

            if(listener != null)
                listener.onEventNotified(getContext().getString(R.string.STARTING_REFUND), NotificationType.LOG_MESSAGE, false);
            // Only the total is refunded here; unlike the sale paths, no tip is added.
            double amount = transactionRequest.getTotalAmount();

            RedCLSTransactionData transactionData;
            transactionData = new RedCLSTransactionData(amount, transactionRequest.getAuthorizationId(), transactionRequest.getTransactionId(), transactionRequest.getEPaymentNumber());
            log("performRefund > amount: " + amount + ", AuthId: " +  transactionRequest.getAuthorizationId() + ", TxnId: " + transactionRequest.getTransactionId() + ", PayId: " + transactionRequest.getEPaymentNumber());

            RedCLSRefundData refundData = new RedCLSRefundData(terminalData, transactionData);

            // The refund goes to the gateway directly, using the library context and the cached
            // terminal.
            RedCLSRefundResponse refundResponse = RedCLSRefundManager.peticionDevolucion(getContext(), refundData);
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.REFUND_RESPONSE) + parseResponse(refundResponse.getResponse()), NotificationType.LOG_XML_RESPONSE, false);


            if(isResponseOk(refundResponse.getStatus())){
                ResponseHandler responseHandler = parseXMLResponse(refundResponse.getResponse());
                if(validateTransaction(refundResponse.getState(), refundResponse.getResult())){
                    if (listener != null) {
                        listener.onEventNotified(getContext().getString(R.string.TRANSACTION_SUCCESSFULLY), NotificationType.LOG_MESSAGE, false);
                        listener.onEventNotified(getContext().getString(R.string.TRANSACTION_SUCCESSFULLY), NotificationType.MESSAGE_NOTIFICATION, false);
                    }
                    return parseRefundResponse(transactionRequest, refundResponse, responseHandler);
                }else{

                    // 521 Sessions Failed
                    // 1009 communicationWithPinPadFailed
                    // 1013 UnInitializedPinpad
                    switch (refundResponse.getStatus()){
                        case 521:
                        case 1009:
                        case 1013:
                            loginSuccess = false;
                            if(retries < 1)
                                return performRefund(transactionRequest, retries+1);
                            else{
                                String msg = refundResponse.getResult() +". "+ getRefusalLiteral(responseHandler.getCodigoRespuestaValue());
                                log("performRefund > (S). " + msg);
                                throw new ElectronicPaymentException(refundResponse.getResult() +"\n"+ getRefusalLiteral(responseHandler.getCodigoRespuestaValue()), 4);
                            }

                        default:
                            log("performRefund > (S). " + refundResponse.getResult() +". "+ getRefusalLiteral(responseHandler.getCodigoRespuestaValue()));
                            throw new ElectronicPaymentException(refundResponse.getResult() +"\n"+ getRefusalLiteral(responseHandler.getCodigoRespuestaValue()), 4);
                    }
                }
            }
            else{
                // Status 1021 is the server-error status, the same one performNegativeSale treats
                // specially.
                if (refundResponse.getStatus() == 1021){
                    //Server response with error
                    try {
                        // This DOM parse only feeds the log. Whatever it finds, the thrown message
                        // is the fixed amount-exceeds text.
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(new InputSource(new StringReader(refundResponse.getResponse())));

                        NodeList codigoNodes = doc.getElementsByTagName("codigo");
                        String errorCodeRefund = (codigoNodes.getLength() > 0)? codigoNodes.item(0).getTextContent() : null;
                        NodeList mensajeNodes = doc.getElementsByTagName("mensaje");
                        String errorMessageRefund = (mensajeNodes.getLength() > 0)? mensajeNodes.item(0).getTextContent() : null;

                        log("performRefund > Error " + errorCodeRefund + ": " + errorMessageRefund);
                    } catch (Exception ex){
                        log("performRefund > Exception " + ex.getMessage());
                    }
                    strError = getContext().getString(R.string.operation_cant_be_done_possibly_amount_exceeds_transaction_total);
                    log("performRefund > " + strError);

                    throw new ElectronicPaymentException(strError);
                }
                else {
                    // msgError is static, so this text remains readable by initServired until the
                    // next login resets it.
                    msgError = getErrorMessage(refundResponse.getStatus());
                    if (msgError.isEmpty())
                        msgError = refundResponse.getMsgKO();

                    log("performRefund > (S). " + msgError);
                    throw new ElectronicPaymentException(msgError);
                }
            }
        }catch(Exception ex){

            if(ex instanceof ElectronicPaymentException) {
                log("performRefund > Exception. " + ex.getMessage());
                throw (ElectronicPaymentException) ex;
            }
            else {
                StackTraceElement[] trace = ex.getStackTrace();
                if (listener != null)
                    listener.onEventNotified(prepareStackTraceMessage(ex), NotificationType.STACKTRACE, false);

                // The first stack frame locates the failure in the message shown to the user.
                strError = getContext().getString(R.string.UNKNOWN_ERROR) + "\n" + getContext().getString(R.string.RETRY_TRANSACTION) + "\n" + trace[0] + " > " + ex.getClass() + ": " + ex.getMessage();
                log("performRefund > Exception: " + strError);

                throw new ElectronicPaymentException(getContext().getString(R.string.TRANSACTION_FAILED) + "\n" + strError);
            }
        }catch (Error err){
            StackTraceElement[] trace = err.getStackTrace();
            if(listener != null)
                listener.onEventNotified(prepareStackTraceMessage(err), NotificationType.STACKTRACE, false);

            strError = getContext().getString(R.string.UNKNOWN_ERROR) + "\n" + getContext().getString(R.string.RETRY_TRANSACTION) + "\n"  + trace[0] + " > " + err.getClass() + ": " + err.getMessage();
            log("performRefund > Exception: " + strError);

            throw new ElectronicPaymentException(getContext().getString(R.string.TRANSACTION_FAILED) + "\n" + strError);
        }
        finally {
            if(listener != null)
                listener.onEventNotified(getContext().getString(R.string.END_REFUND), NotificationType.LOG_MESSAGE, false);

            log("performRefund > (S). " + getContext().getString(R.string.END_REFUND));
        }
    }

    /**
     * Fills the refund receipt from the refund response and terminalData. PIN authentication is
     * always reported as true, and the currency comes from the parsed XML.
     */
    private TransactionResponse parseRefundResponse(TransactionRequest transactionRequest, RedCLSRefundResponse refundResponse, ResponseHandler responseHandler){
        log("parseRefundResponse ");

        TransactionResponse response = new TransactionResponse();

        response.setTransactionId(refundResponse.getOrder());
        response.setAuthorizationId(refundResponse.getIdentifierRTS());
        response.setTransactionCity(terminalData.getCity().equals("null") ? "" : terminalData.getCity());
        response.setTransactionType(getTransactionTypeLiteral(transactionRequest.getTransactionType()));

        response.setCommerceName(terminalData.getMerchantName());
        response.setCommerceCode(terminalData.getFuc());
        response.setTerminalNumber(terminalData.getTerminal());
        response.setOrderNumber(refundResponse.getOrder());
        response.setInvoiceNumber(refundResponse.getInvoice());
        response.setTimeStamp(getTimeStamp(refundResponse.getOperationDate()));
        response.setIsPinAuthenticated(true);
        response.setTotalAmount(refundResponse.getAmount());
        response.setTransactionCurrencyISO(responseHandler.getCurrencyISO());
        response.setFechaOperacion(refundResponse.getOperationDate());
        response.setCardBrand(refundResponse.getCardType());
        response.setResultTxt(refundResponse.getResult());

        return  response;
    }

    /**
     * Parses the raw XML into a new ResponseHandler with SAX. Parse errors are only logged, so the
     * returned handler holds whatever was read before the error, or its defaults. getBytes encodes
     * the text with the platform's default charset.
     */
    private ResponseHandler parseXMLResponse(String XMLResponse){
        log("parseXMLResponse " + XMLResponse);

        ResponseHandler responseHandler = new ResponseHandler();

        try{
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(new ByteArrayInputStream(XMLResponse.getBytes()), responseHandler);
        }catch (SAXException e) {
            log("parseXMLResponse. SAXException: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            log("parseXMLResponse. ParserConfigurationException: " + e.getMessage());
        } catch (IOException e) {
            log("parseXMLResponse. IOException: " + e.getMessage());
        }

        return responseHandler;
    }

    /**
     * SAX handler that collects receipt fields from a response. startElement and endElement raise
     * and lower one flag per known tag, comparing names without regard to case, and characters
     * stores text according to which flags are up. Inside Literales it picks the PIN literal, each
     * Literal, the reward amounts and the DCC lines; outside Literales it picks the remaining
     * fields. Getters return "" for text that never appeared.
     */
    public class ResponseHandler extends DefaultHandler {

        private final String MONEDA = "Moneda";
        private final String LITERALS = "Literales";
        private final String LITERAL = "Literal";
        private final String AUTH_PIN_LITERAL = "AutenticadoPorPin";
        private final String RECIBO_SOLO_CLIENTE = "ReciboSoloCliente";
        private final String DATOS_DCC = "DatosDCC";
        private final String LIN_LIT_TRANSACTION = "linLitTrans";
        private final String LIN_LIT_DIVISA = "linLitDivisa";
        private final String LIN_MARCA = "linMarca";
        private final String LIN_MARK_UP = "linMarkUp";
        private final String LIN_LIT_COMISION = "linLitComision";
        private final String LIN_LIT_ENTIDAD = "linLitEntidad";
        private final String LIN_CAMBIO = "linCambio";
        private final String LIN_LIT_INFCAMBIO = "linLitInfCambio";
        private final String CONTACTLESS = "OperContactLess";
        private final String IMPORTE_DIVISA = "importeDivisa";
        private final String TARJETA_COMERCIO_RECIBO = "TarjetaComercioRecibo";
        private final String CODIGO_RESPUESTA = "CodigoRespuesta";
        private final String BIN8TARJETA = "Bin8Tarjeta";
        private final String PUNTOS_CAIXA  = "PuntosCaixa";
        private final String IMPORTE_ORIGINAL  = "importeOriginal";
        private final String DESCUENTO_IMPORTE  = "descuentoImporte";
        private final String PREMIOS   = "premios";
        private final String PREMIO   = "premio";
        private final String LINEA   = "linea";
        private final String TEXTO   = "texto";

        /**
         * Each flag is true between the start and end tags of its element, and it tells characters
         * where incoming text belongs.
         */
        private boolean moneda;
        private boolean literals;
        private boolean literal;
        private boolean authPinLiteral;
        private boolean reciboSoloCliente;
        private boolean datosDcc;
        private boolean linLitTransaction;
        private boolean linLitDivisa;
        private boolean linMarca;
        private boolean linMarkUp;
        private boolean linLitComision;
        private boolean linLitEntidad;
        private boolean linCambio;
        private boolean linLitInfo;
        private boolean contactless;
        private boolean importeDivisa;
        private boolean tarjetaComercioRecibo;
        private boolean codigoRespuesta;
        private boolean bin8tarjeta;
        private boolean puntosCaixa;
        private boolean importeOriginal;
        private boolean descuentoImporte;
        private boolean premios;
        private boolean premio;

        private String puntosCaixaValue;
        private String currencyISO;
        private String authPinLiteralValue;
        private List<String> literalsValue = new ArrayList<>();
        private boolean isReciboSoloClienteValue;
        private String linLitTransactionValue;
        private String linLitDivisaValue;
        private String linMarcaValue;
        private String linMarkUpValue;
        private String linLitComisionValue;
        private String linLitEntidadValue;
        private String linCambioValue;
        private String linLitInfoValue;
        private boolean contactlessValue;
        private String importeDivisaValue;
        private String tarjetaComercioReciboValue;
        private String bin8tarjetaValue;
        private int codigoRespuestaValue;
        private String importeOriginalValue;
        private String descuentoImporteValue;


        /**
         * Private, so instances are created only through this class, in parseXMLResponse.
         */
        private ResponseHandler() {
        }

        @Override
        public void startElement(String uri,
                                 String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // In this else-if chain only the first matching tag raises its flag. The "linea" and
            // "texto" tags match but set nothing.
            if (stringAreEquals(qName, MONEDA)) {
                moneda = true;
            }else if (stringAreEquals(qName, LITERALS)) {
                literals = true;
            }else if (stringAreEquals(qName, LITERAL)) {
                literal = true;
            }else if (stringAreEquals(qName, AUTH_PIN_LITERAL)) {
                authPinLiteral = true;
            }else if (stringAreEquals(qName, RECIBO_SOLO_CLIENTE)) {
                reciboSoloCliente = true;
            }else if (stringAreEquals(qName, DATOS_DCC)) {
                datosDcc = true;
            }else if (stringAreEquals(qName, LIN_LIT_TRANSACTION)) {
                linLitTransaction = true;
            }else if (stringAreEquals(qName, LIN_LIT_DIVISA)) {
                linLitDivisa = true;
            }else  if (stringAreEquals(qName, LIN_MARCA)) {
                linMarca = true;
            }else  if (stringAreEquals(qName, LIN_MARK_UP)) {
                linMarkUp = true;
            }else  if (stringAreEquals(qName, LIN_LIT_COMISION)) {
                linLitComision = true;
            }else if (stringAreEquals(qName, LIN_LIT_ENTIDAD)) {
                linLitEntidad = true;
            }else if (stringAreEquals(qName, LIN_CAMBIO)) {
                linCambio = true;
            }else if (stringAreEquals(qName, LIN_LIT_INFCAMBIO)) {
                linLitInfo = true;
            }else  if (stringAreEquals(qName, CONTACTLESS)) {
                contactless = true;
            }else if (stringAreEquals(qName, IMPORTE_DIVISA)) {
                importeDivisa = true;
             }else if (stringAreEquals(qName, TARJETA_COMERCIO_RECIBO)) {
                tarjetaComercioRecibo = true;
            }else if (stringAreEquals(qName, CODIGO_RESPUESTA)) {
                codigoRespuesta = true;
            }else if (stringAreEquals(qName, BIN8TARJETA)) {
                bin8tarjeta = true;
            }else if (stringAreEquals(qName, PUNTOS_CAIXA)) {
                puntosCaixa= true;
            }else if(stringAreEquals(qName, IMPORTE_ORIGINAL)) {
                importeOriginal = true;
            }else if(stringAreEquals(qName, DESCUENTO_IMPORTE)) {
                descuentoImporte = true;
            }else if (stringAreEquals(qName, PREMIOS)) {
                this.premios=true;
            }else if (stringAreEquals(qName, PREMIO)) {
                this.premio=true;
            }else if (stringAreEquals(qName, LINEA)) {
                //NOT USED
            }else if (stringAreEquals(qName, TEXTO)) {
                //NOT USED
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // Each call delivers one chunk of text. Setters replace the stored value with that
            // chunk, and Literal adds one list entry per chunk.
            String value = new String(ch, start, length);

            // Moneda is checked first, so its text takes priority over any other open element.
            if(moneda){
                setCurrencyISO(value);
            } else if(literals) {
                if(authPinLiteral){
                    setAuthPinLiteralValue(value);
                } else if (literal)
                {
                    literalsValue.add(value);
                }else if (this.importeOriginal)
                {
                    this.setImporteOriginalValue(value);
                }else if (this.descuentoImporte)
                {
                    this.setDescuentoImporteValue(value);
                } else if ((!this.premios || !this.premio) && datosDcc) {
                    // DCC lines are read only inside DatosDCC, and only when not within both
                    // premios and premio.
                    if (linLitTransaction) {
                        setLinLitTransactionValue(value);
                    } else if (linLitDivisa) {
                        setLinLitDivisaValue(value);
                    } else if (linMarca) {
                        setLinMarcaValue(value);
                    } else if (linMarkUp) {
                        setLinMarkUpValue(value);
                    }else if (linLitComision) {
                        setLinLitComisionValue(value);
                    }else if (linLitEntidad) {
                        setLinLitEntidadValue(value);
                    }else if (linCambio) {
                        setLinCambioValue(value);
                    }else if (linLitInfo) {
                        setLinLitInfoValue(value);
                    }
                }
            }else if(contactless) {
                // Boolean.parseBoolean yields true only for "true", ignoring case; any other text
                // is false.
                setContactlessValue(Boolean.parseBoolean(value));
            }else if(importeDivisa) {
                setImporteDivisaValue(value);
            }else if(tarjetaComercioRecibo) {
                setTarjetaComercioReciboValue(value);
            }else if(bin8tarjeta) {
                setBin8TarjetaValue(value);
            }else if(codigoRespuesta) {
                try{
                    // A numeric code such as "190" is stored as 190. Text that does not parse,
                    // such as "ABC" or padded digits, is stored as 0.
                    setCodigoRespuestaValue(Integer.valueOf(value));
                }catch(NumberFormatException ex) {
                    log("characters. Exception: " + ex.getMessage());
                    setCodigoRespuestaValue(0);
                }
            }else if(puntosCaixa) {
                setPuntosCaixaValue(value);
            }else if(reciboSoloCliente) {
                setReciboSoloClienteValue(Boolean.valueOf(value));
            }
        }

        @Override
        public void endElement(String uri,
                               String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            if (stringAreEquals(qName, MONEDA)) {
                moneda = false;
            }else if (stringAreEquals(qName, LITERALS)) {
                literals = false;
            }else if (stringAreEquals(qName, LITERAL)) {
                literal = false;
            }else if (stringAreEquals(qName, AUTH_PIN_LITERAL)) {
                authPinLiteral = false;
            }else if (stringAreEquals(qName, RECIBO_SOLO_CLIENTE)) {
                reciboSoloCliente = false;
            }else if (stringAreEquals(qName, DATOS_DCC)) {
                datosDcc = false;
            }else  if (stringAreEquals(qName, LIN_LIT_TRANSACTION)) {
                linLitTransaction = false;
            }else  if (stringAreEquals(qName, LIN_LIT_DIVISA)) {
                linLitDivisa = false;
            }else  if (stringAreEquals(qName, LIN_MARCA)) {
                linMarca = false;
            }else  if (stringAreEquals(qName, LIN_MARK_UP)) {
                linMarkUp = false;
            }else  if (stringAreEquals(qName, LIN_LIT_COMISION)) {
                linLitComision = false;
            }else  if (stringAreEquals(qName, LIN_LIT_ENTIDAD)) {
                linLitEntidad = false;
            }else  if (stringAreEquals(qName, LIN_CAMBIO)) {
                linCambio = false;
            }else  if (stringAreEquals(qName, LIN_LIT_INFCAMBIO)) {
                linLitInfo = false;
            }else  if (stringAreEquals(qName, CONTACTLESS)) {
                contactless = false;
            }else  if (stringAreEquals(qName, IMPORTE_DIVISA)) {
                importeDivisa = false;
            }else  if (stringAreEquals(qName, TARJETA_COMERCIO_RECIBO)) {
                tarjetaComercioRecibo = false;
            }else  if (stringAreEquals(qName, CODIGO_RESPUESTA)) {
                codigoRespuesta = false;
            }else  if (stringAreEquals(qName, BIN8TARJETA)) {
                bin8tarjeta= false;
            }else  if (stringAreEquals(qName,PUNTOS_CAIXA)) {
                puntosCaixa= false;
            }else if (stringAreEquals(qName,IMPORTE_ORIGINAL))
            {
                importeOriginal=false;
            }else if (stringAreEquals(qName, DESCUENTO_IMPORTE))
            {
                descuentoImporte=false;
            }else if (stringAreEquals(qName, PREMIOS)) {
                this.premios=false;
            }else if (stringAreEquals(qName, PREMIO)) {
                this.premio=false;
            }

        }

        /**
         * The comparison ignores case, so a tag written "MONEDA" matches "Moneda".
         */
        private boolean stringAreEquals(String current, String expected){
            return current.equalsIgnoreCase(expected);
        }

        public void setCurrencyISO(String currencyISO){
            log("setCurrencyISO " + currencyISO);
            this.currencyISO = currencyISO;
        }
        public String getCurrencyISO(){
            log("getCurrencyISO " + currencyISO);
            return currencyISO;
        }
        public void setAuthPinLiteralValue(String authPinLiteralValue){
            this.authPinLiteralValue = authPinLiteralValue;
        }
        public String getAuthPinLiteralValue(){
            return this.authPinLiteralValue;
        }
        public void setReciboSoloClienteValue(boolean isReciboSoloClienteValue){
            this.isReciboSoloClienteValue = isReciboSoloClienteValue;
        }
        public boolean isReciboSoloClienteValue(){
            return this.isReciboSoloClienteValue;
        }
        /**
         * Getters for text fields return "" when the tag never appeared, so receipt code can use
         * the values without null checks. literalsValue starts as an empty list.
         */
        public List<String> getLiteralsValue(){
            return literalsValue == null? new ArrayList<>() : literalsValue;
        }
        public void setLinLitTransactionValue(String linLitTransactionValue){
            this.linLitTransactionValue = linLitTransactionValue;
        }
        public String getLinLitTransactionValue(){
            return linLitTransactionValue == null? "" : linLitTransactionValue;
        }
        public void setLinLitDivisaValue(String linLitDivisaValue){
            this.linLitDivisaValue = linLitDivisaValue;
        }
        public String getLinLitDivisaValue(){
            return linLitDivisaValue == null? "" : linLitDivisaValue;
        }
        public void setLinMarcaValue(String linMarcaValue){
            this.linMarcaValue = linMarcaValue;
        }
        public String getLinMarcaValue(){
            return linMarcaValue == null? "" : linMarcaValue;
        }
        public void setLinMarkUpValue(String linMarkUpValue){
            this.linMarkUpValue = linMarkUpValue;
        }
        public String getLinMarkUpValue(){
            return linMarkUpValue == null? "" : linMarkUpValue;
        }
        public void setLinLitComisionValue(String linLitComisionValue){
            this.linLitComisionValue = linLitComisionValue;
        }
        public String getLinLitComisionValue(){
            return linLitComisionValue == null? "" : linLitComisionValue;
        }
        public void setLinLitEntidadValue(String linLitEntidadValue){
            this.linLitEntidadValue = linLitEntidadValue;
        }
        public String getLinLitEntidadValue(){
            return linLitEntidadValue == null? "" : linLitEntidadValue;
        }
        public void setLinCambioValue(String linCambioValue){
            this.linCambioValue = linCambioValue;
        }
        public String getLinCambioValue(){
            return linCambioValue == null? "" : linCambioValue;
        }
        public void setLinLitInfoValue(String linLitInfoValue){
            this.linLitInfoValue = linLitInfoValue;
        }
        public String getLinLitInfoValue(){
            return linLitInfoValue == null? "" : linLitInfoValue;
        }
        public void setContactlessValue(boolean contactlessValue){
            this.contactlessValue = contactlessValue;
        }
        public boolean isContactlessValue(){
            return this.contactlessValue;
        }
        public void setImporteDivisaValue(String importeDivisaValue){
            this.importeDivisaValue = importeDivisaValue;
        }
        public String getImporteDivisaValue(){
            return importeDivisaValue == null? "" : importeDivisaValue;
        }
        public void setTarjetaComercioReciboValue(String tarjetaComercioReciboValue){
            this.tarjetaComercioReciboValue = tarjetaComercioReciboValue;
        }
        public String getTarjetaComercioReciboValue(){
            return tarjetaComercioReciboValue == null? "" : tarjetaComercioReciboValue;
        }
        public void setBin8TarjetaValue(String bin8TarjetaValue){
            this.bin8tarjetaValue = bin8TarjetaValue;
        }
        public String getBin8TarjetaValue(){
            return bin8tarjetaValue == null? "" : bin8tarjetaValue;
        }
        public void setCodigoRespuestaValue (int codigoRespuestaValue){
            this.codigoRespuestaValue = codigoRespuestaValue;
        }
        public int getCodigoRespuestaValue(){
            return this.codigoRespuestaValue ;
        }
        public void setPuntosCaixaValue(String puntosCaixaValue) {
            this.puntosCaixaValue = puntosCaixaValue;
        }
        public String getPuntosCaixaValue() {
            return  puntosCaixaValue == null? "" : puntosCaixaValue;
        }
        public void setImporteOriginalValue(String importeOriginalValue){
            this.importeOriginalValue = importeOriginalValue;
        }
        public String getImporteOriginalValue(){
            return importeOriginalValue == null? "" : importeOriginalValue;
        }
        public void setDescuentoImporteValue(String descuentoImporteValue){
            this.descuentoImporteValue = descuentoImporteValue;
        }
        public String getDescuentoImporteValue(){
            return descuentoImporteValue == null? "" : descuentoImporteValue;
        }

    }

    /**
     * Looks up a sale by the id it was sent with, compared against each operation's invoice, and by
     * exact amount. It logs in first (cached terminal or full login), queries the window from five
     * minutes before to five minutes after now and walks the result pages. It returns the first
     * match, or null when nothing matches, the login or query fails or any exception is thrown.
     */
    public RedCLSTransactionData searchSaleTransaction(String transactionId, double amount){
        log("searchSaleTransaction " + transactionId + ", " + amount);

        try{

            if (listener != null)
                listener.onEventNotified( getContext().getString(R.string.STARTING_SALE_TRANSACTION_QUERY), NotificationType.LOG_MESSAGE, false);

            loginToGateway();
            RedCLSQueryData redCLSQueryData = new RedCLSQueryData(terminalData);
            RedCLSDateQueryResponse dateQueryResponse;

            long currentDate = System.currentTimeMillis();
            // 5 × 60 × 1000 = 300000 ms, so the window spans ten minutes centred on now.
            long margin = 5*60*1000; //5 minutes
            Date startDate = new Date(currentDate - margin), endDate = new Date(currentDate + margin);

            redCLSQueryData.setStartDate(startDate);
            redCLSQueryData.setEndDate(endDate);


            dateQueryResponse = RedCLSQueryManager.peticionConsultaFecha(getContext(), redCLSQueryData);

            // Status 0 means the first page arrived. Any other status, or a null response, reports
            // QUERY_FAILED and returns null.
            if (dateQueryResponse != null && dateQueryResponse.getStatus()==0){
                do {
                    int totalPages = dateQueryResponse.getTotalPages();
                    int page = dateQueryResponse.getPage();
                    List<RedCLSTransactionData> transactionDataList = dateQueryResponse.getTransactionDataList();

                    for(RedCLSTransactionData operation : transactionDataList) {
                        // Amounts are parsed and compared exactly as doubles: "21.50" matches
                        // 21.5.
                        double amountInEuros = Double.parseDouble(operation.getAmount());

                        if (amountInEuros == amount && operation.getInvoice().equals(transactionId)) {
                            if (listener != null)
                                listener.onEventNotified(getContext().getString(R.string.SALE_FOUND), NotificationType.LOG_MESSAGE, false);

                            return operation;
                        }

                    }

                    //Query the next page
                    if(page < totalPages -1){
                        // Pages count from 0: with totalPages 3, pages 0, 1 and 2 are read, and
                        // reaching page 2 (totalPages - 1) ends the search. A next page that
                        // failed ends it too.
                        redCLSQueryData.setPage(page +1);
                        dateQueryResponse = RedCLSQueryManager.peticionConsultaFecha(applicationContext, redCLSQueryData);
                        if (dateQueryResponse.getStatus() == 0)
                            continue;
                    }

                    if (listener != null)
                        listener.onEventNotified(getContext().getString(R.string.SALE_NOT_FOUND), NotificationType.LOG_MESSAGE, false);

                    return null;

                } while(true);
            }else if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.QUERY_FAILED), NotificationType.LOG_MESSAGE, false);

        } catch(Exception ex){
            log("searchSaleTransaction > (S). Exception: " + ex.getMessage());
        } finally {
            if (listener != null)
                listener.onEventNotified(getContext().getString(R.string.END_TRANSACTION_QUERY), NotificationType.LOG_MESSAGE, false);
        }

        return null;
    }

    /**
     * Builds a report with the merchant code (FUC) and current date, then the exception class and
     * message, then one line per stack frame. The merchant code is empty when no terminal is
     * cached.
     */
    private String prepareStackTraceMessage(Throwable ex) {
        log("prepareStackTraceMessage ");
        messageBuilder.delete(0, messageBuilder.length());
        StackTraceElement[] trace = ex.getStackTrace();

        String fucTerminal = (terminalData != null && terminalData.getFuc()!= null)?  terminalData.getFuc(): "";

        messageBuilder.append("COD. COMERCIO: "+ fucTerminal + ", FECHA: " + getCurrentDate() + "\n");
        messageBuilder.append(String.valueOf(ex.getClass()) + ":" + ex.getMessage() + "\n");

        for (StackTraceElement frame : trace) {
            messageBuilder.append(frame.toString() + "\n");
        }

        return messageBuilder.toString();
    }

    private String getCurrentDate() {
        log("getCurrentDate ");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    public void onTaskStart(String taskName) {

    }

    public void onTaskEnd() {

    }

    /**
     * Returns a new empty list on each call.
     */
    public List<TenderType> getSupportedTenderType() {
        log("getSupportedTenderType ");
        return new ArrayList<>();
    }

    /**
     * Stops the session refresher if there is one and, in finally, always drops the static pin pad
     * manager, so the next operation builds a new one. An error while cancelling is thrown only
     * when a listener is set.
     */
    public void close() throws ElectronicPaymentException {
        log("close ");
        try{
            if(sessionUpdater != null)
                sessionUpdater.cancelRun();
        }catch(Exception ex){
            log("close. Exception: " + ex.getMessage());
            if(listener != null)
                throw new ElectronicPaymentException(getContext().getString(R.string.CLOSING_PINPAD_CONNECTION_ERROR));
        }
        finally {
            pinpad = null;
        }
    }

    /**
     * Thread that refreshes the library session, then sleeps UPDATE_SESSION_TIME, until cancelRun
     * is called. runUpdate is read and written under the thread's own monitor so the loop sees the
     * change. Exceptions are logged and the loop continues; if updateSession throws, that pause is
     * skipped and the next refresh follows immediately.
     */
    private class SessionUpdater extends Thread {
        private boolean runUpdate = true;
        public void cancelRun(){
            synchronized (this) {
                runUpdate = false;
            }
        }
        private boolean continueUpdating(){
            synchronized (this) {
                return runUpdate;
            }
        }
       @Override
       public void run () {
           while (continueUpdating()){
               try{
                   RedCLSQueryManager.updateSession(applicationContext);
                   Thread.sleep(Servired.UPDATE_SESSION_TIME);
               } catch (Exception ex){
                   log("SessionUpdater.run. Exception: " + ex.getMessage());
               }
           }
       }
    }

    /**
     * Only status 0 counts as success; every other value, including negative ones, is a failure.
     */
    public boolean isResponseOk(int status){
        boolean ok = status == 0;
        log("isResponseOk: " + ok);
        return ok;
    }

    /**
     * Accepts an operation when its state starts with "F" and its result starts with "A", ignoring
     * case. "Finalizada" with "Autorizada" passes; "Pendiente", or a null value, fails.
     */
    public boolean validateTransaction(String state, String result){
        log("validateTransaction ");
        return ((state != null && result != null) &&
            ((state.toUpperCase(Locale.US).startsWith("F") || state.toUpperCase(Locale.US).equals("FINALIZADA")) &&
            (result.toUpperCase(Locale.US).startsWith("A") || result.toUpperCase(Locale.US).equals("AUTORIZADA"))));
    }

    /**
     * Receipt label for the operation type: Sale gives "Venta", Return gives "Abono", and any
     * other type gives an empty label.
     */
    private String getTransactionTypeLiteral(TransactionType transactionType){
        log("getTransactionTypeLiteral ");
        switch (transactionType){
            case Sale:
                return "Venta";
            case Return:
                return "Abono";
            default:
                return "";
        }
    }

    /**
     * Treats a missing flag as false.
     */
    private boolean parseBoolean(Boolean value){
        if (value == null)
            return false;
        else
            return value.booleanValue();
    }

    /**
     * Formats the library's operation date for the receipt. Trailing seconds with exactly one
     * fractional digit are removed; then a year-month-day hour:minute string is reordered as
     * day/month/two-digit year hour:minute. Input with seconds but no fraction, or with two
     * fractional digits, keeps its seconds, fails the match and yields "". Null or empty input
     * also yields "".
     */
    private String getTimeStamp(String operationDate){
        log("getTimeStamp ");
        if(operationDate == null || operationDate.isEmpty())
            return "";
        else {
            try {
                //Formato de entrada "yyyy-MM-dd HH:mm:ss.s"
                operationDate = operationDate.replaceAll(":\\d{2}\\.\\d$", "");
                // The four groups capture year, month, day and the hour:minute part; only the last
                // two digits of the year are printed.
                String pattern = "(\\d{4})-(\\d{2})-(\\d{2})\\s(\\d{2}:\\d{2})";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(operationDate);
                if (m.matches()) {
                    //Formato de salida "dd/MM/yy HH:mm"
                    return m.group(3) + "/" + m.group(2) + "/" + m.group(1).substring(2, 4) + " " + m.group(4);
                }
                else
                    return "";
            } catch(Exception ex){
                log("getTimeStamp. Exception: " + ex.getMessage());
                return "";
            }
        }
    }

    /**
     * Builds the pin pad connection settings from deviceConnection. Bluetooth (2) requires a
     * device name and throws CONFIGURATION_ERROR without one. Network (4) targets localhost port
     * 9999. Any other value uses USB with the given name, or "" when the name is null. The first
     * constructor argument is passed straight to the library.
     */
    private RedCLSConfigurationPinPadData getPinpadConfiguration(String deviceName) throws ElectronicPaymentException {
        RedCLSConfigurationPinPadData confPinpad;
        switch (deviceConnection){
            case 2: // Bluetooth
                log("getPinpadConfiguration. BLUETOOTH_CONNECTION. " + deviceName);
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.PINPAD_CONFIGURATION_BLUETOOTH_CONNECTION), NotificationType.LOG_MESSAGE, false);
                if (deviceName == null || deviceName.isEmpty()) {
                    log("getPinpadConfiguration. CONFIGURATION_ERROR");
                    throw new ElectronicPaymentException(getContext().getString(R.string.CONFIGURATION_ERROR));
                }

                confPinpad = new RedCLSConfigurationPinPadData(0, deviceName);
                break;

            case 4: // Network
                log("getPinpadConfiguration. NETWORK_CONNECTION");
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.PINPAD_CONFIGURATION_NETWORK_CONNECTION), NotificationType.LOG_MESSAGE, false);
                confPinpad = new RedCLSConfigurationPinPadData(2);
                confPinpad.setAddrDestination("localhost");
                confPinpad.setDestPort(9999);
                break;

            default: // USB
                log("getPinpadConfiguration. USB_CONNECTION. ");
                if (listener != null)
                    listener.onEventNotified(getContext().getString(R.string.PINPAD_CONFIGURATION_USB_CONNECTION), NotificationType.LOG_MESSAGE, false);
                confPinpad = new RedCLSConfigurationPinPadData(1, (deviceName == null)? "": deviceName);
                break;
        }
        return confPinpad;
    }

    /**
     * Returns the first terminal whose number and merchant code equal the configured values
     * exactly as strings, or null. Here "007" does not match "7", unlike the numeric comparison in
     * requestTransparentLoginAccess.
     */
    private RedCLSTerminalData getTerminal(List<RedCLSMerchantData> merchantDataList, String expectedTerminal, String expectedCommerceCode){
        for(RedCLSMerchantData md: merchantDataList){
            for(RedCLSTerminalData td: md.getTerminalList()){
                String terminal = td.getTerminal();
                String commerceCode = td.getFuc();

                if (terminal.equals(expectedTerminal) && commerceCode.equals(expectedCommerceCode)){
                    log("getTerminal: Ok");
                    return td;
                }
            }
        }
        log("getTerminal: NULL");
        return null;
    }

    /**
     * Maps a library status to a localized string resource. Any code not listed, for example 34 or
     * 1019, returns the fixed text "Operación cancelada por el usuario". Callers that fall back to
     * the library's message when this text is empty therefore depend on the resource values.
     */
    private String getErrorMessage(int errorCode){
        switch(errorCode){
            case 0:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_OK);
            case 1:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_ACCESSO_DATOS);
            case 4:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_MISSING_PARAMETERS);
            case 11:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_WRONG_SIGNATURE);
            case 24:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_FORMATO_RESP_XML_INCORRECTO);
            case 25:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD);
            case 26:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA);
            case 27:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR);
            case 28:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_USER_BLOQUEADO);
            case 30:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_DC_NO_VALIDO);
            case 31:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_APLICACION);
            case 32:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_VERSION_NO_VALIDA);
            case 41:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_INDETERMINATE_ERROR);
            case 42:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_INCORRECT_ACTUAL_PASSWORD);
            case 43:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_INCORRECT_NEW_PASSWORD);
            case 44:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_INCORRECT_USER);
            case 45:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_TAXFREE);
            case 60:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_NO_VALID_PETITION);
            case 78:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_STATUS_KO_OPERACION_FALLIDA);
            case 117:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_pinIncorrecto);
            case 328:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_SIS0057);
            case 353:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_SIS0327);
            case 424:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_XML0024);
            case 517:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_PAY018);
            case 518:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_PAY019);
            case 521:
                    return getContext().getString(R.string.RED_CLS_ERROR_CODES_PAY022);
            case 1004:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_noInternetConnection);
            case 1005:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_unrealizedOperation);
            case 1006:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_transactionDeniedInPinPad);
            case 1007:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_signatureTooBig);
            case 1008:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_genericError);
            case 1009:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_communicationWithPinPadFailed);
            case 1010:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_communicationWithWebServiceFailed);
            case 1011:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_malformedPinPadResponse);
            case 1012:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_malformedPinPadConfirmation);
            case 1013:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_unInitializedPinpad);
            case 1014:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_incorrectSignatureValidation);
            case 1015:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_invalidSelectionDccCurrency);
            case 1016:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_unInitializedPinpadByFailedUptade);
            case 1017:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_unInitializedPinpadByFailedTDES);
            case 1018:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_pinpadInitializationNotFinished);
            case 1020:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_invalidPUPVersion);
            case 1021:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_serverResponseWithError);
            case 1022:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_invalidTerminalForOperation);
            case 1023:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_terminalWithoutPermissionForOperation);
            case 1024:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_creditCardNotValid);
            case 1025:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_misApplication);
            case 1026:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_misCodeDeferPayment);
            case 1027:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_rejectedSWAutoDownload);
            case 1028:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_rejectedSWAutoDownloadByTimeout);
            case 1055:
                    return getContext().getString(R.string.RED_DENIED_CLS_ERROR_CODES_noManualEntryEnabled);
            default:
                    return "Operación cancelada por el usuario";
        }
    }

    /**
     * Maps a gateway refusal code (CodigoRespuesta) to its text. 107 and 167 share one literal, as
     * do 202, 208 and 209. Unknown codes give "", so messages built with it then end after their
     * prefix.
     */
    private String getRefusalLiteral(int refusalCode){
        switch (refusalCode) {
            case 104:
                return getContext().getString(R.string.REFUSAL_LITERAL_104);

            case 112:
                return getContext().getString(R.string.REFUSAL_LITERAL_112);

            case 114:
                return getContext().getString(R.string.REFUSAL_LITERAL_114);

            case 116:
                return getContext().getString(R.string.REFUSAL_LITERAL_116);

            case 117:
                return getContext().getString(R.string.REFUSAL_LITERAL_117);

            case 118:
                return getContext().getString(R.string.REFUSAL_LITERAL_118);

            case 119:
                return getContext().getString(R.string.REFUSAL_LITERAL_119);

            case 120:
                return getContext().getString(R.string.REFUSAL_LITERAL_120);

            case 121:
                return getContext().getString(R.string.REFUSAL_LITERAL_121);

            case 122:
                return getContext().getString(R.string.REFUSAL_LITERAL_122);

            case 123:
                return getContext().getString(R.string.REFUSAL_LITERAL_123);

            case 124:
                return getContext().getString(R.string.REFUSAL_LITERAL_124);

            case 125:
                return getContext().getString(R.string.REFUSAL_LITERAL_125);

            case 126:
                return getContext().getString(R.string.REFUSAL_LITERAL_126);

            case 167:
                return getContext().getString(R.string.REFUSAL_LITERAL_107_167);

            case 101:
                return getContext().getString(R.string.REFUSAL_LITERAL_101);

            case 102:
                return getContext().getString(R.string.REFUSAL_LITERAL_102);

            case 106:
                return getContext().getString(R.string.REFUSAL_LITERAL_106);

            case 107:
                return getContext().getString(R.string.REFUSAL_LITERAL_107_167);

            case 109:
                return getContext().getString(R.string.REFUSAL_LITERAL_109);

            case 110:
                return getContext().getString(R.string.REFUSAL_LITERAL_110);

            case 129:
                return getContext().getString(R.string.REFUSAL_LITERAL_129);

            case 130:
                return getContext().getString(R.string.REFUSAL_LITERAL_130);

            case 160:
                return getContext().getString(R.string.REFUSAL_LITERAL_160);

            case 161:
                return getContext().getString(R.string.REFUSAL_LITERAL_161);

            case 201:
                return getContext().getString(R.string.REFUSAL_LITERAL_201);

            case 202:
            case 208:
            case 209:
                return getContext().getString(R.string.REFUSAL_LITERAL_202_208_209);

            case 187:
                return getContext().getString(R.string.REFUSAL_LITERAL_187);

            case 198:
                return getContext().getString(R.string.REFUSAL_LITERAL_198);

            case 204:
                return getContext().getString(R.string.REFUSAL_LITERAL_204);

            case 180:
                return getContext().getString(R.string.REFUSAL_LITERAL_180);

            case 181:
                return getContext().getString(R.string.REFUSAL_LITERAL_181);

            case 182:
                return getContext().getString(R.string.REFUSAL_LITERAL_182);

            case 183:
                return getContext().getString(R.string.REFUSAL_LITERAL_183);

            case 184:
                return getContext().getString(R.string.REFUSAL_LITERAL_184);

            case 185:
                return getContext().getString(R.string.REFUSAL_LITERAL_185);

            case 190:
                return getContext().getString(R.string.REFUSAL_LITERAL_190);

            case 191:
                return getContext().getString(R.string.REFUSAL_LITERAL_191);

            case 192:
                return getContext().getString(R.string.REFUSAL_LITERAL_192);

            case 193:
                return getContext().getString(R.string.REFUSAL_LITERAL_193);

            case 194:
                return getContext().getString(R.string.REFUSAL_LITERAL_194);

            case 195:
                return getContext().getString(R.string.REFUSAL_LITERAL_195);

            case 206:
                return getContext().getString(R.string.REFUSAL_LITERAL_206);

            case 207:
                return getContext().getString(R.string.REFUSAL_LITERAL_207);

            case 210:
                return getContext().getString(R.string.REFUSAL_LITERAL_210);

            case 280:
                return getContext().getString(R.string.REFUSAL_LITERAL_280);

            case 290:
                return getContext().getString(R.string.REFUSAL_LITERAL_290);

            case 912:
                return getContext().getString(R.string.REFUSAL_LITERAL_912);

            default:
                return "";

        }
    }

    /**
     * Extracts the first ResultadoOperacion element for logging. When there is none, the whole XML
     * is returned, and null or empty input gives "null". The pattern is compiled without DOTALL,
     * so an element spanning several lines does not match and the full text is returned.
     */
    private String parseResponse(String xmlResponse){
        log("parseResponse "+ xmlResponse);
        if(xmlResponse == null || xmlResponse.isEmpty())
            return "null";
        else{
            try{
                String regex = "<ResultadoOperacion>.*?</ResultadoOperacion>";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(xmlResponse);
                if (m.find()) {
                    return m.group();
                }
                else
                    return xmlResponse;
            } catch(Exception ex) {
                log("parseResponse. Exception: " +  ex.getMessage());
                return "null";
            }
        }
    }

    /**
     * True when gatewayName equals Gateway.Servired by enum name or by getName(). This enables
     * tax-free processing and the reward receipt lines.
     */
    private boolean isComerciaGlobalPaymentsInstance(){
        log("isComerciaGlobalPaymentsInstance ");
        return (configuration != null && configuration.gatewayName != null &&
                    (Gateway.Servired.name().equals(configuration.gatewayName)
                    || Gateway.Servired.getName().equals(configuration.gatewayName)));
    }

    /**
     * Changes the locale of the current context's resources in place, which affects every later
     * string lookup made through getContext.
     */
    public void setLocale(String lang) {
        Context context = getContext();
        Resources res = context.getResources();

        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang));
        res.updateConfiguration(conf, dm);
    }

    /**
     * Prints to standard output with nesting. A message containing "(S)" drops four spaces of
     * indent before printing; one containing "(E)" adds four spaces after printing. As a result
     * "sale > (E)." and "sale > (S)." print at the same depth. The prefix resets once it exceeds
     * 40 characters.
     */
    private void log(String logMessage){
        if(logMessage.contains("(S)") && incSpaces.length()>3)
            incSpaces= incSpaces.substring(4);

        logMessage = "Servired." + logMessage;
        System.out.println(incSpaces+logMessage);

        if(logMessage.contains("(E)"))
            incSpaces += "    ";

        if(incSpaces.length() > 40)
            incSpaces = "";
    }

    /**
     * Library callbacks for choosing the DCC currency and a deferred payment. Both return null
     * without asking the user.
     */
    @Override
    public String seleccionMonedaPagoDCC(RedCLSDccSelectionData result) {
        return null;
    }

    @Override
    public String selectionDeferPayment(RedCLSDeferPaymentData result) {
        return null;
    }
}
