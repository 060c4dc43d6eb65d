/*
 * What the host app gives the pin pad manager and its links: a Context, the connection callbacks and the
 * cardholder's choices (DCC currency, deferred payment).
 */
package es.lorlavan.paysys.Operative;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;

public interface RedCLSPinPadInterface {

    Context getContext();

    void conexionPinPadRealizada();

    void pinPadNoEncontrado();

    /**
     * The chosen currency: the change currency code or the original currency; null cancels.
     */
    String seleccionMonedaPagoDCC(RedCLSDccSelectionData result);

    /**
     * The chosen deferred-payment option; null cancels.
     */
    String selectionDeferPayment(RedCLSDeferPaymentData result);
}
