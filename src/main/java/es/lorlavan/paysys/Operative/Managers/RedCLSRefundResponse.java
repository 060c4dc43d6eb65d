/*
 * Outcome of a refund: the host's XML reply and the refund operation read from it, or an error.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

public class RedCLSRefundResponse extends RedCLSGenericOperativeResponse {

    private String response;
    private RedCLSTransactionData operation = new RedCLSTransactionData();

    /**
     * An error reply (a codigo other than "0", with its mensaje) gives status 1021 and keeps the reply;
     * otherwise status 0 and the operation is read as RedCLSTransactionData reads it.
     */
    public RedCLSRefundResponse(String response) {
        this.response = response;
        Element reply = parseXml(response);
        if (!fillWithReplyError(reply, 1021)) {
            operation = new RedCLSTransactionData(reply);
        }
    }

    public RedCLSRefundResponse(RedCLSProcesoErroneoException exception) {
        fillWithException(exception);
    }

    public String getResponse() {
        return response;
    }

    public String getState() {
        return operation.getState();
    }

    public String getResult() {
        return operation.getResult();
    }

    public String getOrder() {
        return operation.getOrder();
    }

    public String getIdentifierRTS() {
        return operation.getIdentifierRTS();
    }

    public String getInvoice() {
        return operation.getInvoice();
    }

    public String getOperationDate() {
        return operation.getOperationDate();
    }

    public String getAmount() {
        return operation.getAmount();
    }

    /**
     * The card brand.
     */
    public String getCardType() {
        return operation.getCardBrand();
    }

    @Override
    public String toString() {
        return "RedCLSRefundResponse{status=" + getStatus() + ", msgKO='" + getMsgKO() + "', response='" + response + "'}";
    }
}
