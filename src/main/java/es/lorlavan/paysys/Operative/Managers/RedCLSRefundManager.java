/*
 * Refunds through the TPV-PC petition service: of an earlier operation (its RTS id and order), or
 * without an original operation, with the card data read on the pin pad. Both post an Operaciones
 * document (tipoPago DEVOLUCION) and read the reply into a RedCLSRefundResponse.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * Both public methods differ only in the block name and the fields they pass to peticion; the
 * terminal, amount, invoice and currency come from the same RefundData in both cases.
 */
public class RedCLSRefundManager {

    /**
     * The fields array alternates field name and value, here the earlier operation's RTS id and
     * order; the amount and invoice still come from the same transaction data inside peticion.
     */
    public static RedCLSRefundResponse peticionDevolucion(Context context, RedCLSRefundData refundData) {
        RedCLSTransactionData operation = refundData.getTransactionData();
        return peticion(context, refundData, "datosOperacion",
                new String[]{"identificadorRTS", operation.getIdentifierRTS(), "pedido", operation.getOrder()});
    }

    /**
     * The card data is whatever the three-argument RefundData constructor received; with the
     * two-argument constructor it is null.
     */
    public static RedCLSRefundResponse peticionDevolucionSinOriginal(Context context, RedCLSRefundData refundData) {
        return peticion(context, refundData, "datosPago", new String[]{"datosTarjeta", refundData.getCardData()});
    }

    private static RedCLSRefundResponse peticion(Context context, RedCLSRefundData refundData, String bloque, String[] campos) {
        // This check runs before anything is built, so with no network the caller gets a 1004
        // error response and nothing is sent.
        if (!RedCLSiTPVPCUtils.hasConnection(context)) {
            return new RedCLSRefundResponse(RedCLSErrorCodes.getExceptionFromCode(1004, "No existe conectividad."));
        }
        RedCLSTerminalData terminal = refundData.getTerminalData();
        RedCLSTransactionData operation = refundData.getTransactionData();
        // A terminal whose login gave no currency is sent as 978, so this value is never null: a
        // null currency gives "978".
        String moneda = String.valueOf(terminal.getCurrency() != null ? terminal.getCurrency() : 978);
        try {
            RedCLSiTPVPCConection conection = new RedCLSiTPVPCConection(Endpoints.getSoapRequestUrl(),
                    Endpoints.getNameSpaceUrl().toString(), terminal);
            String msg = conection.msgOperacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_DEVOLUCION, bloque, campos, terminal,
                    operation.getAmount(), moneda, operation.getInvoice());
            return new RedCLSRefundResponse(conection.peticionAnulacion(Endpoints.getSoapRequestUrl(), msg));
        } catch (RedCLSProcesoErroneoException e) {
            return new RedCLSRefundResponse(e);
        }
    }
}
