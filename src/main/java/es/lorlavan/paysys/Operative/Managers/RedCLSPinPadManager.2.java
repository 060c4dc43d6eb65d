/*
 * Drives a card operation between a pinpad, the payment server and the host app, relaying messages
 * in both directions. handlePinPadResponse sends the message read from the pinpad to the server
 * through dispatchOperation. It then branches on the numeric Accion field of the reply: it may ask
 * the pinpad for a currency choice, send continue or result 0020 messages, ask the app for a
 * deferred-payment choice, or cancel. handleCurrencyChoice and processActionResponse repeat parts
 * of that exchange, and cancelPinPadOperation cancels on the server the last authorised operation
 * matching the stored invoice. All share the generation, terminal data, transaction type,
 * expectedCodes list and DCC selection held in fields, so generation must be set before any of
 * them runs.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance holds the state of one operation at a time: fields such as rtsId, orderId, status,
 * result, displayMessage and dccSelection are overwritten as the exchange advances.
 */
public class RedCLSPinPadManager {

    /**
     * Builds every server message and supplies the session id; the methods here dereference it
     * directly, and only cancelPinPadOperation checks it for null, answering with error 1013.
     */
    private RedCLSiTPVPCGeneration generation;
    private RedCLSTerminalData terminalData;
    /**
     * Passed unchanged into every server message built here.
     */
    private int transactionType;
    /**
     * Compared case-insensitively with the invoice of the queried operation; cancelPinPadOperation
     * cancels only on a match.
     */
    private String invoiceNumber;
    /**
     * Filled by parseDccSelection from a server reply and passed to addDccData; set to null when
     * the cardholder rejects the offered currency, so the later reply carries no currency
     * identifier.
     */
    private RedCLSDccSelectionData dccSelection;
    /**
     * Used only to build the cancellation message; the request itself goes through a separate
     * connection created in cancelPinPadOperation.
     */
    private RedCLSiTPVPCConection iTPVPCConnection;
    /**
     * These four are set in the action 11 branch from the IdentificadorRTS, Pedido, estado and
     * resultado fields of the server reply.
     */
    private String rtsId;
    private String orderId;
    private String status;
    private String result;

    int closeResult;
    /**
     * Message codes sendMessageAndWait should accept; every caller clears it and adds one code, 60
     * or 1012, right before sending, so no code from an earlier exchange remains. Being shared,
     * two exchanges on one instance must not overlap.
     */
    private ArrayList<Integer> expectedCodes = new ArrayList<Integer>();

    private final ReentrantLock operationLock;
    private final RedCLSPinPadInterface pinPadInterface;
    private final RedCLSConnectionPinPad connectionPinPad;

    /**
     * Takes the MensajeSalida field when a reply has Accion 10 and contains DatosVisor; otherwise
     * keeps its earlier value.
     */
    private String displayMessage;

    private final String className = this.getClass().getName();

    /**
     * Returns, rather than throws, the exception that describes the outcome, so the caller decides
     * what to do with it: code 1005 when the server authorises the cancellation, 1008 when it
     * refuses or no matching operation is found, 1013 when generation is null.
     */
    private RedCLSProcesoErroneoException cancelPinPadOperation() throws RedCLSProcesoErroneoException {

        try {
            // Waits three seconds before querying; an interrupt only logs a warning and the query
            // still runs.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.w("Error general", "Error al anular la operación");
        }

        Calendar cal = Calendar.getInstance();
        Date currentTime = Calendar.getInstance().getTime();
        cal.setTime(currentTime);
        // The query window starts 15 minutes before now: at 10:30 it covers 10:15 up to the moment
        // the query data is built.
        cal.add(Calendar.MINUTE, -15);
        Date hace15min = cal.getTime();

        // Peticion consulta por fecha, para saber el ultimo identificador antes de la ultima operacion
        final RedCLSQueryData queryData = new RedCLSQueryData(terminalData, hace15min, new Date());

        final RedCLSDateQueryResponse queryRes = RedCLSQueryManager.peticionConsultaFecha(pinPadInterface.getContext(), queryData);

        // With a null list or no transactions in the window, control falls through to the 1008
        // result.
        if (queryRes.getTransactionDataList() != null && queryRes.getTransactionDataList().size() > 0) {

            // Anulamos la ultima transacción realizada
            RedCLSTransactionData lastOperation = queryRes.getTransactionDataList().get(0);

            // The first entry of the list is cancelled only if it has the stored invoice, state F
            // and result AUTORIZADA, all compared ignoring case, so an operation that was not
            // authorised is left untouched.
            if (lastOperation.getInvoice().equalsIgnoreCase(invoiceNumber) && lastOperation.getState().equalsIgnoreCase("F") && lastOperation.getResult().equalsIgnoreCase("AUTORIZADA")) {

                if (generation == null) {
                    return RedCLSErrorCodes.getExceptionFromCode(1013, "operativaConTarjeta: No se ha realizado una inicilización antes de realizar la operativa");
                }
                // Built from the RTS id and order of the queried operation, not from the rtsId and
                // orderId fields of this instance.
                final String petAnulacion = iTPVPCConnection.msgAnulacion(4, lastOperation.getIdentifierRTS(), lastOperation.getOrder(), terminalData);

                Log.d("peticion anulacion", "" + petAnulacion);
                // A fresh connection to the SOAP WSDL endpoint sends the cancellation, independent
                // of iTPVPCConnection.
                final RedCLSiTPVPCConection iTPVPCConnectionTmp = new RedCLSiTPVPCConection(Endpoints.getSoapWsdlUrl(), "http://ws.payments.example/", terminalData);

                try {
                    String response = iTPVPCConnectionTmp.peticionAnulacion(Endpoints.getSoapWsdlUrl(), petAnulacion);
                    Log.i("Operacion anulada", "" + response);

                    // Only a resultado of Autorizada, in any case, counts as a successful
                    // cancellation; a null or any other value yields 1008.
                    String resultado = RedCLSXmlParser.parserCampoRespuesta(response, "resultado");

                    if (resultado != null && resultado.equalsIgnoreCase("Autorizada")) {
                        Log.d("", "Operacion anulada por no poder comunicarse con el pinpad");
                        Logger.writeToFile("Operacion anulada por no poder comunicarse con el pinpad");
                        return new RedCLSProcesoErroneoException("Operacion anulada", 1005);
                    } else {
                        return RedCLSErrorCodes.getExceptionFromCode(1008, "Error al anular la operación");
                    }
                } catch (RedCLSProcesoErroneoException e) {

                    cancelPinPadOperation();
                    clearTransactionFields();

                }
            }
        }

        return RedCLSErrorCodes.getExceptionFromCode(1008, "El numero de factura no coincide con la ultima operacion y no se puede anular");
    }

    // Envía al pinpad el mensaje 0050 recibido del servidor y remite su respuesta 0060
    private String processActionResponse(String xmlRespuesta, Integer accion, RedCLSOperativeWithCardData operData, AFTData aftData) throws RedCLSProcesoErroneoException {

        // The server's MsgPinPad field arrives hex-encoded and is turned back into a string before
        // MSG0050 wraps it for the pinpad.
        byte[] byteMsgRespPinPad = RedCLSPupGenerationManager.MSG0050(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(xmlRespuesta, "MsgPinPad")));

        // Only a pinpad message with code 60 is awaited.
        expectedCodes.clear();
        expectedCodes.add(60);
        final byte[] msg0060 = sendMessageAndWait(byteMsgRespPinPad, expectedCodes);
        // The pinpad reply is stripped of its headers and hex-encoded for the server; the
        // header-free bytes are also passed unencoded below.
        final String respuestaPinPad0050 = RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0060));

        // With action 24 the hex reply is replaced by null, so only the raw message reaches the
        // generator; the method returns the server's reply to this message.
        String mensajeProcesado = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(accion, RedCLSPupUtils.recuperaMsgSinCabeceras(msg0060), operData, operData.getTipoPago(), transactionType, accion == 24 ? null : respuestaPinPad0050, aftData);

        return dispatchOperation("trataOperacionPinPad", "datosOperXML", mensajeProcesado, generation.getIdSesion());
    }


    // Pide al titular la elección de moneda en el pinpad y envía la selección al servidor
    private String handleCurrencyChoice(String respuestaiTPVPCC0020, String numeroTransaccion, byte[] msgRecuperado,
                                        RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {

        RedCLSConfigurationPinPadData configurationPinPadData = connectionPinPad.getConfigurationPinPad();
        String msg1002CurrencyChoice = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPCC0020, "MsgPinPad");

        // MSG1002 carries the server's hex MsgPinPad, decoded to a string, to the pinpad, and the
        // answer must have code 1012.
        byte[] msgSeleccionMoneda = RedCLSPupGenerationManager.MSG1002(configurationPinPadData, RedCLSiTPVPCUtils.hexToString(msg1002CurrencyChoice));

        expectedCodes.clear();
        expectedCodes.add(1012);

        byte[] respPinPadMonedaTitularNegocio = sendMessageAndWait(msgSeleccionMoneda, expectedCodes);

        String respuesta = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), respPinPadMonedaTitularNegocio);

        // A seleccionrealizada of 3 aborts with error 1005; parseSeleccionRealizada returning 1
        // means the entity's currency was chosen, any other value means it was rejected. A
        // non-numeric value makes parseInt throw NumberFormatException.
        if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(respuesta, "seleccionrealizada")) == 3) {
            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
        }

        boolean monedaEntidadSeleccionada = parseSeleccionRealizada(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), respPinPadMonedaTitularNegocio)) == 1 ? true : false;

        parseDccSelection(respuestaiTPVPCC0020, false);

        // Action 6 goes with the choice as the string true or false and with the current
        // dccSelection, which is not yet cleared here, so the server receives the selection data
        // either way.
        String xmlDatosOper0100_0200 = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(6, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData,
                operativeData.getTipoPago(), transactionType, monedaEntidadSeleccionada + "", dccSelection, aftData);

        String respuestaiTPVPC0010 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOper0100_0200, generation.getIdSesion());

        // Si se ha rechazado no enviamos el identificador de moneda
        if (!monedaEntidadSeleccionada) dccSelection = null;

        // After a rejection addDccData gets null instead of the selection.
        String respuestaiTPVPC0010Dcc = addDccData(respuestaiTPVPC0010, dccSelection);

        String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion");

        // Accion 16 continues through continueWithPinPadMessage and 24 through
        // runPinPadTransaction; any other number, or an empty, missing or non-numeric Accion, goes
        // to processPinPadMessage0110.
        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            int action = Integer.parseInt(accion);
            if (action == 16) {
                return continueWithPinPadMessage(respuestaiTPVPC0010Dcc, operativeData);
            } else if (action == 24) {
                return runPinPadTransaction(respuestaiTPVPC0010Dcc, operativeData, aftData);
            } else {
                return processPinPadMessage0110(respuestaiTPVPC0010Dcc, operativeData);
            }
        } else {
            return processPinPadMessage0110(respuestaiTPVPC0010Dcc, operativeData);
        }
    }

    // Envía al servidor el mensaje leído del pinpad, sin acción ni datos AFT
    private String dispatchPinPadMessage(byte[] msgRecuperado, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        // Action, pinpad response and AFT data are all null, and the reply is returned without
        // looking at its Accion.
        final String xmlDatosOper0100_0200 = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), transactionType, null, null);
        return dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOper0100_0200, generation.getIdSesion());
    }

    // Envía al servidor el mensaje leído del pinpad y trata la acción que devuelve
    private String handlePinPadResponse(byte[] msgRecuperado, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {
        // llamada típica donde se envía el mensaje pinpad
        final String xmlDatosOper0100_0200 = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), transactionType, null, aftData);

        // Every branch below starts from this first reply; a reply without a numeric Accion ends
        // in error 1010 at the end of the method.
        final String respuestaiTPVPC0010 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOper0100_0200, generation.getIdSesion());

        DebugLogger.info(className + " lectura banda", "respuestaiTPVPC0010:" + respuestaiTPVPC0010);

        // A plain substring test on the raw reply, done before the field is parsed.
        if (respuestaiTPVPC0010.contains("Accion")) {
            final String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Accion");

            if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {

                int action = Integer.parseInt(accion);

                switch (action) {

                    case 0: {
                        // Any Resultado other than Denegada counts as approved: Autorizada gives
                        // 1, Denegada gives 0.
                        final int resultado = !RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Resultado").equalsIgnoreCase("Denegada") ? 1 : 0;

                        // Only pinpads with PUP version above 16 get the outcome through MSG0020;
                        // older ones get nothing here, and the raw reply goes back to the caller.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), resultado, "");
                            connectionPinPad.sendMessage(msg);
                        }

                        return respuestaiTPVPC0010;
                    }

                    case 8: {   // hay que enviar mensaje continuar a pinpad

                        byte[] bytesMsgContinua = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        // Pinpads at PUP version 16 or below get the continue message, code 1,
                        // before the server is called; newer ones instead receive the final result
                        // after the reply, below.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(bytesMsgContinua);
                        }

                        // The same pinpad message is sent again with action 8, and this second
                        // reply drives the rest of the branch.
                        final String respuestaiTPVPC0010_8 = dispatchOperation("trataOperacionPinPad", "datosOperXML", generation.MSG_iTPVPC_0100_0200_0010_0102_0060(action, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), transactionType, null, aftData), generation.getIdSesion());

                        Log.i(className, "Envio 0010 con acción 8");
                        DebugLogger.info(className, "respuestaiTPVPC0010_8:" + respuestaiTPVPC0010_8);

                        if (!RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Accion").equals(0)) {
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                                final String resultado = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Resultado");
                                byte[] bytesMsgRespuestaOperacion;
                                // A missing Resultado is reported to the pinpad as 0, the same as
                                // Denegada; any other value gives 1.
                                if (resultado == null) {
                                    bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                                } else {
                                    int result = resultado.equalsIgnoreCase("Denegada") ? 0 : 1;
                                    bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                                }
                                connectionPinPad.sendMessage(bytesMsgRespuestaOperacion);
                            }
                        }

                        // Accion 17 triggers sendPinPadMsg0070; Accion 10 stores the text to show
                        // only when the reply contains DatosVisor.
                        if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Accion").equals("17")) {
                            sendPinPadMsg0070(respuestaiTPVPC0010_8, msgRecuperado, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Accion").equals("10")) {
                            if (respuestaiTPVPC0010_8.contains("DatosVisor")) {
                                displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "MensajeSalida");
                            }
                        }

                        // completeOperation receives the second reply, not the first.
                        return completeOperation(respuestaiTPVPC0010_8, operativeData);
                    }

                    case 9: { // elección de moneda

                        // Same currency-choice exchange as handleCurrencyChoice, but the selection
                        // is sent with action 9 and the pinpad continue or result messages are
                        // sent from this branch.
                        byte[] msgRecupMensajesInicializacion = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "MsgPinPad")));

                        expectedCodes.clear();
                        expectedCodes.add(1012);

                        byte[] respPinPadEleccionMoneda = sendMessageAndWait(msgRecupMensajesInicializacion, expectedCodes);

                        String respuesta = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), respPinPadEleccionMoneda);

                        // A 3 from the pinpad cancels with error 1005 before any continue message
                        // is sent.
                        if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(respuesta, "seleccionrealizada")) == 3) {
                            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
                        }

                        boolean seleccion = parseSeleccionRealizada(respuesta) == 1 ? true : false;

                        parseDccSelection(respuestaiTPVPC0010, false);

                        // On PUP version 16 or below the continue message goes after the
                        // cardholder's choice but before the server call.
                        byte[] bytesMsgContinua = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(bytesMsgContinua);
                        }

                        parseDccSelection(respuestaiTPVPC0010, false);

                        String xmlDatosOperMoneda = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(9, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), transactionType, seleccion + "", dccSelection, aftData);
                        String respuestaMoneda = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOperMoneda, generation.getIdSesion());

                        // Si se ha rechazado no enviamos el identificador de moneda
                        if (!seleccion) dccSelection = null;

                        // With the choice rejected, addDccData receives null.
                        String xmlDatosOper0100_0200_0010_resp = addDccData(respuestaMoneda, dccSelection);

                        if (xmlDatosOper0100_0200_0010_resp != null) {
                            if (!RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion").equals(0)) {
                                if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                                    final String resultado = RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Resultado");
                                    // Unlike the action 8 branch, a missing Resultado sends no
                                    // result message to the pinpad.
                                    if (resultado != null) {
                                        int result = resultado.equalsIgnoreCase("Denegada") ? 0 : 1;
                                        byte[] bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                                        connectionPinPad.sendMessage(bytesMsgRespuestaOperacion);
                                    }
                                }
                            }

                            if (RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion").equals("17")) {
                                sendPinPadMsg0070(xmlDatosOper0100_0200_0010_resp, msgRecuperado, operativeData);
                            } else if (RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion").equals("10")) {
                                if (xmlDatosOper0100_0200_0010_resp.contains("DatosVisor")) {
                                    displayMessage = RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "MensajeSalida");
                                }
                            } else if (RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion").equals("24")) {
                                // Accion 24 replaces the reply with the result of
                                // runPinPadTransaction, which completeOperation then receives.
                                xmlDatosOper0100_0200_0010_resp = runPinPadTransaction(xmlDatosOper0100_0200_0010_resp, operativeData, aftData);
                            }
                        }

                        return completeOperation(xmlDatosOper0100_0200_0010_resp, operativeData);
                    }

                    case 11: { // visualización de moneda
                        // Continue is sent first on older pinpads; parseDccSelection with true
                        // returns the view flag that travels with the server message.
                        byte[] bytesMsgViewMoneyContinua = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(bytesMsgViewMoneyContinua);
                        }

                        String dccViewMoney = parseDccSelection(respuestaiTPVPC0010, true);

                        String xmlDatosOperMoneda = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(action, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), transactionType, dccViewMoney, dccSelection, aftData);

                        String respuestaMoneda = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOperMoneda, generation.getIdSesion());

                        // These identifiers are kept from this reply; lowercase estado and
                        // resultado are read into fields, while the capitalised Resultado is what
                        // the pinpad result uses.
                        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "IdentificadorRTS");
                        this.orderId = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "Pedido");
                        this.status = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "estado");
                        this.result = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "resultado");

                        // Si se ha rechazado no enviamos el identificador de moneda
                        if (dccViewMoney.equals("false")) dccSelection = null;

                        String respuestaiTPVPC0010Dcc = addDccData(respuestaMoneda, dccSelection);

                        // Accion 99 sends MSG0020 with 0 whatever the PUP version.
                        if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion").equals("99")) {
                            byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            connectionPinPad.sendMessage(msg);
                        } else {
                            if (!RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion").equals(0)) {
                                if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {

                                    String resultado = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Resultado");
                                    // Denegada maps to 0, anything else to 1.
                                    int result = resultado.equalsIgnoreCase("Denegada") ? 0 : 1;
                                    byte[] bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                                    connectionPinPad.sendMessage(bytesMsgRespuestaOperacion);
                                }
                            }
                        }
                        // con acción 10 se obtiene el mensaje de <MensajeSalida>
                        if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion").equals("17")) {
                            sendPinPadMsg0070(respuestaiTPVPC0010Dcc, msgRecuperado, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion").equals("10")) {
                            if (respuestaiTPVPC0010Dcc.contains("DatosVisor")) {
                                displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "MensajeSalida");
                            }
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion").equals("24")) {
                            respuestaiTPVPC0010Dcc = runPinPadTransaction(respuestaiTPVPC0010Dcc, operativeData, aftData);
                        }

                        return completeOperation(respuestaiTPVPC0010Dcc, operativeData);
                    }

                    case 12: { // se envía al pinpad el mensaje 0020 con código 3
                        // The code 3 message goes to the pinpad unconditionally, before the reply
                        // is inspected further.
                        byte[] msgCancel = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 3, "");
                        connectionPinPad.sendMessage(msgCancel);

                        String envResp = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "EnvRespPinPad");
                        // Only when EnvRespPinPad is exactly true is the server's pinpad message
                        // relayed through processActionResponse with action 12; otherwise the
                        // first reply is returned as is.
                        if (envResp != null && envResp.equals("true")) {

                            String respuestaAccion = processActionResponse(respuestaiTPVPC0010, action, operativeData, aftData);

                            Boolean codeZero = RedCLSXmlParser.parserCampoRespuesta(respuestaAccion, "Accion").equals(0);

                            if (!codeZero) {
                                connectionPinPad.getConfigurationPinPad().getPupVersion();
                            }

                            String acc = RedCLSXmlParser.parserCampoRespuesta(respuestaAccion, "Accion");
                            // The null checks cover a relayed reply without Accion.
                            if (acc != null && acc.equals("17")) {
                                sendPinPadMsg0070(respuestaAccion, msgRecuperado, operativeData);
                            } else if (acc != null && acc.equals("10")) {
                                if (respuestaAccion.contains("DatosVisor")) {
                                    displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaAccion, "MensajeSalida");
                                }
                            }
                            return completeOperation(respuestaAccion, operativeData);
                        }
                        return respuestaiTPVPC0010;
                    }

                    case 21: {     // aplazamiento
                        // The first server reply is wrapped with 2 and handed to the app through
                        // pinPadInterface, which returns the chosen code; a code the data object
                        // rejects raises error 1026 naming that code.
                        RedCLSDeferPaymentData deferPaymentData = new RedCLSDeferPaymentData(respuestaiTPVPC0010, 2);
                        final String deferPayment = pinPadInterface.selectionDeferPayment(deferPaymentData);

                        if (deferPaymentData.isInvalidCode(deferPayment)) {
                            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + deferPayment + " el cual no esta entre los posibles.", 1026);
                        }
                        String xmlDatosOperAplazamiento = generation.MSG_iTPVPC_0020_0100_0210_deferPayment(21, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), transactionType, deferPayment);

                        String xmlRespuestaDiferPayment = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOperAplazamiento, generation.getIdSesion());

                        // Here the continue message for PUP version 16 or below is sent after the
                        // server reply, unlike actions 8, 9 and 11; newer pinpads get 0 for
                        // Denegada and 1 otherwise.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(msg);
                        } else {
                            String resultDifElem = RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "Resultado");
                            int result = resultDifElem.equalsIgnoreCase("Denegada") ? 0 : 1;
                            final byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                            connectionPinPad.sendMessage(msg);
                        }

                        DebugLogger.info(className, "respuestaiTPVPC0010_21:" + xmlRespuestaDiferPayment);

                        if (RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "Accion").equals("17")) {
                            sendPinPadMsg0070(xmlRespuestaDiferPayment, msgRecuperado, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "Accion").equals("10")) {
                            if (xmlRespuestaDiferPayment.contains("DatosVisor")) {
                                displayMessage = RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "MensajeSalida");
                            }
                        }
                        return completeOperation(xmlRespuestaDiferPayment, operativeData);
                    }
                    default:

                        try {
                            // Any other action, including 16 and 24 at this point, releases the
                            // pinpad and returns the first reply; a failure to release is only
                            // logged.
                            releasePinPad();
                        } catch (RedCLSProcesoErroneoException e) {
                            Log.w(className, "Can't put PinPad down");
                        }
                        return respuestaiTPVPC0010;
                }
            }
        }

        // Reached when the reply has no Accion or a non-numeric one: Codigo 9999 with Descripcion
        // Error becomes the message 9999: Error of error 1010.
        final String descripcion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Descripcion");
        final String codigo = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Codigo");
        throw new RedCLSProcesoErroneoException(codigo + ": " + descripcion, 1010);
    }
}
