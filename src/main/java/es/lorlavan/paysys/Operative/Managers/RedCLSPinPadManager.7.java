/*
 * Drives a card pin pad through request and reply message exchanges. Each operation builds a
 * message with RedCLSPupGenerationManager and loads the message ids it will accept into the shared
 * expectedCodes list. It then sends and waits with sendAndWaitFor or readExpectedMessage, decodes
 * the reply with responseProcess and parseIdField, and branches on numeric state fields. When a
 * host decision is needed, card data goes to remote calls: RedCLSRefundManager, or
 * dispatchOperation with the session from generation. A null generation makes public operations
 * return code 1013, and cerrarConexiones resets it to null. Failures come back inside response
 * objects carrying a coded exception instead of being thrown.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.BroadcastReceiver;
import android.content.Context;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class RedCLSPinPadManager {
        
    /**
     * Supplies the Android Context used for unregistering the receiver, for offline authorization
     * checks and for refund requests.
     */
    private final RedCLSPinPadInterface pinPadInterface;

    private final String className = this.getClass().getName();

    /**
     * Outcome of the last offline authorization, where 0 means authorized; each path of
     * sendOfflineAuthorization overwrites it.
     */
    private int authorizationResult;
    private final int retryLimit;
    /**
     * Shared scratch list of accepted message ids. It is cleared and refilled before every wait so
     * that ids from an earlier step are not accepted by a later one.
     */
    private ArrayList<Integer> expectedCodes = new ArrayList<>();

    /**
     * Passed unchanged to TpvLibUtils.isOperationAuthorizedOffline to decide whether an offline
     * result counts as authorized.
     */
    private int canAuthorizeOffline;

    /**
     * Earlier pad response; devolucionSinOriginal reads numserie, fabricante and clavepista from
     * it, so it must already hold that response before a refund.
     */
    private String lastResponse;

    private String divisasConfirmed;

    /**
     * Unregistered as the first step of cerrarConexiones.
     */
    private final BroadcastReceiver bluetoothReceiver;
    
    private final RedCLSConnectionPinPad connectionPinPad;
    /**
     * Created in connectWithPinPad; if creation throws, it keeps its previous value.
     */
    private RedCLSiTPVPCConection iTPVPCConnection;
    private RedCLSTerminalData terminalData;
    /**
     * Provides message builders and the session id for host calls; cerrarConexiones resets it to
     * null, after which operations report the pad as not initialised.
     */
    private RedCLSiTPVPCGeneration generation;
    /**
     * Receives the currency-selection literals copied in parseOperativeWithCardResponse, so it
     * must be non-null before that method runs.
     */
    private RedCLSDccSelectionData dccSelection;

    /**
     * Result of checkIdleState: 0 allows closing the connection, and -2 keeps the wait loop in
     * cerrarConexiones spinning.
     */
    int idleStateValue;
    /**
     * Set only when the close actually runs; otherwise it keeps its earlier value, which is why
     * the final check also requires idleStateValue 0.
     */
    int closeResult;
    int ackCounter;

    /**
     * Concatenates the FUC, the terminal id and the PUP version (passed through
     * completarCerosIzquierda with widths 2 and 3) and a yyMMddHHmm timestamp. For example,
     * terminal "1" and version 202 give fuc + "01" + "202" + ten digits + ".txt".
     */
    private String buildFileName() {
        int pupVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
        // The timestamp only goes down to the minute, so two names built within the same minute
        // for the same terminal and version are identical.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
        Date currentDate = new Date();
        return terminalData.getFuc() + RedCLSPupUtils.completarCerosIzquierda(terminalData.getTerminal(), 2) + RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pupVersion), 3) + formatter.format(currentDate) + ".txt";
    }

    /**
     * Gets the total offline operations num pending
     *
     * @param context Calling activity's context
     *
     * @return pending operations counter
     */
    public static int getNumberOfPendingOfflineOperations(Context context) {

        // Every line of every file in the app's external "mPosOfflineOperations" folder counts as
        // one pending operation, so an empty folder gives 0.
        int counterOfflineOperations = 0;
        String folderPath = "mPosOfflineOperations";
        // getExternalFilesDir creates the app-specific folder if it does not exist yet.
        File folderOfflineOperations = context.getExternalFilesDir(folderPath);
        File[] listFiles = RedCLSiTPVPCUtils.getListFiles(folderOfflineOperations);

        for (File iT : listFiles
        ) {
            // Adds each file's line count to the running total; for example, files with 3 and 5
            // lines give 8.
            counterOfflineOperations += TpvLibUtils.readFileNumberLines(iT);
        }
        return counterOfflineOperations;
    }

    private RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    /**
     * Wraps dataField between fixed text, sends it as MSG1004 and waits for 1014. It then sends a
     * fixed headerless reply and reads either a 100 or a 102 and finishes the matching exchange.
     * Returns the received 100/102 message only when authorizationResult ends at 0, otherwise
     * null, so callers must check for null.
     */
    private byte[] sendOfflineAuthorization(String dataField) throws RedCLSProcesoErroneoException {

        String authData = "10040020" + dataField + "02";
        byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), authData);

        // Only 1014 is accepted while waiting for the reply to MSG1004.
        expectedCodes.clear();
        expectedCodes.add(1014);
        sendAndWaitFor(msg1004, expectedCodes);

        // Sent without waiting, because its answer is collected by the readExpectedMessage call
        // below.
        String data = "0110002200000001%%@000";
        byte[] authenticationResponseMessage = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(data, false);
        connectionPinPad.sendMessage(authenticationResponseMessage);

        expectedCodes.clear();
        // ACK
        expectedCodes.add(100);
        expectedCodes.add(102);
        // Only reads and does not send, because the message it answers was already sent just
        // above.
        byte[] mensajeRecibido = readExpectedMessage(expectedCodes);
        String strMsgRsp = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
        int idMsgRcv = parseIdField(strMsgRsp);

        // The two reply ids need different endings: 100 needs a final message answered by 101 plus
        // a 0111 acknowledgement, while 102 is closed with a single fixed reply.
        if (idMsgRcv == 100) {
            byte[] enviarMensaje;
            // requireNonNull throws an unchecked NullPointerException when the field is missing,
            // and that exception is not covered by the method's declared exception.
            String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estado"));
            // estado 0 only means the pad accepted; isOperationAuthorizedOffline still decides the
            // result, so authorizationResult can be non-zero here, and any other estado gives
            // 1005.
            if (Integer.parseInt(estado) == 0) {
                //Authorization ACK
                authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), strMsgRsp, canAuthorizeOffline, true);
                // The final offline message is built from the 100 message just received.
                enviarMensaje = buildOfflineFinalMsg(mensajeRecibido);

                //Sending offline final message
                expectedCodes.clear();
                expectedCodes.add(101);
                // The pad must answer with 101 before the payment acknowledgement is sent.
                sendAndWaitFor(enviarMensaje, expectedCodes);
                // Payment ACK
                enviarMensaje = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, "");
                connectionPinPad.sendMessage(enviarMensaje);
            } else {
                authorizationResult = 1005;
            }
        } else if (idMsgRcv == 102) {
            String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estado"));
            if (Integer.parseInt(estado) == 0) {
                //Authorization ACK
                authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), strMsgRsp, canAuthorizeOffline, true);
                // Accepted case; this reply differs from the rejection reply below in a single
                // digit.
                data = "011200160001@000";
                authenticationResponseMessage = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(data, false);
                connectionPinPad.sendMessage(authenticationResponseMessage);

            } else {
                data = "011200160000@000";
                authenticationResponseMessage = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(data, false);
                connectionPinPad.sendMessage(authenticationResponseMessage);
                // A rejection on the 102 path is recorded as -17, which makes the method return
                // null.
                authorizationResult = -17;
            }
        }
        return authorizationResult == 0 ? mensajeRecibido : null;

    }

    /**
     * Copies each currency-selection literal from the response XML into dccSelection, then builds
     * the response from the same string.
     */
    private RedCLSOperativeWithCardResponse parseOperativeWithCardResponse(String response) {

        dccSelection.setLiteralLinLitTrans(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitTrans"));
        dccSelection.setLiteralLinMarkUp(RedCLSXmlParser.parserCampoRespuesta(response, "LinMarkUp"));
        dccSelection.setLiteralLinCambio(RedCLSXmlParser.parserCampoRespuesta(response, "LinCambio"));
        dccSelection.setLiteralLinLitComision(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitComision"));
        dccSelection.setLiteralLinMarca(RedCLSXmlParser.parserCampoRespuesta(response, "LinMarca"));
        dccSelection.setLiteralLinLitEntidad(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitEntidad"));
        dccSelection.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitInfCambio"));
        dccSelection.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitDivisa"));
        dccSelection.setDecTasaDivisa(RedCLSXmlParser.parserCampoRespuesta(response, "DecTasaDivisa"));
        dccSelection.setBanco(RedCLSXmlParser.parserCampoRespuesta(response, "Banco"));
        dccSelection.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(response, "DiferencialCambio"));
        dccSelection.setTasaCambio(RedCLSXmlParser.parserCampoRespuesta(response, "TasaCambio"));
        dccSelection.setImporteEnDivisa(RedCLSXmlParser.parserCampoRespuesta(response, "ImporteDivisa"));
        dccSelection.setCodISODivisa(RedCLSXmlParser.parserCampoRespuesta(response, "CodigoDivisa"));

        // The logged object is a separate instance from the one returned, and both are parsed from
        // the same response.
        Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(response).toString());
        return new RedCLSOperativeWithCardResponse(response);
    }

    /**
     * Stops the receiver and checks the idle state on a worker thread. join waits for that thread,
     * so idleStateValue holds its result before the loop below runs. Returns "0" only when the pad
     * is idle and the close succeeds, otherwise "-1".
     */
    public RedCLSCloseConnectionPinPadResponse cerrarConexiones() {
        Logger.writeToFile("CerrarConexiones");
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; the catch below then skips the idle check, and idleStateValue keeps its
            // earlier value.
            pinPadInterface.getContext().unregisterReceiver(bluetoothReceiver);
            Thread idleStateChecker = new Thread(() -> idleStateValue = checkIdleState());
            idleStateChecker.start();
            try {
                idleStateChecker.join();
            } catch (InterruptedException e) {
                Log.e("Thread interrupted", e.getMessage());
            }
        } catch (Exception exception) {
            Log.e("Exception closing connection", exception.getMessage(), exception);
            Logger.writeToFile("Exception closing connection");
        }
        // Clearing generation makes later operations return 1013 until the pad is initialised
        // again.
        generation = null;
        clearTransactionFields();
        long timeoutMillis = 5000;
        long startTime = System.currentTimeMillis();
        // Spins only while idleStateValue is -2, and gives up after 5000 ms.
        while (idleStateValue == -2 ) {
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                Log.e("Timeout", "estadoReposoValue no cambió en el tiempo esperado");
                Logger.writeToFile("estadoReposoValue no cambió en el tiempo esperado");
                break;
            }
        }

        // The connection is closed only when the pad reports idle (0).
        if (connectionPinPad != null && idleStateValue == 0) {
            closeResult = connectionPinPad.closeConnection();
        } else {
            Log.e("Connection error", "conectionPinPad es null o estadoReposoValue no es 0");
            Logger.writeToFile("conectionPinPad es null o estadoReposoValue no es 0");
        }

        RedCLSCloseConnectionPinPadResponse response;
        // Both values must be 0; for example, idle 0 with closeResult 3 gives "-1".
        if (closeResult == 0 && idleStateValue == 0) {
            response = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));
        } else {
            response = new RedCLSCloseConnectionPinPadResponse(Integer.toString(-1));
        }
        Log.e("close response", response.toString());
        Logger.writeToFile("cerrarConexiones: " + response.toString());
        return response;
    }

    /**
     * Connection with PinPad
     */
    public void connectWithPinPad() {
        // Opens the device link first, then builds the iTPVPC connection from the endpoint URLs
        // and terminalData, so terminalData must be set beforehand. A failure there is only
        // logged.
        connectionPinPad.connectWithDevice();
        try {
            iTPVPCConnection = new RedCLSiTPVPCConection(Endpoints.getITPVPCUrl().toString(), Endpoints.getNameSpaceUrl().toString(), terminalData);
        } catch (RedCLSProcesoErroneoException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            Logger.writeToFile("Exception connecting pinpad: " + stackTrace);
            Log.e(this.className, e.getMsgReturn());
        }
    }

    /**
     * Sends a refund without an original operation request
     * @param amount refund amount
     * @param invoice refund invoice num
     * @return refund request response
     */
    public RedCLSRefundResponse devolucionSinOriginal(final double amount, final String invoice) {

        // A null generation means no initialisation has happened since the last close, so no
        // message is sent.
        if (generation == null) {
            return new RedCLSRefundResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        RedCLSProcesoErroneoException error = null;
        byte[] mensajeRecibido;
        byte[] enviarMensaje;

        try {

            //Sends a new order to the PinPad
            enviarMensaje = RedCLSPupGenerationManager.MSG1001(connectionPinPad.getConfigurationPinPad(), 1, String.valueOf((int) (amount * 100)), "");
            expectedCodes.clear();
            expectedCodes.add(1011);
            // Only 1011 is accepted; any other id skips the switch and ends in the generic 1008
            // failure.
            mensajeRecibido = sendAndWaitFor(enviarMensaje, expectedCodes);
            String strMsgRsp = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
            int idMsgRcv = parseIdField(strMsgRsp);

            if (idMsgRcv == 1011) {

                String state = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estadolectura"));

                // A non-numeric reading state is reported as an unexpected message with code 1009.
                if (!RedCLSiTPVPCUtils.isNumeric(state)) {
                    throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseIdField(strMsgRsp) + ") no esperado, se esperaba un 1010", 1009);
                }

                int estado = Integer.parseInt(state);
                int iTmp;
                int pinpadVersion;
                String xmlTmp = "";


                // Only 0 goes on to read the card; 1, 2, 3 and 9 set specific 1009 errors. Any
                // other value leaves error null, which leads to the 1008 response.
                switch (estado) {
                    case 0:
                        //Estado OK
                        expectedCodes = new ArrayList<>();
                        expectedCodes.clear();
                        expectedCodes.add(300);
                        expectedCodes.add(200);
                        // 300 is a card read and 200 is manual entry, the only two replies handled
                        // here.
                        mensajeRecibido = readExpectedMessage(expectedCodes);

                        String strMsgRecibido = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
                        idMsgRcv = parseIdField(strMsgRecibido);

                        switch (idMsgRcv) {
                            case 300:
                                //Se ha recibido por parte del PinPad el Id 300 (TARJETA LEIDA)
                                iTmp = 0;

                                pinpadVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
                                // Only these PUP versions carry an estado field on the 300
                                // message; for all others iTmp stays 0 and the default branch
                                // runs.
                                if ((pinpadVersion == 184)
                                        || (pinpadVersion == 185)
                                        || (pinpadVersion == 186)
                                        || (pinpadVersion == 187)
                                        || (pinpadVersion == 190)
                                        || (pinpadVersion == 191)
                                        || (pinpadVersion == 202)) {
                                    xmlTmp = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "estado"));
                                    iTmp = Integer.parseInt(xmlTmp);
                                }
                                // The default branch (including 0) acknowledges and builds the
                                // refund; 1 is an invalid card and 2 a cancellation, and both put
                                // the pad down.
                                switch (iTmp) {
                                    default:
                                        // The 300 message is acknowledged with 0310 before the
                                        // refund data is built.
                                        enviarMensaje = RedCLSPupGenerationManager.MSG0310(connectionPinPad.getConfigurationPinPad(), 1, "");
                                        connectionPinPad.sendMessage(enviarMensaje);

                                        pinpadVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
                                        iTmp = pinpadVersion;

                                        // Picks the version tag: 18 for this group, 20 for 202,
                                        // and the raw version for anything else. Version 202
                                        // therefore adds "0220" to the data, and version 150 adds
                                        // "02150".
                                        if ((pinpadVersion == 184)
                                                || (pinpadVersion == 185)
                                                || (pinpadVersion == 186)
                                                || (pinpadVersion == 187)
                                                || (pinpadVersion == 190)
                                                || (pinpadVersion == 191)) {
                                            iTmp = 18;
                                        }
                                        if (pinpadVersion == 202) {
                                            iTmp = 20;
                                        }
                                        // The refund data is numserie, fabricante and clavepista
                                        // from lastResponse, then "02" and the tag, then the hex
                                        // of the 300 message without its headers.
                                        xmlTmp = RedCLSXmlParser.parserCampoRespuesta(lastResponse, "numserie")
                                                + RedCLSXmlParser.parserCampoRespuesta(lastResponse, "fabricante")
                                                + RedCLSXmlParser.parserCampoRespuesta(lastResponse, "clavepista")
                                                + "02" + iTmp
                                                +
                                                RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(mensajeRecibido));

                                        new RedCLSRefundManager();
                                        RedCLSTransactionData transactionData = new RedCLSTransactionData();
                                        transactionData.setAmount(amount);
                                        transactionData.setInvoice(invoice);
                                        RedCLSRefundData refundData = new RedCLSRefundData(terminalData, transactionData, xmlTmp);
                                        // The host's refund result is returned directly.
                                        return RedCLSRefundManager.peticionDevolucionSinOriginal(pinPadInterface.getContext(), refundData);


                                    case 1:
                                        error = new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                                        putPinPadDown();
                                        return new RedCLSRefundResponse(error);

                                    case 2:
                                        error = new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005);
                                        putPinPadDown();
                                        return new RedCLSRefundResponse(error);
                                }
                            // Manual entry is acknowledged with 0210 and then refused with 1009,
                            // which the catch below turns into the response.
                            case 200:
                                enviarMensaje = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                                connectionPinPad.sendMessage(enviarMensaje);

                                error = new RedCLSProcesoErroneoException("Actualmente no se permite la entrada manual para este tipo de operativa", 1009);
                                throw error;
                        }
                        // Reached only when the reply is neither 300 nor 200.
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        break;
                    case 1:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        break;
                    case 2:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
                        break;
                    case 3:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);
                        break;
                    case 9:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
                        break;
                }
            }
        } catch (RedCLSProcesoErroneoException exception) {
            // Every coded failure, including those thrown by the send and read helpers, becomes
            // the refund response instead of escaping.
            error = exception;
        }
        if (error != null) {
            return new RedCLSRefundResponse(error);
        }
        // Reached when the reply was not 1011 or its reading state was not one of the listed
        // values.
        return new RedCLSRefundResponse(RedCLSErrorCodes.getExceptionFromCode(1008, "No se ha podido realizar la devolución"));
    }

    /**
     * Sends MSG1003 with the store's proprietary data and the timeout, then waits for 1013 and the
     * 320 card message. Specific unencrypted BINs are answered locally from the track data; all
     * other cards go to the host, and success there depends on the host reply containing Pista2.
     */
    public RedCLSReadPrivateCardResponse identificacionTarjetaPrivada(final int timeoutSeconds, final RedCLSOperativeWithCardData store) {

        if (generation == null) {
            return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        try {

            byte[] enviarMensaje = RedCLSPupGenerationManager.MSG1003(connectionPinPad.getConfigurationPinPad(), store.getProprietaryData(), timeoutSeconds, null);
            expectedCodes.clear();
            expectedCodes.add(1013);
            byte[] mensajeRecibido = sendAndWaitFor(enviarMensaje, expectedCodes);
            String strMsgRsp = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
            int idMsgRcv = parseIdField(strMsgRsp);

            // Any id other than 1013 is thrown as 1009 and turned into the response by the catch
            // at the end.
            if (idMsgRcv != 1013) {
                Logger.writeToFile("El mensaje recibido no es el esperado: " + parseIdField(strMsgRsp));
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseIdField(strMsgRsp) + ") no esperado, se esperaba un 1010", 1009);
            }

            String state = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estadolectura"));

            // A non-numeric reading state is treated as an invalid card (1024), not as a message
            // error.
            if (!RedCLSiTPVPCUtils.isNumeric(state)) {
                return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
            }

            int estado = Integer.parseInt(state);
            // Only 0 goes on; 1, 3 and 9 map to their 1009 errors, and every other value maps to
            // 1024.
            switch (estado) {
                case 0:
                    break;
                case 1:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009));
                case 3:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009));
                case 9:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009));
                default:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
            }

            // Waits for the card read message from the PinPad
            ArrayList<Integer> expectedFields = new ArrayList<>();
            expectedFields.clear();
            expectedFields.add(320);
            byte[] cardMessage = readExpectedMessage(expectedFields);
            String strMsgRecibido = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), cardMessage);
            if (parseIdField(strMsgRecibido) != 320) {
                return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
            }

            String cardState = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "estado"));
            int intEstado = Integer.parseInt(cardState);
            // State 1 acknowledges with 0330 and rejects the card; state 2 is a cancellation;
            // every other state acknowledges and continues.
            switch (intEstado) {
                case 1:
                    enviarMensaje = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(enviarMensaje);
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));

                case 2:
                    // A failure to put the pad down is only logged, so the cancellation result is
                    // still returned.
                    try {
                        putPinPadDown();
                    } catch (RedCLSProcesoErroneoException exception) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("LecturaPrivada - Operación cancelada", 1005));
                default:
                    enviarMensaje = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(enviarMensaje);
            }

            // cifrado and bin must both be present and cifrado must be numeric, otherwise an
            // unchecked exception escapes the catch below.
            String cifrado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "cifrado"));
            int intCifrado = Integer.parseInt(cifrado);
            String cardBin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "bin"));
            // The pad is put down before either the local or the host path runs; a failure here is
            // only logged.
            try {
                putPinPadDown();
            } catch (RedCLSProcesoErroneoException exception) {
                Log.w(className, "Can't put PinPad down");
            }
            int iTmp = 0;
            // Unencrypted cards with one of these two BINs are answered locally with code "099",
            // without any host call.
            if ((intCifrado == 0) && (cardBin.equals("600833") || cardBin.equals("600841"))) {
                String pista1Tmp = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "pista1");
                String pista2Tmp = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "pista2");
                String iTmpCad = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "tipotarjeta");
                if (RedCLSiTPVPCUtils.isNumeric(iTmpCad)) {
                    iTmp = Integer.parseInt(iTmpCad);
                }

                // Remaps tipotarjeta: 3 becomes 2, 4 becomes 3 and 1 becomes 4, and other values
                // stay unchanged. A non-numeric value stays 0; for example, "4" gives 3.
                if (iTmp == 3) {
                    iTmp = 2;
                } else if (iTmp == 4) {
                    iTmp = 3;
                } else if (iTmp == 1) {
                    iTmp = 4;
                }

                // contains matches the text anywhere in the message, not only a field named peta.
                if (strMsgRecibido.contains("peta")) {
                    String peta = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "peta");
                    Map<String, String> tags = new TagsEMVParser().parse(peta);
                    // An empty tag map is only logged; the response is still built with empty EMV
                    // data.
                    if (tags.isEmpty()) {
                        Logger.writeToFile("No estan llegando tagsEMV.");
                    }
                    RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(tags);
                    RedCLSReadPrivateCardResponse respuestaLecturaTarjetaPrivadaEMV = new RedCLSReadPrivateCardResponse("099", pista1Tmp, pista2Tmp, true, false, iTmp, datosEMV);
                    Logger.writeToFile("respuesta lectura tarjeta privada: " + respuestaLecturaTarjetaPrivadaEMV.toString());
                    return respuestaLecturaTarjetaPrivadaEMV;
                }

                RedCLSReadPrivateCardResponse respuestaLecturaTarjetaPrivada = new RedCLSReadPrivateCardResponse("099", pista1Tmp, pista2Tmp, true, false, iTmp);
                Logger.writeToFile("respuesta lectura tarjeta privada: " + respuestaLecturaTarjetaPrivada.toString());
                return respuestaLecturaTarjetaPrivada;
            }

            // Host path: the card message without headers is wrapped in an iTPVPC 0300 request and
            // sent with the current session id.
            String oper = generation.MSG_iTPVPC_0300(RedCLSPupUtils.recuperaMsgSinCabeceras(cardMessage));
            String responseInternalPrivateCard = dispatchOperation("trataOperacionPinPad", "datosOperXML", oper, generation.getIdSesion());

            if (responseInternalPrivateCard.contains("Pista2")) {
                // Prefixing "" turns a missing field into the text "null" instead of a null
                // reference.
                String Pista1tmp = "" + RedCLSXmlParser.parserCampoRespuesta(responseInternalPrivateCard, "Pista1");
                String Pista2tmp = "" + RedCLSXmlParser.parserCampoRespuesta(responseInternalPrivateCard, "Pista2");
                String ECI = RedCLSXmlParser.parserCampoRespuesta(responseInternalPrivateCard, "TarjetaPrivadaECI");

                // Unlike the local path, tipotarjeta is passed on here without remapping.
                String iTmpCad = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "tipotarjeta");
                if (RedCLSiTPVPCUtils.isNumeric(iTmpCad)) {
                    iTmp = Integer.parseInt(iTmpCad);
                }

                RedCLSReadPrivateCardResponse responseReadPrivateCard = new RedCLSReadPrivateCardResponse(ECI, Pista1tmp, Pista2tmp, true, true, iTmp);
                Logger.writeToFile("respuesta lectura tarjeta privada: " + responseReadPrivateCard.toString());
                return responseReadPrivateCard;

            }

        } catch (RedCLSProcesoErroneoException exception) {
            return new RedCLSReadPrivateCardResponse(exception);
        }
        // Reached when the host reply has no Pista2, which is reported as an invalid card.
        RedCLSProcesoErroneoException error = new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
        return new RedCLSReadPrivateCardResponse(error);
    }

    public RedCLSInitPinPadResponse inicializarPinPad() {
        // Delegates to the overload with an empty string.
        return inicializarPinPad("");
    }

}
