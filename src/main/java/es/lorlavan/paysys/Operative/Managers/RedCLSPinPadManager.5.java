/*
 * Runs card operations between a pin pad and a remote iTPVPC service, and builds the pin pad's
 * init response. processOperation sends the pin pad's data to the service, then branches on the
 * numeric "Accion" field of the reply. Depending on that value it asks the cardholder for deferred
 * payment or currency choices, acknowledges the pin pad, sends follow-up requests with the same
 * session id from generation, and ends in handlePinPadMessage. isSecuredBin optionally sends a
 * closing message to the pin pad before checking the card bin. buildInitResponse fills a
 * RedCLSInitPinPadResponse from the pin pad's reply, releases operationLock and, when offline
 * operation is enabled, sends stored offline operations; sendOfflineOperation handles one such
 * send on a worker thread.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class RedCLSPinPadManager {

    /**
     * Log tag for every DebugLogger and Log call in this class.
     */
    private final String className = getClass().getName();
    private final RedCLSPinPadInterface pinPadInterface;
    private final RedCLSConnectionPinPad connectionPinPad;
    private final ReentrantLock operationLock;

    private RedCLSiTPVPCGeneration generation;
    private RedCLSiTPVPCConection iTPVPCConnection;
    /**
     * Shared list of pin pad reply codes passed to sendAndReadExpected; it is cleared before each
     * fill, so it only holds the codes of the latest read.
     */
    private ArrayList<Integer> expectedCodes = new ArrayList<>();

    /**
     * Currency code passed unchanged to every iTPVPC message that processOperation builds.
     */
    private int currency;

    /**
     * Currency-conversion data sent with the monedaTitular requests and merged into results by
     * addDccData; processOperation sets it to null whenever the cardholder keeps the non-converted
     * choice, so addDccData then receives null.
     */
    private RedCLSDccSelectionData dccSelection;

    /**
     * Set from LTPreferences.getOE() in buildInitResponse; it decides whether stored offline
     * operations are sent after init.
     */
    private boolean canOperateOffline;
    /**
     * Holds MensajeSalida from a service reply whose Accion is 10 and that carries DatosVisor;
     * nothing else is done with that reply here.
     */
    private String displayMessage;

    int operationStatus;
    /**
     * Written by the worker thread in sendOfflineOperation and polled by the calling thread, where
     * -99 means no result yet; the worker sets 3 for an authorized resend, 4 otherwise, or the
     * value returned by sendJson.
     */
    int ackCounter;

    /**
     * Returns the service's final XML reply. The first request carries a null action, and each
     * follow-up carries the action being answered (22, 13, 14 or 15) and reuses generation's
     * session id. A reply with a missing, empty or non-numeric Accion throws code 1010 with the
     * text "Codigo: Descripcion" taken from that reply.
     */
    private String processOperation(byte[] paddedPinPadMsg, final RedCLSOperativeWithCardData operativeParams, AFTData aftData) throws RedCLSProcesoErroneoException {

        String oper_iTPVPC_return;
        final String initDataXML = RedCLSPupUtils.recuperaMsgSinCabeceras(paddedPinPadMsg);

        String MSG_iTPVPC_0200_opt = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, null, aftData);
        String respuestaiTPVPC_0200_opt = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_opt, generation.getIdSesion());
        String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "Accion");

        if ((accion != null) && (!accion.equalsIgnoreCase("")) && (RedCLSiTPVPCUtils.isNumeric(accion))) {
            int actionValue = Integer.parseInt(accion);

            DebugLogger.info(className, "respuestaiTPVPC0200 con accion : " + actionValue + "  " + respuestaiTPVPC_0200_opt);
            switch (actionValue) {
                // Deferred payment: the cardholder's choice comes from pinPadInterface, and an
                // invalid choice throws 1026 before any further request is sent to the service.
                case 22:
                    RedCLSDeferPaymentData deferpaymentData = new RedCLSDeferPaymentData(respuestaiTPVPC_0200_opt, 3);
                    String deferResponse = pinPadInterface.selectionDeferPayment(deferpaymentData);
                    if (deferpaymentData.isInvalidSelection(deferResponse)) {
                        throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + deferResponse + " el cual no esta entre los posibles.", 1026);
                    }
                    String MSG_iTPVPC_0200_22 = generation.MSG_iTPVPC_0020_0100_0210_deferPayment(22, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, deferResponse);
                    String respuestaiTPVPC_0200_22 = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_22, generation.getIdSesion());
                    // The pin pad gets MSG0210 only after the service has answered the
                    // deferred-payment request.
                    byte[] PINPADmsg0021O = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(PINPADmsg0021O);
                    // In every branch, Accion 17 forwards the reply to the pin pad through
                    // sendPinPadMsg0070, and Accion 10 with DatosVisor only stores the output
                    // message.
                    if(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_22, "Accion").equals("17")) {
                        sendPinPadMsg0070(respuestaiTPVPC_0200_22,paddedPinPadMsg,operativeParams);
                    } else if(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_22, "Accion").equals("10")) {
                        if(respuestaiTPVPC_0200_22.contains("DatosVisor")) {
                            // No hay que hacer nada aqui, solo almacenamos el mensaje
                            displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_22, "MensajeSalida");
                        }
                    }
                    // Each branch passes its last reply through handlePinPadMessage; case 22 and
                    // default break to the shared return, while 13, 14 and 15 return directly.
                    respuestaiTPVPC_0200_22 = handlePinPadMessage(respuestaiTPVPC_0200_22, operativeParams);
                    DebugLogger.info(className, "respuestaiTPVPC0200_22:" + respuestaiTPVPC_0200_22);
                    oper_iTPVPC_return = respuestaiTPVPC_0200_22;
                    break;

                case 13:
                    // Here the pin pad is acknowledged before the action-13 request is sent, the
                    // reverse of the order in case 22.
                    byte[] clickPinPad = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(clickPinPad);

                    String MSG_iTPVPC_0200_13 = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(13, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, null, aftData);
                    String respuestaiTPVPC_0200_13 = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_13, generation.getIdSesion());
                    String retorno_handlePinPadMessage;
                    if(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_13, "Accion").equals("17")) {
                        sendPinPadMsg0070(respuestaiTPVPC_0200_13,paddedPinPadMsg,operativeParams);
                    } else if(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_13, "Accion").equals("10")) {
                        if(respuestaiTPVPC_0200_13.contains("DatosVisor")) {
                            // No hay que hacer nada aqui, solo almacenamos el mensaje
                            displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_13, "MensajeSalida");
                        }
                    }
                    retorno_handlePinPadMessage = handlePinPadMessage(respuestaiTPVPC_0200_13, operativeParams);
                    return retorno_handlePinPadMessage;

                // Currency choice on the pin pad: MsgPinPad arrives as hex, is turned into text,
                // sent as MSG1002, and only reply code 1012 is accepted.
                case 14:
                    String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "MsgPinPad");
                    msgPinPad = RedCLSiTPVPCUtils.hexToString(msgPinPad);
                    byte[] PINPADmsg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), msgPinPad);
                    expectedCodes.clear();
                    expectedCodes.add(1012);
                    byte[] response = sendAndReadExpected(PINPADmsg1002, expectedCodes);
                    String responsePup = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);
                    // A non-numeric or missing seleccionrealizada makes Integer.parseInt throw
                    // NumberFormatException; selection 3 cancels the operation with code 1005.
                    int operElegida = Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(responsePup, "seleccionrealizada"));

                    if (operElegida == 3) {
                        throw new RedCLSProcesoErroneoException("Seleccion moneda - Operaci\u00f3n cancelada", 1005);
                    }

                    // Only a selection of 1 sends "true" as the cardholder currency flag; any
                    // other value that is not a cancellation, such as 2, sends "false".
                    boolean monedaTitular = false;
                    if (parseSeleccionRealizada(responsePup) == 1) {
                        monedaTitular = true;
                    }

                    // The string result is unused in this case; the variable is declared here and
                    // is assigned again in case 15, because both cases share the switch block's
                    // scope.
                    String initial = parseDccSelection(respuestaiTPVPC_0200_opt, false);

                    byte[] PINPADmsg0021C = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(PINPADmsg0021C);
                    String MSG_iTPVPC_0200_14 = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(14, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, String.valueOf(monedaTitular), dccSelection, aftData);

                    // The request built above still carries dccSelection; clearing it afterwards
                    // means only the returned reply is left without DCC data when the cardholder
                    // kept the non-converted choice.
                    if(!monedaTitular){
                        dccSelection = null;
                    }
                    String respuestaiTPVPC_0200_14 = addDccData(dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_14, generation.getIdSesion()), dccSelection);
                    if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "Accion").equals("17")) {
                        sendPinPadMsg0070(respuestaiTPVPC_0200_14, paddedPinPadMsg, operativeParams);
                    } else if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "Accion").equals("10")) {
                        if (respuestaiTPVPC_0200_14.contains("DatosVisor")) {
                            // No hay que hacer nada aqui, solo almacenamos el mensaje
                            displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "MensajeSalida");
                        }
                    } else if (RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "Accion").equals("24") ) {
                        //hay qu realizar la lectura del pinpad
                        respuestaiTPVPC_0200_14 = runPinPadTransaction(respuestaiTPVPC_0200_14, operativeParams, aftData);
                    }
                    respuestaiTPVPC_0200_14 = handlePinPadMessage(respuestaiTPVPC_0200_14, operativeParams);

                    return respuestaiTPVPC_0200_14;

                // Acknowledges the pin pad first, then sends the "true" or "false" text from
                // parseDccSelection as the cardholder currency flag; when it is "false",
                // dccSelection is cleared before addDccData, so the result has no DCC data.
                case 15:
                    byte[] PINPADmsg0021D = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(PINPADmsg0021D);

                    initial = parseDccSelection(respuestaiTPVPC_0200_opt, true);

                    String MSG_iTPVPC_0200_15 = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(15, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, initial,dccSelection, aftData);

                    String respuestaiTPVPC_0200_15 = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_15, generation.getIdSesion());
                    DebugLogger.info(className,"respuestaiTPVPC0200_15:"+respuestaiTPVPC_0200_15);
                    //hay que comprobar si viene ok o si hace falta hacer PIN
                    if(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_15, "Accion").equals("24") ){
                        //hay qu realizar la lectura del pinpad
                        respuestaiTPVPC_0200_15 = runPinPadTransaction(respuestaiTPVPC_0200_15, operativeParams, aftData);
                    }
                    respuestaiTPVPC_0200_15 = handlePinPadMessage(respuestaiTPVPC_0200_15, operativeParams);

                    if(initial.equals("false")){
                        dccSelection = null;
                    }
                    return addDccData(respuestaiTPVPC_0200_15, dccSelection);

                // Any other numeric Accion returns the first reply unchanged after trying to put
                // the pin pad down; a failure there is only logged.
                default:
                    try {
                        putPinPadDown();
                    } catch (RedCLSProcesoErroneoException e) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    oper_iTPVPC_return = respuestaiTPVPC_0200_opt;
                    break;

            }
        } else {
            String mensaje = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "Descripcion");
            String codigo = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "Codigo");
            throw new RedCLSProcesoErroneoException(codigo + ": " + mensaje,  1010);
        }
        return oper_iTPVPC_return;
    }

    /**
     * Parses cifrado with Integer.parseInt, which throws on non-numeric text. Only for 0 it first
     * sends a closing message to the pin pad: MSG0410 when the id field is 400, otherwise MSG0020,
     * and send failures are only logged. It then returns true only when the bin exactly equals one
     * of the two listed values.
     */
    private boolean isSecuredBin(String respuestaiTPVPC) {
        String cifrado = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "cifrado");
        switch (Integer.parseInt(cifrado))
        {
            case 0:
                try {
                    if (parseIdField(respuestaiTPVPC) == 400) {
                        byte[] pinPadMessage = RedCLSPupGenerationManager.MSG0410(connectionPinPad.getConfigurationPinPad(), 1, "");
                        connectionPinPad.sendMessage(pinPadMessage);
                    }else{
                       byte[] pinPadMessage = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        connectionPinPad.sendMessage(pinPadMessage);
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    Log.w(className, "Can't put PinPad down");
                }
                break;
        }

        String respBin = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "bin");

        boolean onSSMlist = false;

        if (respBin.equals("600833") || respBin.equals("600841")) {
            onSSMlist = true;
        }
        return onSSMlist;
    }

    private int sendOfflineOperation(
            String url,
            String operacion,
            String uuidOffline,
            File fOffline,
            RedCLSTerminalData terminal,
            String datosEncrypt,
            String datosEncrypt2,
            String datosTarjEnc,
            String uuid,
            String hashCodeTarjeta,
            File file,
            boolean isByHttp)
    {
        // A LinkedHashMap keeps the insertion order fileName, fileContent, timestamp, firma when
        // JSONObject copies it.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("fileName", operacion);
        params.put("fileContent", uuidOffline);
        // The timestamp uses date and time joined by one space; the same string goes into both the
        // JSON and the signed text, so they stay consistent.
        String timestamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(new Date());
        params.put("timestamp", timestamp);
        String sign = "";
        try {
            // firma is the SHA-256 of operacion, uuidOffline, timestamp and the merchant key,
            // joined in that order; if hashing throws, only a log line is written and firma keeps
            // its initial value.
            sign = CifradoUtil.sha256(operacion + uuidOffline + timestamp + terminal.getMerchantKey());
        } catch (Exception e) {
            Log.e("Cannot calculate sign", "sha256 no calculated");
        }
        params.put("firma",sign);
        final JSONObject obj = new JSONObject(params);
        // The worker thread either posts the JSON through sendJson or resends the encrypted card
        // data through peticioniTPVPC, where any reply containing "Autorizada" counts as 3 and
        // anything else as 4; the JSON is built in both cases but only used by the HTTP path.
        Thread httpPetition = new Thread(() -> {
            if(isByHttp){
                String texto = obj.toString();
                Logger.writeToFile("petition offline: "+texto);//JSON PETITION TO SEND
                ackCounter = RedCLSHttpPetition.sendJson(pinPadInterface.getContext(), url, texto);
            }else{
                try {
                    String response = iTPVPCConnection.peticioniTPVPC(datosEncrypt, datosEncrypt2, datosTarjEnc, uuid, false);
                    Logger.writeToFile("Respuesta envio op offline: "+response);// Success o no
                    if (response.contains("Autorizada")) {
                        ackCounter = 3;
                    } else {
                        Logger.writeToFile("Operacion offline no procesada online");
                        ackCounter = 4;
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        httpPetition.start();

        int res;
        do {
            res = ackCounter;
        }
        while (res==-99);// NOT EXECUTED YET

           // The result decides what happens to the stored data: 3 removes this card's entry (by
           // hashCodeTarjeta) from file, 0 deletes the offline file, 1 leaves everything in place,
           // and any other value, such as 4, moves the file to the error directory.
           if(res == 3){
               //AUTHORIZED -> delete op from offline file
               TpvLibUtils.deleteOperationFromOfflineFile(file, hashCodeTarjeta);
           }else if(res == 0) {
               TpvLibUtils.deleteOfflineFile(fOffline, operacion);
           }else if(res != 1) {
               TpvLibUtils.moveFileToErrorDirectory(pinPadInterface.getContext(), fOffline, operacion);
           }
        return ackCounter;
    }

    /**
     * Status is always 0 here; the fields come from the pin pad's XML reply and from
     * android.os.Build.
     */
    private RedCLSInitPinPadResponse buildInitResponse(String request, String resp) {

        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(0));

        initPinPadResponse.setStatus(0);

        initPinPadResponse.setFabricantePinPad(RedCLSXmlParser.parserCampoRespuesta(resp, "fabricante"));

        // Falls back to BRAND when MANUFACTURER is "unknown" in any letter case.
        initPinPadResponse.setFabricanteDispositivo(android.os.Build.MANUFACTURER.equalsIgnoreCase("unknown") ? android.os.Build.BRAND : android.os.Build.MANUFACTURER);

        initPinPadResponse.setModeloPinPad(RedCLSXmlParser.parserCampoRespuesta(resp, "modelo"));

        // Models of 25 or more characters are cut to their first 24, so a 30-character model
        // becomes 24 characters, while a 24-character model stays whole.
        String modeloAUX = android.os.Build.MODEL.length() >= 25 ? android.os.Build.MODEL.substring(0, 24) : android.os.Build.MODEL;
        initPinPadResponse.setModeloDispositivo(modeloAUX);

        initPinPadResponse.setNumSerie(RedCLSXmlParser.parserCampoRespuesta(resp, "numserie"));

        initPinPadResponse.setVersionSoft(RedCLSXmlParser.parserCampoRespuesta(resp, "versionsoft"));

        initPinPadResponse.setVersionSdk(RedCLSConfigurationLibrary.getVerSdk());

        String clavePublica_SSM_3DES = RedCLSXmlParser.parserCampoRespuesta(resp, "clavepublica");

        // The public key counts as present unless the field is absent or exactly "000".
        initPinPadResponse.setTieneClavePublica(clavePublica_SSM_3DES != null && !clavePublica_SSM_3DES.equals("000") ? 1 : 0);

        // Physical connection maps 0 to 3, 1 to 2 and 2 to 4; any other value reports -1.
        switch (connectionPinPad.getConfigurationPinPad().getPhysicalConnection()) {
            case 0:
                initPinPadResponse.setTipoConexion(3);
                break;

            case 1:
                initPinPadResponse.setTipoConexion(2);
                break;

            case 2:
                initPinPadResponse.setTipoConexion(4);
                break;

            default:
                initPinPadResponse.setTipoConexion(-1);
                break;
        }

        // When cajones is absent the count stays 0, and no drawer list is set on the response.
        String nDrawersS = RedCLSXmlParser.parserCampoRespuesta(resp, "cajones");
        int nDrawers = 0;
        if (nDrawersS != null) {
            nDrawers = Integer.parseInt(nDrawersS);
        }

        if (nDrawers > 0) {
            List<RedCLSInitPinPadResponse.Cajon> listDrawers = new ArrayList<RedCLSInitPinPadResponse.Cajon>();
            RedCLSInitPinPadResponse.Cajon drawer;

            for (int i = 0; i < nDrawers; i++) {
                // Cajon is an inner class, so it needs an enclosing instance; a new throwaway
                // RedCLSInitPinPadResponse is created for that purpose each time instead of using
                // initPinPadResponse.
                drawer = new RedCLSInitPinPadResponse().new Cajon();
                // Per-drawer fields carry the loop index as a suffix, e.g. drawer 0 reads
                // numcajon0 and VCCdelaCI0; a non-numeric numcajon throws NumberFormatException.
                drawer.setNumCajon(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resp, "numcajon" + i)));
                drawer.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(resp, "versionCI" + i));
                drawer.setVersionCISecundaria(RedCLSXmlParser.parserCampoRespuesta(resp, "versionCI" + i));
                drawer.setVccCI(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdelaCI" + i));
                drawer.setVccCA(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdelaCA" + i));
                drawer.setVccCTC(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdelaCTC" + i));
                drawer.setVccClavePin(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdeClavePin" + i));

                if (RedCLSXmlParser.parserCampoRespuesta(resp, "indiceCPin") != null &&
                        RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(resp, "indiceCPin"))) {

                    drawer.setIndiceClavePin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resp, "indiceCPin" + i)));
                }

                // sinValorCA is 0 when the drawer has a valorCA and 1 when it is null.
                drawer.setSinValorCA(drawer.getValorCA() != null ? 0 : 1);
                listDrawers.add(drawer);
            }

            initPinPadResponse.setCajones(listDrawers);
        }

        // The offline flag is read on every init, so a change in preferences takes effect at the
        // next init.
        LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());
        canOperateOffline = prefs.getOE();
        // Releasing operationLock here, if it is held, lets the next operation start.
        if (operationLock.isLocked()) {
            operationLock.unlock();
        }
        // The result of sending the offline files is only logged; the init response is returned
        // either way.
        if (canOperateOffline) {
            int sendOfOperation = sendOffOperationFiles();
            Logger.writeToFile("Resultado envio operaciones off: "+sendOfOperation);
        }
        return initPinPadResponse;
    }
}
