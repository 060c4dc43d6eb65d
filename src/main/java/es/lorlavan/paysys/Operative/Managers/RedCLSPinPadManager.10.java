/*
 * Requests an encrypted card PIN through a PinPad terminal and passes it to a remote service.
 * solicitudPinTarjeta first checks that the terminal has been initialised. It then sends a fixed
 * PUP request over the connection and reads the tipoinformacion field from the processed reply.
 * When that field reports correct information, it builds a signed JSON petition and posts it to
 * the PIN generation endpoint. The server's JSON reply is mapped by Gson into
 * RedCLSPinTarjetaResponse, and failures are turned into responses with error codes. initMessage
 * must be set before a call, and expectedCodes is shared state that each operation overwrites.
 */
package es.lorlavan.paysys.Operative.Managers;

import com.google.gson.Gson;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Gestionador de las operaciones para el manejo de un terminal PinPad
 *
 */
public class RedCLSPinPadManager {

    private final String className = getClass().getName();
    //Objeto PinPad que tiene todas las conexiones y los distintos tipos de conexiones al PinPad
    private final RedCLSConnectionPinPad connectionPinPad;
    //Respuesta esperada de la operaciones
    private ArrayList<Integer> expectedCodes = new ArrayList<>();
    /**
     * Stays null until the terminal has been initialised. The PIN request refuses to run while it
     * is null, and its hex form is both sent to the server and included in the signature.
     */
    private String initMessage;

    /**
     * Solicita la obtencion del pin
     * @param des identificador del terminal que se envia en la peticion
     * @param terminalData datos del terminal (comercio, terminal, firma unica y clave)
     * @return Un objeto RedCLSPinTarjetaResponse con el pin cifrado.
     *
     *
     *   Valor tipoInformacion devuelto en la respuesta
     *
     *   0: Transacción cancelada
     *   1: No existe PIN, se ha cancelado la introducción del PIN.
     *   2: Tipo de información correcta
     */
    public RedCLSPinTarjetaResponse solicitudPinTarjeta(String des, RedCLSTerminalData terminalData) {
        // Without the init message neither the payload nor the signature can be built, so code
        // 1013 is returned and the PinPad is never contacted.
        if (initMessage == null) {
            RedCLSPinTarjetaResponse response = new RedCLSPinTarjetaResponse(
                    "1013", "Es necesario inicializar el terminal", null, null, null, null, 0);
            return response;
        } else {

            // The fixed ASCII command is hex-encoded and then converted back with hexToString
            // before MSG0050 wraps it with the connection's configuration.
            String messageHex = RedCLSiTPVPCUtils.asciiToHex("0050002202@008DF010101");

            // This request accepts only reply code 60.
            expectedCodes.clear();
            expectedCodes.add(60);

            try {
                byte responsePinPad[] = sendPinPadMessage(RedCLSPupGenerationManager.MSG0050(
                        this.connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(messageHex)),
                        this.expectedCodes);

                // responseProcess gives a string whose fields are read by name with
                // RedCLSXmlParser. The raw reply, with its headers removed, is hex-encoded
                // separately because that exact form is what the server receives.
                String pupResponse = RedCLSPupProcessingManager.responseProcess(
                        this.connectionPinPad.getConfigurationPinPad(), responsePinPad);

                String messageHexa = RedCLSiTPVPCUtils.asciiToHex(
                        RedCLSPupUtils.recuperaMsgSinCabeceras(responsePinPad));

                String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(pupResponse, "tipoinformacion");

                // Any value other than 0, 1 or 2 leaves the switch and reaches the generic 1008
                // response at the end of the method.
                switch (Integer.parseInt(tipoInformacion)) {
                    case 0:
                        return new RedCLSPinTarjetaResponse("1005",
                                "Transacci\u00f3n cancelada", null, null, null, null, 0);
                    case 1:
                        return new RedCLSPinTarjetaResponse("1005",
                                "No existe PIN, se ha cancelado la introducci\u00f3n del PIN.", null, null, null,
                                null, 0);
                    case 2:
                        // The timestamp uses the device's default locale and time zone. It is
                        // computed once because the same string must appear in both the payload
                        // and the signature.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
                        String timestamp = dateFormat.format(new Date());
                        LinkedHashMap<String, String> jsonParams = new LinkedHashMap<String, String>();

                        jsonParams.put("comercio", terminalData.getFuc());
                        jsonParams.put("terminal", terminalData.getTerminal());
                        jsonParams.put("idTerminal", des);
                        jsonParams.put("versionPUP", "8.1");
                        jsonParams.put("mensajeIniPUP", RedCLSiTPVPCUtils.asciiToHex(initMessage));
                        jsonParams.put("mensajePinPUP", messageHexa);
                        jsonParams.put("timestamp", timestamp);
                        jsonParams.put("firmaUnica", terminalData.getFirmaUnica());

                        //Calculo de la firma
                        String signMessage = null;
                        try {
                            // The signature is a SHA-256 hash of the payload values, concatenated
                            // in the same order as they were put in the map, with the terminal key
                            // appended. The key is used only here and is never sent. If hashing
                            // throws, the error is logged and the petition goes out with a null
                            // firma.
                            signMessage = CifradoUtil.sha256(
                                    terminalData.getFuc() +
                                            terminalData.getTerminal() +
                                            des + "8.1" +
                                            RedCLSiTPVPCUtils.asciiToHex(initMessage) +
                                            messageHexa +
                                            timestamp +
                                            terminalData.getFirmaUnica() +
                                            terminalData.getTerminalKey());
                        } catch (Exception e) {
                            Log.e("Cannot calculate sign", "sha256 no calculated");
                        }

                        jsonParams.put("firma", signMessage);
                        JSONObject jsonObject = new JSONObject(jsonParams);

                        String petition = jsonObject.toString();

                        // Only the commerce and terminal identifiers are logged, never the PIN
                        // data.
                        Log.e("peticion solicitud pin", "comercio: " + terminalData.getFuc()
                                + ", terminal: " + terminalData.getTerminal());
                        Logger.writeToFile("peticion solicitud pin: comercio " + terminalData.getFuc()
                                + ", terminal " + terminalData.getTerminal());

                        JSONObject jsonReply = RedCLSHttpPetition.sendJsonString(Endpoints.getPinGenerateUrl(),
                                petition);

                        // A null reply from the HTTP call is reported as code 1008.
                        if (jsonReply != null) {
                            Log.d("respuesta solicitud pin", "respuesta recibida");
                            Logger.writeToFile("respuesta solicitud pin: respuesta recibida");
                            Gson prettyGson = new Gson();
                            // Gson fills RedCLSPinTarjetaResponse by matching the reply's field
                            // names.
                            return prettyGson.fromJson(jsonReply.toString(),
                                    RedCLSPinTarjetaResponse.class);
                        } else {
                            Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado");
                            return new RedCLSPinTarjetaResponse("1008",
                                    "ERROR: No se ha podido recuperar el pin solicitado", null, null, null,
                                    null, 0);
                        }
                }
            } catch (RedCLSProcesoErroneoException e) {
                // A RedCLSProcesoErroneoException from sending or processing the PinPad message is
                // logged to file and reported as the same 1008 response.
                Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado. Error al analizar respuesta");
                return new RedCLSPinTarjetaResponse("1008",
                        "ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
            }
            return new RedCLSPinTarjetaResponse("1008",
                    "ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
        }
    }


}
