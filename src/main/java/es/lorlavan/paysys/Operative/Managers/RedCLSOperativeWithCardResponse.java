/*
 * Outcome of a card operation (sale, reference payment, e-wallet payment): the host's reply and the operation
 * read from it, the card data the pin pad gave without the host, an offline result, or an error.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import org.w3c.dom.Element;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSOperativeWithCardResponse extends RedCLSGenericOperativeResponse {

    private String response;
    private RedCLSTransactionData transactionData;

    /**
     * response is one of:
     * - a status number ("1005"): the operation was not done;
     * - card data read by the pin pad, "mode||pista1||pista2[||EMV data]" (for a manual entry "1||PAN||expiry"),
     *   kept as a private card read (type "099", as identificacionTarjetaPrivada names a card read locally);
     * - the host's XML reply: an error when it has a Codigo other than "0" (status 1008, msgKO its
     *   Descripcion), otherwise status 0 and the operation read from it.
     */
    public RedCLSOperativeWithCardResponse(String response) {
        this.response = response;
        if (response != null && response.matches("-?\\d+")) {
            fillWithException(RedCLSErrorCodes.getExceptionFromCode(Integer.parseInt(response), "Operación no realizada"));
        } else if (response != null && response.contains("||")) {
            String[] fields = response.split("\\|\\|");
            transactionData = new RedCLSTransactionData();
            transactionData.tipoTarjetaPrivada = "099";
            transactionData.modoCaptura = fields[0].matches("\\d+") ? Integer.parseInt(fields[0]) : 0;
            transactionData.pista1 = fields.length > 1 ? fields[1] : null;
            transactionData.pista2 = fields.length > 2 ? fields[2] : null;
            transactionData.emvData = fields.length > 3 ? fields[3] : null;
        } else {
            Element reply = parseXml(response);
            if (!fillWithReplyError(reply, 1008)) {
                transactionData = new RedCLSTransactionData(reply);
            }
        }
    }

    public RedCLSOperativeWithCardResponse(RedCLSProcesoErroneoException exception) {
        fillWithException(exception);
    }

    /**
     * An operation decided offline on the pin pad's message pupXml (kept as the response).
     * authorization is 0 when authorised, negative (TpvLibUtils.DENEGADA_*) when denied, and an error code
     * when the operation was not done. The authorisation number is the last offline one stored.
     */
    public RedCLSOperativeWithCardResponse(Context context, String pupXml, String initMessage, double amount,
                                           RedCLSTerminalData terminalData, int authorization) {
        response = pupXml;
        if (authorization > 0) {
            fillWithException(RedCLSErrorCodes.getExceptionFromCode(authorization, "Operación offline no realizada"));
            return;
        }
        transactionData = new RedCLSTransactionData();
        transactionData.setAmount(amount);
        transactionData.currency = terminalData.getCurrency() == null ? null : "" + terminalData.getCurrency();
        transactionData.state = "F";
        transactionData.result = authorization == 0 ? "Autorizada" : "Denegada";
        transactionData.responseCode = "" + authorization;
        if (authorization == 0) {
            transactionData.autorizationNumber = LTPreferences.getInstance(context).getONA();
        }
        transactionData.emvData = RedCLSXmlParser.parserCampoRespuesta(pupXml, "peta");
    }

    /**
     * The host's XML reply (or the pin pad's message, or the card data text) the response was made from.
     */
    public String getResponse() {
        return response;
    }

    /**
     * Null when the operation was not done.
     */
    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    @Override
    public String toString() {
        return "RedCLSOperativeWithCardResponse{status=" + getStatus() + ", msgKO='" + getMsgKO()
                + "', response='" + response + "'}";
    }
}
