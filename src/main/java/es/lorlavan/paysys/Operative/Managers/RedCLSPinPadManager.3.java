/*
 * Runs the PIN pad side of a card operation: it reads the pad's reply, branches on its numeric
 * message id, and either forwards the data to an iTPVPC server or, when offline work is allowed
 * and there is no connection, decides locally and appends a record to an offline file. Replies are
 * awaited through helpers that read or resend at most twice and then throw error 1009. Several
 * fields are shared across methods: expectedCodes is cleared and refilled before each exchange,
 * generation is built from the first response read, and logFile changes when a file fills up.
 * processOfflineResponse must set authorizationResult and canAuthorizeOffline before
 * buildOfflineFinalMsg reads them to choose between the accepted and the denied message.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

public class RedCLSPinPadManager {

    /**
     * Runtime class name, used as the log tag in several methods.
     */
    private final String className = getClass().getName();
    /**
     * Folder where writeOfflineEntry creates a new offline file once the current logFile holds 100
     * or more lines.
     */
    private final File offlineDirectory;
    private final RedCLSConnectionPinPad connectionPinPad;
    private final RedCLSPinPadInterface pinPadInterface;
    private final int pinPadMode;
    /**
     * Current offline record file; writeOfflineEntry appends to it and replaces it when it is
     * full, and its line count numbers the next record.
     */
    private File logFile;
    /**
     * When non-null, sendPinPadMsg0070 forwards the pad's own 0070 bytes instead of building one;
     * that method resets it to null after each use.
     */
    private String displayMessage;
    /**
     * Header line written first into every new or empty offline file.
     */
    private String initMessage;
    private int currency;
    /**
     * When false, every branch of processOperationResponse goes online whatever the connectivity;
     * offline handling needs this true and no connection.
     */
    private boolean canOperateOffline;
    /**
     * Outcome of the offline decision; 0 together with canAuthorizeOffline == 0 makes
     * processOfflineResponse write a record and makes buildOfflineFinalMsg send the accepted
     * message. The shown code also sets -9, -10 and -17.
     */
    private int authorizationResult;
    /**
     * Result of TpvLibUtils.canAuthorizeOffline for the current amount; 0 is the value the
     * record-writing step and buildOfflineFinalMsg test for.
     */
    private int canAuthorizeOffline;
    /**
     * Built lazily by the first processOperationResponse call and reused afterwards, so later
     * responses keep the session created from the first one.
     */
    private RedCLSiTPVPCGeneration generation;
    private RedCLSiTPVPCConection iTPVPCConnection;
    // Identificadores de codigos esperados
    private ArrayList<Integer> expectedCodes = new ArrayList<>();
    /**
     * ARC taken from the server's MsgPinPad in action 5; it is never reset here, so a value kept
     * from an earlier call is also added to the result of action 20.
     */
    private String arcValue;
    int pinPadState;
    int connectionState;

    /**
     * Completes an offline operation from the pad's reply: it computes both offline result fields,
     * answers the pad according to the message type (0100, 0200, 0010 or 0102), and writes a
     * record when both results are 0. Protocol errors are logged and swallowed, so callers read
     * the outcome only from authorizationResult.
     */
    private void processOfflineResponse(RedCLSOperativeWithCardData operation,
                                        byte[] response, boolean isPinCheckNeeded) {
        // The header-less text; its first four characters choose the branch below.
        String byUser = RedCLSPupUtils.recuperaMsgSinCabeceras(response);

        try {
            String byPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);
            //calculamos la respuesta a partir de los datos para ver si podemos hacer operación off:
            canAuthorizeOffline = TpvLibUtils.canAuthorizeOffline(
                    pinPadInterface.getContext(),
                    operation.getAmount(),
                    logFile);
            // First computed with the caller's isPinCheckNeeded; the 0100 branch without a PIN
            // check recomputes it with false, and the 0102 branch with true.
            authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(
                    pinPadInterface.getContext(),
                    byPinPad,
                    canAuthorizeOffline, isPinCheckNeeded);

            Logger.writeToFile("canAuthorizeOffline: " + canAuthorizeOffline + " isOpAuthorizedoffline:" + authorizationResult);
            if (byUser.startsWith("0100")) {
                //validamos campo pin:
                boolean isOldSap = false;
                // Character at index 8 of the header-less message; '1', '2' or '5' set isOldSap.
                // For example "0100abcd1…" has '1' there.
                String campoPin = byUser.substring(8, 9);
                if (campoPin.equalsIgnoreCase("1") || campoPin.equalsIgnoreCase("2") ||
                        campoPin.equalsIgnoreCase("5")) {
                    isOldSap = true;
                }

                String bloquePin = RedCLSXmlParser.parserCampoRespuesta(byPinPad,
                        "bloquepincifrado");

                // isOldSap with an encrypted PIN block sends an offline authorization with the
                // amount in cents padded to ten digits (12.34 becomes 1234, then "0000001234") and
                // handles the reply recursively with isPinCheckNeeded true. The return stops this
                // call from writing a second record; if the reply is null, the code continues to
                // the record step with the results computed above.
                if (isOldSap && bloquePin != null) {
                    byte[] finalOffliineAuthReq = sendOfflineAuthorization(
                            RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(operation.getAmount() * 100)), 10));
                    if (finalOffliineAuthReq != null) {
                        this.processOfflineResponse(operation, finalOffliineAuthReq, true);
                        return;
                    }
                } else {
                    // Runs only when no PIN check is needed, so inside the recursive call nothing
                    // is sent to the pad from this branch.
                    if (!isPinCheckNeeded) {
                        authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(
                                pinPadInterface.getContext(),
                                byPinPad,
                                canAuthorizeOffline, false);
                        // The 0110 answer; buildOfflineFinalMsg picks the accepted or denied form
                        // from the two result fields just computed.
                        byte[] trama = buildOfflineFinalMsg(response);

                        if (!isOldSap && authorizationResult == 0) {
                            /* Si no es sap viejo, y estamos autorizando offline, contestamos 0110.
                             * En funcion del 101msg que nos responda la tarjeta, debemos o no finalizar la transaccion.
                             * */
                            expectedCodes.clear();
                            expectedCodes.add(101);

                            // The pad's 101 reply decides the outcome, and validateOffline101 also
                            // sends the matching 0111 back to it.
                            byte[] response101 = sendAndReadExpected(
                                    trama,
                                    expectedCodes
                            );

                            String estado = RedCLSXmlParser.parserCampoRespuesta(
                                    validateOffline101(response101, operation), "estado");
                            // A missing estado throws NullPointerException, which the catch below
                            // does not handle.
                            Objects.requireNonNull(estado);
                            if (Integer.parseInt(estado) != 0) {
                                // A non-zero estado changes the result to -10, so the
                                // record-writing step below is skipped.
                                authorizationResult = -10;
                            }
                        } else {
                            /* Si es sap viejo, o no estamos autorizando offline,
                             * enviamos al PinPad la trama de finalización correcta o incorrecta,
                             * pero sin esperar ninguna respuesta.
                             * */
                            connectionPinPad.sendMessage(trama);
                        }
                    }
                }
            } else if (byUser.startsWith("0200")) {
                //Respondemos con el 0210:
                byte[] finalizar = RedCLSPupGenerationManager.MSG0210(
                        connectionPinPad.getConfigurationPinPad(),
                        1, "");
                // A 0200 is answered with 0210 and leaves both result fields as computed above.
                connectionPinPad.sendMessage(finalizar);
            } else if (byUser.startsWith("0010")) {
                //Respondemos con el 0020:
                byte[] finalizar = RedCLSPupGenerationManager.MSG0020(
                        connectionPinPad.getConfigurationPinPad(),
                        0, "");
                // A 0010 is answered with 0020, again without changing the result fields.
                connectionPinPad.sendMessage(finalizar);
            } else if (byUser.startsWith("0102")) {
                String estado = RedCLSXmlParser.parserCampoRespuesta(byPinPad, "estado");
                Objects.requireNonNull(estado);
                // For 0102 the pad's estado decides: non-zero sends one finish frame and sets -17,
                // which blocks the record; zero recomputes the result with the PIN check and sends
                // the other frame.
                if (Integer.parseInt(estado) != 0) {
                    byte[] finalizar = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160000@000",
                            false);
                    connectionPinPad.sendMessage(finalizar);
                    authorizationResult = -17;
                } else {
                    authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(
                            pinPadInterface.getContext(),
                            byPinPad,
                            canAuthorizeOffline, true);
                    byte[] finalizar = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160001@000",
                            false);
                    connectionPinPad.sendMessage(finalizar);
                }
            }

            //Escribimos la entrada offline:
            if ((canAuthorizeOffline == 0) && (authorizationResult == 0)) {
                //Calculamos el número de operaciones en el fichero:
                int numEntriesInFile = TpvLibUtils.readFileNumberLines(logFile);
                // The line count both numbers the new record and, through writeOfflineEntry,
                // triggers a new file at 100 lines.
                Logger.writeToFile("numEntriesInFile:" + numEntriesInFile);

                String entry;
                // An empty file first gets initMessage; both writes pass 0, so neither starts a
                // new file.
                if (numEntriesInFile == 0) {
                    this.writeOfflineEntry(initMessage, numEntriesInFile);
                    entry = buildOfflineRecord(operation.getAmount(), byUser, numEntriesInFile);
                } else {
                    entry = buildOfflineRecord(operation.getAmount(), byUser, numEntriesInFile);
                }
                writeOfflineEntry(entry, numEntriesInFile);
            }
        } catch (RedCLSProcesoErroneoException e) {
            // The operation is considered finished; the result fields keep whatever values were
            // set before the exception.
            Log.w("operativaConTarjeta_Transaccion Offline", "Error in sending message but the operation is finished - Return the response.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logger.writeToFile("Transaccion Offline fallida: " + errors);
        }
    }

    /**
     * Shows a message on the pad and waits for its 80 reply. Without a pad-supplied 0070, the text
     * comes from the hex MsgPinPad field of the server response, which must be present or
     * requireNonNull throws.
     */
    private void sendPinPadMsg0070(String operationResponse, byte[] response0070, RedCLSOperativeWithCardData operation) {
        try {
            byte[] finalizar;
            if (displayMessage != null) {
                //si ha llegado un un mensaje 070, lo mostramos
                finalizar = response0070;
            } else {

                /* Si no ha llegado un mensaje 070,
                 * adaptamos la operativa para mostrar algo al usuario en cualquier caso.
                 * */
                String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(operationResponse, "MsgPinPad");
                Objects.requireNonNull(msgPinPad);
                finalizar = RedCLSPupGenerationManager.MSG0070(
                        connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msgPinPad));
            }
            // The shared list is reset so only id 80 counts as the awaited reply.
            expectedCodes.clear();
            expectedCodes.add(80);

            finalizar = sendAndReadExpected(finalizar, expectedCodes);

            RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(finalizar));
            // Cleared so the next call builds its message from the server text unless a new 0070
            // arrives.
            displayMessage = null;

        } catch (RedCLSProcesoErroneoException e1) {
            // Protocol errors are only printed; the caller gets no signal of failure.
            e1.printStackTrace();
        }
    }

    /**
     * Reads replies until one carries an id in the given list, with at most two reads; any read or
     * parse exception is logged and counts as a read.
     */
    private byte[] readExpectedMessage(List<Integer> expectedListResponseByPinPad)
            throws RedCLSProcesoErroneoException {
        int recievedMsg = 0;
        byte[] response = null;
        int exceptionCounter = 0;

        do {
            try {
                response = connectionPinPad.readStreamTimeOut();
                String stringIDMsg = RedCLSPupUtils.recuperaStringIdMsg(response);

                // If parsing fails, recievedMsg keeps its last value, starting at 0, which is in
                // none of the lists used here.
                recievedMsg = Integer.parseInt(stringIDMsg);
            } catch (Exception e) {
                Log.e(getClass().getName(), "" + e.getLocalizedMessage());
            }

            exceptionCounter++;
        } while (!expectedListResponseByPinPad.contains(recievedMsg)
                && exceptionCounter < 2);

        // When the counter reaches 2, it throws 1009 with the last id read; otherwise it returns
        // the last raw reply.
        if (exceptionCounter == 2) {
            throw new RedCLSProcesoErroneoException(
                    "The expected msg ( " + recievedMsg
                            + ")can not be read in " + 2
                            + "attempts", 1009);
        }

        return response;
    }

    /**
     * Checks that the pad is idle: it clears pending messages, sends 2001 and expects 2011.
     * Returns 0 only when the parsed reply id is 2011; an interrupted sleep, any protocol error or
     * another id gives -1.
     */
    private int checkIdleState() {
        byte[] response;

        //Limpiar la cola de mensajes.
        connectionPinPad.cleanQueue();
        try {
            byte[] estadoReposo = RedCLSPupGenerationManager.MSG2001(connectionPinPad.getConfigurationPinPad(),
                    "");

            try {
                // A 300 ms pause between building the 2001 message and sending it.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(this.className, "Interrupted Exception in sleep (estadoReposo)");
                return -1;
            }

            expectedCodes.clear();
            expectedCodes.add(2011);

            response = sendAndReadExpected(
                    estadoReposo,
                    expectedCodes);

            String trama = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
                    response);

            if (parseIdField(trama) == 2011) {
                return 0;
            }
        } catch (RedCLSProcesoErroneoException e) {
            // Ignore
        }
        return -1;
    }

    /**
     * Maps the numeric version held in the pad configuration to the version string given to
     * RedCLSiTPVPCGeneration. For example 185 gives "8.1"; any code not listed, including the 16
     * set by setPupVersionFromResponse, gives "6.1".
     */
    private String getPupVersionForCode(int responseCode) {
        switch (responseCode) {
            case 14:
                return "4.1";
            case 15:
                return "5.1";
            case 171:
                return "7.1";
            case 184:
            case 185:
            case 186:
            case 187:
            case 190:
            case 191:
            case 202:
                return "8.1";
            default:
                return "6.1";
        }
    }

    /**
     * Reads the pad's first reply to an operation and routes it by id. It returns the server
     * result, a "||"-joined card string for plain or secured-BIN data, the parsed reply for
     * offline handling, or null when no case returns a value; card refusals and unexpected ids
     * throw.
     */
    private String processOperationResponse(RedCLSOperativeWithCardData operation,
                                            AFTData aftData) throws RedCLSProcesoErroneoException {
        // A local list, separate from the shared expectedCodes, of the ids allowed as a first
        // reply.
        ArrayList<Integer> expectedRecievedMsg = new ArrayList<Integer>();

        expectedRecievedMsg.clear();
        expectedRecievedMsg.add(100);
        expectedRecievedMsg.add(10);
        expectedRecievedMsg.add(102);
        expectedRecievedMsg.add(200);
        expectedRecievedMsg.add(300);
        expectedRecievedMsg.add(400);

        byte[] response = this.readExpectedMessage(expectedRecievedMsg);
        // Parsed form of the reply, used both for the id and for every field read below.
        String responseXml = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
                response);
        // Identificador de mensaje recibido:
        int receivedtID = parseIdField(responseXml);

        // The raw header-less reply is passed as the Msg2010 argument of the generation built
        // here.
        if (generation == null) {
            // Inicializamos la clase iTPVPC Generation
            generation = new RedCLSiTPVPCGeneration(
                    connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                    getTerminalData().getFuc(),
                    getTerminalData().getTerminal(),
                    getPupVersionForCode(connectionPinPad.getConfigurationPinPad().getPupVersion()),
                    "Msg2010",
                    RedCLSPupUtils.recuperaMsgSinCabeceras(response),
                    getTerminalData().merchantKey,
                    pinPadInterface.getContext(), getTerminalData().keyData, getTerminalData().getFirmaUnica(),
                    getTerminalData().getIdTerminalE());
        }

        switch (receivedtID) {
            case 100:
                String estado = RedCLSXmlParser.parserCampoRespuesta(responseXml, "estado");
                Objects.requireNonNull(estado);
                int estadoInt =  Integer.parseInt(estado);
                // estado 0 and 4 continue; 1, 2 and 3 throw with codes 1024, 1005 and 1025; any
                // other value breaks out and the method returns null.
                switch (estadoInt) {
                    case 4:
                    case 0:
                        // Comprobar si la terminal tiene capacidad para trabajar en
                        // modo offline y si tiene conexión.
                        boolean hasConnection = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext());
                        Logger.writeToFile("canOperateoffline:" + canOperateOffline + " has connection:" + hasConnection);
                        // Goes online when offline work is not allowed or a connection exists; the
                        // offline path needs both canOperateOffline and no connection.
                        if (!canOperateOffline || hasConnection) {
                            //Establecemos conexión con iTPVPC
                            String respuestaServer = dispatchOperation(
                                    "trataOperacionPinPad",
                                    "datosOperXML",
                                    generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null,
                                            RedCLSPupUtils.recuperaMsgSinCabeceras(response),
                                            operation, operation.getTipoPago(), currency,
                                            null, aftData),
                                    generation.getIdSesion());
                            // The server's numeric action decides the next step.
                            String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaServer, "Accion");

                            //Si accion es nula es porque la respuesta no corresponde a la esperada, se tiene que cancelar la transacción
                            if (accion == null || accion.equals("") || !RedCLSiTPVPCUtils.isNumeric(accion)) {
                                return respuestaServer;
                            }
                            // Procesar tratamiento de la operación
                            // Se devuelve la acción resultante del tratamiento iTPVPC
                            int resultOpe = Integer.parseInt(accion);
                            // Action codes 5, 6, 7, 16, 20 and 24 each hand off to a helper; any
                            // other code, and action 5 without MsgPinPad, breaks and leads to the
                            // final return of null.
                            switch (resultOpe) {
                                case 5:
                                    if (respuestaServer.contains("MsgPinPad")) {
                                        String msgPinPad =
                                                RedCLSXmlParser.parserCampoRespuesta(
                                                        respuestaServer, "MsgPinPad");
                                        // The ARC is taken from the pad message before
                                        // finishOperation runs and, when found, added to its
                                        // result.
                                        arcValue = RedCLSiTPVPCUtils.analizarTagEmv8AARC(
                                                msgPinPad);
                                        String resultado = finishOperation(respuestaServer, operation);
                                        if (arcValue != null) {
                                            resultado = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resultado, "ARC", arcValue);
                                        }
                                        return resultado;
                                    }
                                    break;
                                case 6:
                                    return continueOperationWithServer(
                                              respuestaServer,
                                              responseXml,
                                              response,
                                              operation,
                                              aftData);
                                case 7:
                                    return processActionWithPinPad(
                                              respuestaServer,
                                              resultOpe,
                                              response,
                                              operation,
                                              aftData);
                                case 16:
                                    return continueWithPinPadMessage(respuestaServer,
                                              operation);
                                case 20:      // Enviar pantalla final
                                    String resultado =
                                            sendFinalScreen(respuestaServer, response, operation);
                                    if (arcValue != null) {
                                        resultado = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resultado, "ARC", arcValue);
                                    }
                                    return resultado;
                                case 24:
                                    return runPinPadTransaction(respuestaServer, operation,
                                              aftData);
                            }
                        } else {
                            // Operar en offline
                            if (aftData != null){
                                // Operations with AFT data are refused offline: the result becomes
                                // -9, the refusal is logged and null is returned.
                                authorizationResult = -9;
                                Logger.writeToFile("Operacion OFF con datos AFT no permitida");
                                return null;
                            }
                            // Offline handling runs on the raw reply, and the parsed reply is
                            // returned to the caller.
                            operateOffline(operation, response);
                            Logger.writeToFile("Resultado operacion off lectura MSG0100: " + responseXml);
                            return responseXml;
                        }

                        break;
                    case 2: // Operación cancelada
                        throw new RedCLSProcesoErroneoException("0100 - Operación cancelada", 1005);
                    case 3: // Aplicación incorrecta
                        throw new RedCLSProcesoErroneoException("0100 - Aplicación incorrecta",
                                1025);
                    case 1: // Tarjeta no válida
                        throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                }
                break;
            case 200:
                String cifradoTarjeta = RedCLSXmlParser.parserCampoRespuesta(responseXml, "cifradotarjeta");
                Objects.requireNonNull(cifradoTarjeta);
                // A cifradotarjeta of 0 means plain card data, returned as "1||pan||caducidad"; a
                // non-numeric value throws NumberFormatException.
                if (Integer.valueOf(cifradoTarjeta) == 0) {
                    // Datos de tarjeta sin cifrar
                    String tipoOperacion = "1";

                    String pan =
                            RedCLSXmlParser.parserCampoRespuesta(responseXml, "numerotarjeta");
                    String caducidad = RedCLSXmlParser.parserCampoRespuesta(responseXml, "caducidad");
                    return tipoOperacion + "||" + pan + "||" + caducidad;
                } else {
                    // Petición de respuesta cifrada al servidor iTPVPC
                    if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        //Operativa normal on-line
                        return processMsg0200Online(response, operation, aftData);
                    } else {
                        // operar en offline
                        operateOffline(operation, response);
                        Logger.writeToFile("Resultado operacion off lectura MSG0200: " + responseXml);
                        return responseXml;
                    }
                }
            case 400:
                // Secured BIN cards are returned directly as a "||"-joined string instead of going
                // to the server.
                if (isSecuredBin(responseXml)) {
                    //Parámetros a enviar.
                    String tipoOperacion = "3";
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista2");
                    String isContactless = RedCLSXmlParser.parserCampoRespuesta(responseXml, "tipotarjeta");
                    // tipotarjeta maps as follows: "1" gives "4", "3" gives "2", "4" keeps "3",
                    // and any other value is used as it is (for example "2" gives
                    // "2||pista1||pista2"). A missing tipotarjeta makes the switch throw
                    // NullPointerException.
                    switch (isContactless) {
                        case "1":
                            tipoOperacion = "4";
                            break;
                        case "3":
                            tipoOperacion = "2";
                            break;
                        case "4":
                            break;
                        default:
                            tipoOperacion = isContactless;
                            break;
                    }
                    try {
                        // Se añade el id de peticion si viene en la respuesta
                        if (responseXml != null && responseXml.contains("peta")) {
                            String idPeticion = RedCLSXmlParser.parserCampoRespuesta(responseXml, "peta");
                            return tipoOperacion + "||" + pista1 + "||" + pista2 + "||" +
                                    idPeticion;
                        }
                    } catch (NullPointerException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Logger.writeToFile("Excepcion al obtener tags EMV: " + errors.toString());
                    }
                    return tipoOperacion + "||" + pista1 + "||" + pista2;
                } else {
                    //tomamos la respuesta. la enviamos a TPVPC y nos dará la respuesta.
                    //Operativa normal on-line
                    if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        return processMsg0400Online(response, operation);
                    } else {
                        operateOffline(operation, response);
                        Logger.writeToFile("Resultado operacion off lectura MSG0400: " + responseXml);
                        return responseXml;
                    }
                }
            case 102:
                // Obtenemos el estado de la respuesta
                String estadoNVRAM = RedCLSXmlParser.parserCampoRespuesta(responseXml, "estado");
                Objects.requireNonNull(estadoNVRAM);
                // A 0102 with estado 1 is a refused card; any other estado goes on to the online
                // or offline handling.
                if (Integer.parseInt(estadoNVRAM) == 1) {
                    // Tarjeta no válida
                    throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                }
                if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                    return processOperation(response, operation,
                            aftData);
                } else {
                    operateOffline(operation, response);
                    Logger.writeToFile("Lectura offline MSG0102: devolvemos null");
                    return responseXml;
                }
            case 10:
                if (isSecuredBin(responseXml)) {
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista2");
                    String isContactless = RedCLSXmlParser.parserCampoRespuesta(responseXml, "contactless");
                    String tipoOperacion = "3";

                    // El valor 1 de contactless se trata igual que el valor 4
                    if (isContactless.equalsIgnoreCase("1")) {
                        isContactless = "4";
                    }
                    if (!isContactless.equalsIgnoreCase("4")) {
                        tipoOperacion = isContactless;
                    }

                    return tipoOperacion + "||" + pista1 + "||" + pista2;
                } else {
                    if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        //Operativa normal on-line
                        return processMsg0010Online(response, operation,
                                aftData);
                    } else {
                        operateOffline(operation, response);
                        Logger.writeToFile("Resultado operacion off lectura MSG0010: " + responseXml);
                        return responseXml;
                    }
                }
            // Also reached by id 300, which readExpectedMessage accepts but no case handles.
            default: // Respuesta incorrecta
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseIdField(responseXml)
                        + ") no esperado, se esperaba un 0100 o 0200",
                        1009);
        }
        // Reached only when the 100 branch breaks without returning.
        return null;
    }

    /**
     * Valida el MSG0101 recibido en la operativa offline y envía al PinPad el MSG0111 correspondiente.
     * @param msgFromPinPad Mensaje recibido del PinPad
     * @param operation Operación a realizar
     * @return La trama procesada del mensaje recibido, o null si no se ha podido procesar
     */
    private String validateOffline101(byte[] msgFromPinPad, RedCLSOperativeWithCardData operation) {
        String trama = null;

        try {
            trama = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msgFromPinPad);
            // Only id 101 causes a 0111 to be sent; any other id returns the parsed message
            // without answering the pad.
            int receivedtID = parseIdField(trama);

            //validación MSG0101
            if (receivedtID == 101) {
                //Comprobamos los tags
                boolean checkEMV = RedCLSiTPVPCUtils.analizarTagEmv9F27(msgFromPinPad);

                // A TC cryptogram with a non-empty tipoinformacion (a digitised signature) gets
                // 0111 mode 2; a TC cryptogram without it, and any other cryptogram, get mode 1.
                if (checkEMV) {
                    //El criptograma es de tipo TC y se procede a comprobar la firma
                    Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                    //Comprobar firma
                    String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(trama, "tipoinformacion");
                    if (tipoInformacion != null && !tipoInformacion.equals("")) {
                        // Enviar MSG0111 con parametros 2 mostrando firma al usuario
                        Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                        byte[] finalizar = RedCLSPupGenerationManager.MSG0111(
                                connectionPinPad.getConfigurationPinPad(),
                                2, operation.getProprietaryData());
                        connectionPinPad.sendMessage(finalizar);
                    } else {
                        // Enviar MSG0111 con parametros 1 para finalización de transacción
                        Log.i(className, "No se ha encontrado firma digitalizada. Transacción finalizada.");
                        byte[] finalizar = RedCLSPupGenerationManager.MSG0111(
                                connectionPinPad.getConfigurationPinPad(),
                                1, operation.getProprietaryData());
                        connectionPinPad.sendMessage(finalizar);
                    }
                } else {
                    //El criptograma no es de tipo TC, finalizamos transacción
                    byte[] finalizar = RedCLSPupGenerationManager.MSG0111(
                            connectionPinPad.getConfigurationPinPad(),
                            1, operation.getProprietaryData());
                    connectionPinPad.sendMessage(finalizar);
                }
            }

        } catch (RedCLSProcesoErroneoException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            // If parsing failed, trama stays null; if the send failed, the already parsed message
            // is returned.
            Logger.writeToFile("validate offline 101 exception: " + errors);
        }

        return trama;
    }

    /**
     * Sets the configured pad version from a reply string. Characters 56 to 58 are compared with
     * 171, 184–187, 190, 191 and 202 when the length exceeds 59; for example a 60-character reply
     * with "185" at index 56 sets 185. Otherwise, two '0' characters at indexes 42 and 43 (with
     * length over 44) set 16, and any other reply leaves the version unchanged.
     */
    private void setPupVersionFromResponse(String response8001) {
        // Asignamos la version de PUP en run time a partir de la respuesta
        if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("171")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(171);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("184")) {
        	connectionPinPad.getConfigurationPinPad().setPupVersion(184);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("185")) {
        	connectionPinPad.getConfigurationPinPad().setPupVersion(185);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("186")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(186);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("187")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(187);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("190")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(190);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("191")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(191);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("202")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(202);
        } else if (response8001.length() > 44 &&
                response8001.charAt(42) == '0' &&
                response8001.charAt(43) == '0') {
            connectionPinPad.getConfigurationPinPad().setPupVersion(16);
        }
    }

    /**
     * Appends one record to logFile. At 100 or more existing lines it first switches to a new file
     * in offlineDirectory and writes initMessage there with a count of 0, so the header line comes
     * before the entry.
     */
    private void writeOfflineEntry(String entry, int numEntriesInFile) {
        if (numEntriesInFile >= 100) {
            Logger.writeToFile("Hay mas de 100 registros offline, creamos nuevo fichero");
            String offlineFileName = buildFileName();
            logFile = new File(offlineDirectory.getPath(), offlineFileName);
            Logger.writeToFile("WriteToFile creamos un fichero nuevo porque ya hemos completado todas las lineas de uno");
            writeOfflineEntry(initMessage, 0);
        }

        // Append mode keeps earlier records; write errors are logged and the entry is lost without
        // telling the caller.
        try (FileOutputStream output = new FileOutputStream(logFile, true)) {
            output.write(entry.getBytes());
        } catch (Exception e) {
            Log.e("exception writing file", "cannot write offline operation");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logger.writeToFile("cannot write offline operation: " + errors);
        }
    }

    /**
     * Sends a message, split into fragments when needed, and reads one reply, resending up to two
     * times in all. It returns at once on an expected id and also on a non-numeric id (that reply
     * is returned without a retry); a timeout or an unexpected id triggers a resend.
     */
    private byte[] sendMessageAndReadExpected(
            String message, List<Integer> expectedListResponseByPinPad,
            int fractionManagementId)
            throws RedCLSProcesoErroneoException {

        byte[] response = null;
        int intentos2441 = 0;

        // Enviar por Bluetooth, si es necesario fraccionaremos el mensaje a enviar.
        do {
            connectionPinPad.sendMessageFractionated(connectionPinPad, message,
                    fractionManagementId);

            try {
                response = connectionPinPad.readStreamTimeOut();
                //Comprobamos si el mensaje recibido es uno de los esperados en esta cola
                int msgReceived;
                try {
                    msgReceived = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                } catch (NumberFormatException e2) {
                    Log.w(className, "NumberFormatException in getting ID msg in sendMsgWithExpectedListResponseAndRetryMsgFraccionated.");
                    // The break exits before the counter is incremented, so a reply read on the
                    // second attempt still reaches the return.
                    break; //No nos intentamos recuperar en caso de error por lectura del mensaje.
                }
                if (expectedListResponseByPinPad.contains(msgReceived)) {
                    break;
                }
            } catch (TimeoutException e) {
                Log.e(getClass().getName(), "Exception in recieve or send msg, retrying the last msg send to PinPad if possible");
            }
            intentos2441++;
        } while (intentos2441 < 2);  // Si el mensaje recibido no es el esperado en maximo 2 intentos
        // se retorna error.
        if (intentos2441 == 2) {
            // After two failed attempts the pad is put down before error 1009 is thrown; a failure
            // there is only logged.
            try {
                putPinPadDown();
            } catch (RedCLSProcesoErroneoException pinPadDwnException) {
                Log.w(className, "Can't put PinPad down");
            }

            throw new RedCLSProcesoErroneoException(
                    "Class:" + this.getClass().getName() +
                            " No more retries possible, the expected response msg can not be read in "
                            + 2 + "attempts", 1009);
        }
        return response;
    }

    /**
     * Builds the 0110 answer without headers. The accepted form, used only when both result fields
     * are 0, embeds an authorization code derived from the header-less reply and the PUP version;
     * anything else gets the fixed denied frame.
     */
    private byte[] buildOfflineFinalMsg(byte[] response) {
        String responseAsStringWithoutHeader = RedCLSPupUtils.recuperaMsgSinCabeceras(response);
        byte[] response0110;
        String dataToSend;
        if ((authorizationResult == 0) && (canAuthorizeOffline == 0)) {
                              /* 0110006000248A0259338906375158 */
            dataToSend = "0110006000248A0259338906"
                    + RedCLSiTPVPCUtils.generateCodAut(responseAsStringWithoutHeader) + "00030003%ACEPTADA"
                    + getPupVersion() + "%@000";
        } else {
            // Operación denegada
                      /* 011000260008 8A023035 %%@ */
            dataToSend = "0110002600088A023035%%@000";
        }
        response0110 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(dataToSend, false);

        return response0110;
    }
}
