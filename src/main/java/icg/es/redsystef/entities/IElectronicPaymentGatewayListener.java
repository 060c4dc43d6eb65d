/*
 * Callbacks from Servired to its host: progress and log events, and requests for user input.
 */
package icg.es.redsystef.entities;

public interface IElectronicPaymentGatewayListener {

    /**
     * The host fills response before returning (QR text for SCAN_QR_CODE, document for TAX_FREE).
     */
    void onUserResponse(TransactionType transactionType, CallbackResponse response);

    void onEventNotified(String message, NotificationType type, boolean isLongProcess);

    void onCardDataReaded(String pan, String ksn);

    void onCardDataReaded(String pan, String ksn, String month, String year);
}
