/*
 * A refund request: the terminal, the operation (the original one, or amount and invoice for a refund without
 * original) and, for a refund without original, the card data read on the pin pad.
 */
package es.lorlavan.paysys.Operative.Managers;

public class RedCLSRefundData {

    private final RedCLSTerminalData terminalData;
    private final RedCLSTransactionData transactionData;
    private final String cardData;

    public RedCLSRefundData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData) {
        this(terminalData, transactionData, null);
    }

    /**
     * cardData: the pin pad's serial number, maker and track key, "02", the PUP version tag and the card read
     * message (0300) in hex.
     */
    public RedCLSRefundData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData, String cardData) {
        this.terminalData = terminalData;
        this.transactionData = transactionData;
        this.cardData = cardData;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    public String getCardData() {
        return cardData;
    }
}
