/*
 * Sends preauthorization cancellation, confirmation and replacement requests to the tpvpc SOAP web
 * service and returns its answer. Each static method opens its own RedCLSiTPVPCConection to the
 * endpoint from Endpoints.getSoapWsdlUrl, builds the request message, logs it to the debug log and
 * to file, sends it and logs the answer. No state is shared between calls. A
 * RedCLSProcesoErroneoException is logged and swallowed, after which each method returns its own
 * fallback value.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.logger.Logger;

public class RedCLSPreautorizationManager {

    public static String peticionAnulacionPreautorizacion(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData) {
        try {
            RedCLSiTPVPCConection iTPVPCConection = new RedCLSiTPVPCConection(Endpoints.getSoapWsdlUrl(), "http://webservices.tpvpc.sermepa.es/", terminalData);
            // The message is built from the whole terminal and transaction objects, while the
            // replacement request below passes individual fields.
            String message = iTPVPCConection.msgAnulacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUTORIZACION_ANULACION, terminalData, transactionData);
            es.lorlavan.paysys.Utils.Log.d("peticion tpvpc", message);
            Logger.writeToFile("peticion anulacion preautorizacion: " + message);
            message = iTPVPCConection.peticionAnulacion(Endpoints.getSoapWsdlUrl(), message);
            // When the answer contains the text mensaje, only that field is extracted and
            // returned; otherwise the raw answer is passed back. A failed request returns an empty
            // string.
            String messageRet = (message.contains("mensaje")) ? RedCLSXmlParser.parserCampoRespuesta(message, "mensaje")
                    : message;
            es.lorlavan.paysys.Utils.Log.d("respuesta tpvpc", message);
            Logger.writeToFile("respuesta anulacion preautorizacion: " + messageRet);
            return messageRet;
        } catch (RedCLSProcesoErroneoException e) {
            es.lorlavan.paysys.Utils.Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }
        return "";
    }

    public static RedCLSConfirmationResponse peticionConfirmacion(Context context, RedCLSConfirmationData confirmationData) {
        // Starts with a response built from an empty string, which is what the caller receives if
        // the request fails.
        RedCLSConfirmationResponse confirmationResponse = new RedCLSConfirmationResponse("");

        try {
            // generateXML is called twice, once for this log line and once for the request body
            // sent below.
            Logger.writeToFile("peticion confirmacion preautorizacion: " + confirmationData.generateXML(context));
            String responseXML = new RedCLSiTPVPCConection(Endpoints.getSoapWsdlUrl(), "http://webservices.tpvpc.sermepa.es/",
                    confirmationData.getTerminalData()).peticionConfirmacion(Endpoints.getSoapWsdlUrl(), confirmationData.generateXML(context));
            // The SOAP envelope is removed before the answer is handed to
            // RedCLSConfirmationResponse.
            responseXML = RedCLSXmlParser.removeSoapEnvelope(responseXML);
            confirmationResponse = new RedCLSConfirmationResponse(responseXML);
            es.lorlavan.paysys.Utils.Log.d("respuesta tpvpc", confirmationResponse.toString());
            Logger.writeToFile("respuesta confirmacion preautorizacion: " + confirmationResponse.toString());
        } catch (RedCLSProcesoErroneoException e) {
            es.lorlavan.paysys.Utils.Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }

        return confirmationResponse;
    }

    public static String peticionReemplazoPreautorizacion(String amount, RedCLSTerminalData terminalData,
                                                          RedCLSTransactionData operationData) {
        // Stays null if the request fails, so, unlike the cancellation method, a caller must
        // expect null here; on success the raw answer is returned without extracting mensaje.
        String messageRet = null;
        try {
            RedCLSiTPVPCConection iTPVPCConection = new RedCLSiTPVPCConection(Endpoints.getSoapWsdlUrl(),
                    "http://webservices.tpvpc.sermepa.es/", terminalData);
            // The currency is turned into a string by appending an empty string, and the amount is
            // sent exactly as the caller passed it.
            String message = iTPVPCConection.msgAnulacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUT_REEMPLAZO, operationData.getIdentifierRTS(), operationData.getOrder(),
                    terminalData, amount, operationData.getCurrency() + "", operationData.getInvoice());
            es.lorlavan.paysys.Utils.Log.d("peticion tpvpc", message);
            Logger.writeToFile("peticion reemplazo preautorizacion: " + message);
            message = iTPVPCConection.peticionAnulacion(Endpoints.getSoapWsdlUrl(), message);
            messageRet = message;
            es.lorlavan.paysys.Utils.Log.d("respuesta tpvpc", message);
            Logger.writeToFile("respuesta reemplazo preautorizacion: " + message);
        } catch (RedCLSProcesoErroneoException e) {
            es.lorlavan.paysys.Utils.Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }

        return messageRet;
    }

}
