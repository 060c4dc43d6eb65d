/*
 * E-wallet (Alipay) payment with the QR code the customer showed: an Operaciones document
 * (tipoPago PAGO, datosPago/codigoQR) posted to the TPV-PC petition service; the reply is read as
 * a card operation's.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.Locale;

/**
 * Posts one e-wallet payment and answers with a RedCLSOperativeWithCardResponse. A missing
 * network, a RedCLSProcesoErroneoException while building or posting the message, and the host
 * reply all end up in that response instead of escaping as an exception.
 */
public class RedCLSAlipayManager {

    private final Context context;
    private final RedCLSAlipayData alipayData;

    public RedCLSAlipayManager(Context context, RedCLSAlipayData alipayData) {
        this.context = context;
        this.alipayData = alipayData;
    }

    public RedCLSOperativeWithCardResponse peticionAlipay() {
        // This is checked before anything is built, so without connectivity nothing is sent and
        // the response carries 1004.
        if (!RedCLSiTPVPCUtils.hasConnection(context)) {
            return new RedCLSOperativeWithCardResponse(RedCLSErrorCodes.getExceptionFromCode(1004, "No existe conectividad."));
        }
        RedCLSTerminalData terminal = alipayData.getTerminalData();
        // A terminal without a currency falls back to 978, and the code goes out as decimal text.
        String moneda = String.valueOf(terminal.getCurrency() != null ? terminal.getCurrency() : 978);
        try {
            RedCLSiTPVPCConection conection = new RedCLSiTPVPCConection(Endpoints.getSoapRequestUrl(),
                    Endpoints.getNameSpaceUrl().toString(), terminal);
            // Locale.US keeps a dot separator on any device, and %.2f rounds to cents: 12.5 gives
            // "12.50" and 3.456 gives "3.46".
            String msg = conection.msgOperacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_PAGO, "datosPago",
                    new String[]{"codigoQR", alipayData.getQrCode()}, terminal,
                    String.format(Locale.US, "%.2f", alipayData.getAmount()), moneda, alipayData.getInvoice());
            return new RedCLSOperativeWithCardResponse(conection.peticionPagoReferencia(Endpoints.getSoapRequestUrl(), msg));
        } catch (RedCLSProcesoErroneoException e) {
            return new RedCLSOperativeWithCardResponse(e);
        }
    }
}
