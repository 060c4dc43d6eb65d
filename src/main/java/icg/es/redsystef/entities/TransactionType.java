/*
 * Kind of operation in a TransactionRequest, and of a listener's user-input request.
 */
package icg.es.redsystef.entities;

public enum TransactionType {
    Sale,
    Return,
    NegativeSale,
    Search,
    SCAN_QR_CODE,
    TAX_FREE
}
