/*
 * One operation asked of Servired: type, amounts and the identifiers of the POS and the gateway.
 */
package icg.es.redsystef.entities;

import java.util.ArrayList;
import java.util.List;

public class TransactionRequest {

    private TransactionType transactionType;
    /**
     * The POS transaction id for a sale (sent as invoice); the original order for a refund.
     */
    private String transactionId;
    private String ePaymentNumber;
    private String authorizationId;
    private double totalAmount;
    private double tipAmount;
    /**
     * Total of the POS document the sale pays; tax-free applies only when the sale pays it all.
     */
    private double totalDocumentAmount;
    /**
     * POS of this request and POS of the original document; "" when not given, so a refund
     * without either counts as made at the same POS.
     */
    private String posID = "";
    private String documentPosID = "";
    private final List<TaxFreeProduct> taxFreeProducts = new ArrayList<>();

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * A refund without original operation is asked for by its type alone.
     */
    public boolean isNegativeSale() {
        return transactionType == TransactionType.NegativeSale;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getEPaymentNumber() {
        return ePaymentNumber;
    }

    public void setEPaymentNumber(String ePaymentNumber) {
        this.ePaymentNumber = ePaymentNumber;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public double getTotalDocumentAmount() {
        return totalDocumentAmount;
    }

    public void setTotalDocumentAmount(double totalDocumentAmount) {
        this.totalDocumentAmount = totalDocumentAmount;
    }

    public String getPosID() {
        return posID;
    }

    public void setPosID(String posID) {
        this.posID = posID;
    }

    public String getDocumentPosID() {
        return documentPosID;
    }

    public void setDocumentPosID(String documentPosID) {
        this.documentPosID = documentPosID;
    }

    /**
     * The live list: products are added to it directly.
     */
    public List<TaxFreeProduct> getTaxFreeProducts() {
        return taxFreeProducts;
    }
}
