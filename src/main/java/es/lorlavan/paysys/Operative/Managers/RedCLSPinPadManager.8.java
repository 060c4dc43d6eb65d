/*
 * Initializes a payment pin pad for one terminal. It checks terminal permissions, prepares a log
 * file and either initializes offline or sends a 2000 request to the pad. The pad's 2010 answer is
 * relayed to the validaConfiguracionPinPad web service, whose Accion field chooses one of four
 * paths: completion, a parameter update, loading symmetric keys, or a software download. Every pad
 * exchange fills the shared expectedCodes list with the one reply id it accepts and then calls
 * sendAndWaitResponse. Each web service reply is parsed with RedCLSXmlParser to build the next pad
 * message. Up to three attempts are made, and the pad is put down before a retry or an error
 * result.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds the state that one initialization run shares between its steps: the pad connection and its
 * configuration, the terminal data, the message generator with its session id, and the last
 * decoded pad replies.
 */
public class RedCLSPinPadManager {
    /**
     * Runtime class name, used as the tag for the Log calls in this class.
     */
    private final String className = this.getClass().getName();
    private final int retryLimit;
    /**
     * Handed the generator built from each 2010 reply before that attempt makes its first web
     * service call.
     */
    private RedCLSiTPVPCConection iTPVPCConnection;
    private final RedCLSPinPadInterface pinPadInterface;
    /**
     * Parent directory of logFile; it is read only when external storage is available and
     * writable.
     */
    private final File offlineDirectory; //Ruta del directorio
    /**
     * Rebuilt from every 2010 reply. The session id of the previous instance is copied into the
     * new one, so retries in a run keep one session.
     */
    private RedCLSiTPVPCGeneration generation;
    /**
     * Stays unset when external storage is missing or read-only, or when checking it raises
     * NoClassDefFoundError.
     */
    private File logFile;
    /**
     * lastResponse keeps the decoded 2010 reply for the accion 3 completion path, which runs after
     * psString has been overwritten several times. initMessage keeps the 2010 message without
     * headers.
     */
    private String lastResponse, initMessage;
    private final RedCLSConnectionPinPad connectionPinPad;
    /**
     * Source of the FUC, terminal id, merchant and signature keys passed to the generator, and of
     * the permission check done before any pad traffic.
     */
    private RedCLSTerminalData terminalData;
    /**
     * Reply ids the next pad send accepts. Each exchange clears it and adds exactly one id (2010,
     * 2012, 2013, 4011, 4012 or 4013), so no id from an earlier step leaks into a later one.
     */
    private ArrayList<Integer> expectedCodes = new ArrayList<>();
    int ackCounter, closeResult;

    /**
     * Runs the initialization and always reports its outcome as a RedCLSInitPinPadResponse, not as
     * a RedCLSProcesoErroneoException. Success paths return the result of completeInitialization,
     * or status 4013 after a software download. Web service codes map to statuses 33, 1019 or
     * 1013. Failures carry codes such as 1016, 1017, 1018 or 1027.
     */
    public RedCLSInitPinPadResponse inicializarPinPad(String cardReadIndicator) {
        // Connectivity is sampled once, before any other work. A network change during the
        // exchange does not switch the run to the offline path.
        boolean isConnected = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext());
        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse();

        // When the permission check fails, the same response object it was given is returned,
        // carrying whatever the check stored in it. The pad is never contacted.
        if (!Endpoints.checkTerminalPermissions(terminalData, initPinPadResponse)) return initPinPadResponse;

        try {
            // The log file is only placed in offlineDirectory when storage is both mounted and
            // writable. Otherwise logFile keeps any earlier value.
            if (RedCLSiTPVPCUtils.isExternalStorageAvailable() && !RedCLSiTPVPCUtils.isExternalStorageReadOnly()) {
                // obtenemos el nombre del fichero
                final String nameFile = buildFileName();
                this.logFile = new File(offlineDirectory.getPath(), nameFile);
            }
        } catch (java.lang.NoClassDefFoundError							ncdfe) {
            Log.w("getFileName", "Cannot get filename");
            Logger.writeToFile("getFileName Cannot get filename" + ncdfe.getMessage());
        }
        // Offline initialization is used only when there is no connection and the Oinit preference
        // is set. Without the preference, the run still tries the online exchange.
        LTPreferences ltPreferences = LTPreferences.getInstance(this.pinPadInterface.getContext());
        if (!isConnected && ltPreferences.getOinit()){
            return offlineInitialization(false);
        }

        String response = null;
        // The loop runs while no usable reply exists and fewer than three attempts were made.
        // Retry paths reset response to null before continue. A decoded reply whose id is not 2010
        // leaves response non-null, so the loop ends and the 1018 result at the bottom is
        // returned.
        for (int intento = 0; response == null && intento < 3; intento++) {
            try {
                // MSG2000 is built outside the inner try. A failure here reaches the outer catch
                // and is returned at once, without putting the pad down or retrying.
                byte[] petition2000 = RedCLSPupGenerationManager.MSG2000(this.connectionPinPad.getConfigurationPinPad(), cardReadIndicator);
                byte[] pupResponse;
                String psString;

                try {
                    // The current session id is read before this attempt replaces the generator,
                    // so the rebuilt generator can reuse it.
                    String sessionId = null;
                    if (this.generation != null) {
                        sessionId = this.generation.getIdSesion();
                    }
                    this.expectedCodes.clear();
                    this.expectedCodes.add(2010);
                    pupResponse = sendAndWaitResponse(petition2000, this.expectedCodes);
                    // The headerless copy of the 2010 message is stored and processed before
                    // decoding, so initMessage reflects this attempt even if decoding later fails.
                    this.initMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponse);
                    processInitMessage(this.initMessage);
                    // If decoding yields null, response stays null and the loop makes another
                    // attempt without contacting the web service.
                    response = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), pupResponse);
                    this.lastResponse = response;
                    if (response != null) {
                        String id = RedCLSXmlParser.parserCampoRespuesta(response, "id"); //id respuesta
                        // requireNonNull turns a missing id into a NullPointerException. That is
                        // not a RedCLSProcesoErroneoException, so neither catch block handles it.
                        Objects.requireNonNull(id);
                        if (Integer.parseInt(id) == 2010) {
                            // The buffer size the pad reports is stored in the configuration. The
                            // 4012 loop later passes it to sendMessageAndReadExpected as the size
                            // for sending download data.
                            this.connectionPinPad.getConfigurationPinPad().setSizeBufferPinPad(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "buffer"))));
                            // When the configured PUP version is one of the listed values, that
                            // version is kept. Otherwise it is replaced by the versionpup field of
                            // the 2010 reply.
                            if(this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(184) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(185) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(186) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(187) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(190) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(191) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(202) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(171))
                            {
                                this.connectionPinPad.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "versionpup"))));
                            }
                            String nameSoftPinPad;
                            // The software name is kept for the software download path, where the
                            // value APPPUP01 selects the longer wait after the update.
                            nameSoftPinPad = RedCLSXmlParser.parserCampoRespuesta(response, "nombresoft");

                            // The generator is built from the headerless 2010 message, the PUP
                            // version label for the current code and the terminal's keys and ids.
                            // Every later web service request in this attempt comes from it.
                            this.generation = new RedCLSiTPVPCGeneration(
                                    this.connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                                    getTerminalData().getFuc(),
                                    getTerminalData().getTerminal(),
                                    getPupVersionForCode(this.connectionPinPad.getConfigurationPinPad().getPupVersion()), "Msg2010",
                                    RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponse),
                                    getTerminalData().merchantKey, this.pinPadInterface.getContext(), getTerminalData().signatureKey, getTerminalData().getFirmaUnica(), getTerminalData().getIdTerminalE());
                            // Restores the session id saved before this attempt. A first run, with
                            // no earlier generator, keeps whatever session the new generator
                            // created.
                            if (sessionId != null) {
                                this.generation.setIdSesion(sessionId);
                            }
                            this.iTPVPCConnection.setiTPVPCGenerator(this.generation);
                            // The 2010 data goes to the web service. Its Accion field must be a
                            // non-empty number to pick a path; anything else takes the error
                            // branch at the end of the 2010 handling.
                            psString = callWebService("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2010(null), this.generation.getIdSesion());
                            String action = RedCLSXmlParser.parserCampoRespuesta(psString, "Accion"); //accion
                            if (action != null && !action.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(action)) {
                                int accion = Integer.parseInt(action);
                                switch (accion) {
                                    case 1:
                                        // Accion 1 means the configuration is accepted. The web
                                        // service reply and the decoded 2010 reply are handed to
                                        // completeInitialization, whose result is returned as is.
                                        return completeInitialization(psString, response);
                                    case 2:
                                        // Accion 2 updates the stored parameters, then restarts
                                        // initialization through the overload without a card read
                                        // indicator. The outcome of that call is the outcome of
                                        // this one.
                                        updateParameters(psString);
                                        return inicializarPinPad();
                                    case 3:
                                        Log.d(this.className, "Se inicia la actulización de claves simétricas");
                                        String p = RedCLSXmlParser.parserCampoRespuesta(psString, "EnvRespPinPad");
                                        // Key loading needs EnvRespPinPad to be exactly "true".
                                        // Otherwise the pad is put down and a 1017 result is
                                        // returned.
                                        if (p != null && p.equals("true")) {
                                            // MsgPinPad in the web service reply is hex. It is
                                            // converted with hexToString and wrapped in a 2002
                                            // message; the pad must answer with 2012.
                                            byte[] msgPup2002 = RedCLSPupGenerationManager.MSG2002(this.connectionPinPad.getConfigurationPinPad(),
                                                    RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(psString, "MsgPinPad"))));
                                            this.expectedCodes.clear();
                                            this.expectedCodes.add(2012);
                                            byte[] msgPup2012 = sendAndWaitResponse(msgPup2002, this.expectedCodes);
                                            psString = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), msgPup2012);
                                            // A reply id other than 2012 puts the pad down and
                                            // returns 1017, with the id received included in the
                                            // message.
                                            if (getResponseId(psString) == 2012) {
                                                String ente2012 = RedCLSPupUtils.recuperaMsgSinCabeceras(msgPup2012);
                                                // The pad's 2012 answer goes back to the web service
                                                // with action 3. That reply must again allow a pad
                                                // response and supply the data for the 2003 message.
                                                psString = callWebService("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2012_2013(3, ente2012), this.generation.getIdSesion());
                                                p = RedCLSXmlParser.parserCampoRespuesta(psString, "EnvRespPinPad");
                                                if (p != null && p.equals("true")) {
                                                    byte[] msgPinPad2003 = RedCLSPupGenerationManager.MSG2003(this.connectionPinPad.getConfigurationPinPad(),
                                                            RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(psString, "MsgPinPad"))));
                                                    this.expectedCodes.clear();
                                                    this.expectedCodes.add(2013);
                                                    byte[]msgPup2013 = sendAndWaitResponse(msgPinPad2003, this.expectedCodes);
                                                    // The decoded 2013 reply is kept apart from psString
                                                    // because its indicadorproceso is checked only after
                                                    // the 2013 data has already been sent to the web
                                                    // service.
                                                    String response2013 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), msgPup2013);
                                                    ente2012 = RedCLSPupUtils.recuperaMsgSinCabeceras(msgPup2013);
                                                    psString = callWebService("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2012_2013(3, ente2012), this.generation.getIdSesion());
                                                    String resultado = RedCLSXmlParser.parserCampoRespuesta(response2013, "indicadorproceso");
                                                    // Any indicadorproceso other than "000" throws 1017.
                                                    // The inner catch then puts the pad down and
                                                    // retries, or returns the error on the third
                                                    // attempt.
                                                    if (resultado != null && !resultado.equals("000")) {
                                                        String msgAux = "Error en la carga de claves";
                                                        throw RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                                    }
                                                    // A web service reply without Accion after the 2013
                                                    // step is resolved here. If it still carries
                                                    // MsgPinPad, initialization restarts. Otherwise the
                                                    // web service is asked again with empty data to get
                                                    // an action.
                                                    if (!psString.contains("Accion")) {
                                                        if (psString.contains("MsgPinPad")) {
                                                            return inicializarPinPad();
                                                        }

                                                        psString = callWebService("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2012_2013(3, ""), this.generation.getIdSesion());
                                                        action = RedCLSXmlParser.parserCampoRespuesta(psString, "Accion"); //accion
                                                        if (action != null && !action.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(action)) {
                                                            int accion1 = Integer.parseInt(action);
                                                            Logger.writeToFile("Estado reposo accion: " + accion1);
                                                            // The pad is put down before acting on the follow-up
                                                            // action. Accion 2 updates parameters and falls
                                                            // through to a retry. Accion 1 restarts
                                                            // initialization. Accion 3 completes with the saved
                                                            // 2010 reply, because psString now holds a web
                                                            // service reply.
                                                            putPinPadDown();
                                                            if (accion1 == 2) {
                                                                Logger.writeToFile("Actualización params");
                                                                updateParameters(psString);
                                                            } else {
                                                                if (accion1 == 1) {
                                                                    return inicializarPinPad();
                                                                }

                                                                if (accion1 == 3) {
                                                                    return completeInitialization(psString, this.lastResponse);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // When the web service reply already had Accion, or
                                                    // the follow-up led to no return, the loop starts a
                                                    // new attempt with a fresh 2000 request. That uses
                                                    // up one of the three attempts.
                                                    response = null;
                                                    continue;
                                                } else {
                                                    String msgAux = "Error en la carga de claves";
                                                    RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                                    putPinPadDown();
                                                    return new RedCLSInitPinPadResponse(redCLSException);
                                                }
                                            } else {
                                                String msgAux = "Se esperaba un 2012 y se ha recibido un mensaje: " + getResponseId(psString);
                                                RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                                putPinPadDown();
                                                return new RedCLSInitPinPadResponse(redCLSException);
                                            }
                                        } else {
                                            String msgAux = "Se esperaba \"true\" en el campo \"EnvRespPinPad\" de la respuesta WS-iTPVPC";
                                            RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                            putPinPadDown();
                                            return new RedCLSInitPinPadResponse(redCLSException);
                                        }
                                    case 4:
                                        Log.i(this.className, "Se inicia la actualización de software");
                                        // Accion 4 starts a software download. The web service's
                                        // MsgPinPad, converted from hex, becomes a 4001 message,
                                        // and the pad must answer with 4011.
                                        byte[] msgPup4001 = RedCLSPupGenerationManager.MSG4001(this.connectionPinPad.getConfigurationPinPad(),
                                                RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(psString, "MsgPinPad"))));
                                        this.expectedCodes.clear();
                                        this.expectedCodes.add(4011);
                                        byte[] msgPup4011 = sendAndWaitResponse(msgPup4001, this.expectedCodes);
                                        response = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), msgPup4011);
                                        String estado4011 = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "estado"));
                                        // The estado of the 4011 reply decides the path. Values 0
                                        // and 1 run the download, 2 continues the loop, 3 means
                                        // the request was rejected (code 1027), and any other
                                        // value gives 1016.
                                        switch (Integer.parseInt(estado4011)) {
                                            case 0:
                                            case 1:
                                                try {
                                                    String pup4011 = RedCLSPupUtils.recuperaMsgSinCabeceras(msgPup4011);
                                                    String pup4011Action = callWebService("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_4011_4012(pup4011), this.generation.getIdSesion());
                                                    int estado4012;
                                                    // Download blocks flow between the web service and
                                                    // the pad until the pad's 4012 estado is 0. Each
                                                    // pass sends the current MsgPinPad in chunks of the
                                                    // pad's buffer size and relays the pad's 4012
                                                    // answer, which yields the next MsgPinPad. The final
                                                    // web service reply supplies the 4003 data.
                                                    do {
                                                        String msgPinpad4012 = RedCLSXmlParser.parserCampoRespuesta(pup4011Action, "MsgPinPad");
                                                        this.expectedCodes.clear();
                                                        this.expectedCodes.add(4012);
                                                        byte[] pinPadResponse4012 = sendMessageAndReadExpected(msgPinpad4012, this.expectedCodes, this.connectionPinPad.getConfigurationPinPad().getSizeBufferPinPad());
                                                        String uncoded4012 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), pinPadResponse4012);
                                                        estado4012 = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(uncoded4012, "estado")));
                                                        String ente4012 = RedCLSPupUtils.recuperaMsgSinCabeceras(pinPadResponse4012);
                                                        pup4011Action = callWebService("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_4011_4012(ente4012), this.generation.getIdSesion());
                                                    }
                                                    while (estado4012 != 0);
                                                    String pinPad4013MsgPinPad = RedCLSXmlParser.parserCampoRespuesta(pup4011Action, "MsgPinPad");
                                                    byte[] pupPadMsg4003 = RedCLSPupGenerationManager.MSG4003(this.connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(pinPad4013MsgPinPad)));
                                                    this.expectedCodes.clear();
                                                    this.expectedCodes.add(4013);
                                                    byte[] pupPadMsg4013 = sendAndWaitResponse(pupPadMsg4003, this.expectedCodes);
                                                    String response4013 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), pupPadMsg4013);
                                                    String id4013 = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response4013, "id"));
                                                    // A 4013 reply with a confirmation other than 1
                                                    // returns 1016 without putting the pad down. A reply
                                                    // with a different id skips the confirmation check
                                                    // and goes straight to the wait.
                                                    if (Integer.parseInt(id4013) == 4013) {
                                                        String confirmation4013 = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response4013, "confirmation"));
                                                        if (Integer.parseInt(confirmation4013) != 1) {
                                                            RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1016, "Actualizacion de software incorrecta");
                                                            return new RedCLSInitPinPadResponse(redCLSException);
                                                        } else {
                                                            Log.i(this.className, "Actualizacion de software correcta");
                                                        }
                                                    }
                                                    try {
                                                        // The wait after a successful update is 55 seconds
                                                        // for the APPPUP01 software and 10 seconds
                                                        // otherwise. An interrupt only shortens the wait and
                                                        // is logged, and success is still reported.
                                                        if(nameSoftPinPad != null && nameSoftPinPad.equalsIgnoreCase("APPPUP01")){
                                                                Thread.sleep(55000);
                                                        }
                                                        else{
                                                            Thread.sleep(10000);
                                                        }
                                                    } catch (InterruptedException ie) {
                                                        Log.w("InterruptedException", ie.getMessage());
                                                    }
                                                    // Success of a software download is reported as
                                                    // result "0" with status 4013. No
                                                    // completeInitialization is run in this call.
                                                    RedCLSInitPinPadResponse redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(0));
                                                    redCLSInitPinPadResponse.setStatus(4013);
                                                    return redCLSInitPinPadResponse;
                                                } catch (RedCLSProcesoErroneoException updateException) {
                                                    try {
                                                        putPinPadDown();
                                                    } catch (RedCLSProcesoErroneoException ex1) {
                                                        Log.w(this.className, "Can't put PinPad down");
                                                    }
                                                    return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("Problem in initialization / "
                                                            + updateException.getMsgReturn(), updateException.getErrorCode()));
                                                }
                                            case 2:
                                                // This continue goes to the next pass of the attempt
                                                // loop. response already holds the decoded 4011 text
                                                // at this point.
                                                continue;
                                            case 3:
                                                try {
                                                    putPinPadDown();
                                                } catch (RedCLSProcesoErroneoException ex1) {
                                                    Log.w(this.className, "Can't put PinPad down");
                                                }
                                                RedCLSProcesoErroneoException rejectedException = RedCLSErrorCodes.getExceptionFromCode(1027, "Solicitud de telecarga rechazada");
                                                return new RedCLSInitPinPadResponse(rejectedException);
                                            default:
                                                try {
                                                    putPinPadDown();
                                                } catch (RedCLSProcesoErroneoException ex1) {
                                                    Log.w(this.className, "Can't put PinPad down");
                                                }
                                                RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1016, "Telecarga de software incorrecta");
                                                return new RedCLSInitPinPadResponse(redCLSException);
                                        }
                                    // Accion 99 puts the pad down and maps the web service Codigo
                                    // to a result. TPC0957 gives status 33 with the Descripcion
                                    // text as msgKO, TPV-PC_EMV0006 gives 1019, and any other code
                                    // gives 1013.
                                    case 99:
                                        Logger.writeToFile("Estado reposo, accion recibida 99:  " + psString);
                                        try {
                                            putPinPadDown();
                                        } catch (RedCLSProcesoErroneoException ex1) {
                                            Log.w(this.className, "Can't put PinPad down");
                                        }
                                        String codigo = RedCLSXmlParser.parserCampoRespuesta(psString, "Codigo");
                                        RedCLSInitPinPadResponse redCLSInitPinPadResponse;
                                        if (codigo.equalsIgnoreCase("TPC0957")) {
                                            redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(33));
                                            redCLSInitPinPadResponse.setStatus(33);
                                            psString = RedCLSXmlParser.parserCampoRespuesta(psString, "Descripcion");
                                            redCLSInitPinPadResponse.setMsgKO(psString);

                                        } else if (codigo.equals("TPV-PC_EMV0006")) {
                                            redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1019));
                                            redCLSInitPinPadResponse.setStatus(1019);
                                            redCLSInitPinPadResponse.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                                        } else {
                                            redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1013));
                                            redCLSInitPinPadResponse.setStatus(1013);
                                        }
                                        Logger.writeToFile("InitPinpadResponse: " + redCLSInitPinPadResponse.toString());
                                        return redCLSInitPinPadResponse;
                                    default:
                                        // An unknown numeric Accion, such as 5, puts the pad down
                                        // and starts another attempt. If it keeps recurring for
                                        // all three attempts, the loop ends with the 1018 result.
                                        Log.i(this.className, "RedCLSOperativa: Accion erronea -> " + accion);
                                        try {
                                            putPinPadDown();
                                        } catch (RedCLSProcesoErroneoException ex1) {
                                            Log.w(this.className, "Can't put PinPad down");
                                        }
                                        response = null;
                                        continue;
                                }
                            } else {
                                // A missing, empty or non-numeric Accion ends the run. Codigo
                                // TPV-PC_EMV0006 gives 1019, and any other or absent Codigo gives
                                // 1013.
                                Log.i(this.className, "RedCLSOperativa: Accion erronea " + action);
                                try {
                                    putPinPadDown();
                                } catch (RedCLSProcesoErroneoException ex1) {
                                    Log.w(this.className, "Can't put PinPad down");
                                }
                                String codigo = RedCLSXmlParser.parserCampoRespuesta(psString, "Codigo");
                                if (codigo != null && codigo.equals("TPV-PC_EMV0006")) {
                                    RedCLSInitPinPadResponse redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1019));
                                    redCLSInitPinPadResponse.setStatus(1019);
                                    redCLSInitPinPadResponse.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                                    return redCLSInitPinPadResponse;
                                } else {
                                    RedCLSInitPinPadResponse redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1013));
                                    redCLSInitPinPadResponse.setStatus(1013);
                                    return redCLSInitPinPadResponse;
                                }
                            }
                        }
                    }
                } catch (RedCLSProcesoErroneoException ex) {
                    // The full stack trace goes to the file logger so the cause of every failed
                    // attempt is kept, including attempts that are later retried.
                    final StringWriter writer = new StringWriter();
                    ex.printStackTrace(new PrintWriter(writer));
                    Logger.writeToFile(writer.toString());
                    // Codes 33 and 1009 end the run at once, without putting the pad down or
                    // retrying.
                    if (ex.getErrorCode() == 33 || ex.getErrorCode() == 1009) {
                        return new RedCLSInitPinPadResponse(ex);
                    }

                    Log.e(className, "RedCLSProcesoErroneoException: " + ex.getMessage() + "->Se reintenta el envio del mensaje");
                    try {
                        putPinPadDown();
                    } catch (RedCLSProcesoErroneoException ex1) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    // On the third attempt (intento 2), the last exception is returned instead of
                    // retrying. Earlier attempts reset response so the loop condition allows
                    // another pass.
                    if (intento == 2) {
                        return new RedCLSInitPinPadResponse(ex);
                    }
                    response = null;
                    continue;
                }
            } catch (RedCLSProcesoErroneoException ex) {
                final StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                Logger.writeToFile("error envío MSG2000 " + writer.toString());
                return new RedCLSInitPinPadResponse(ex);
            }
        }

        // Reached when all attempts were used up without a result, or when a decoded pad reply was
        // not a 2010. Either case is reported as code 1018.
        String msgAux = "Pinpad no inicializado";
        RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1018, msgAux);
        return new RedCLSInitPinPadResponse(redCLSException);
    }
}
