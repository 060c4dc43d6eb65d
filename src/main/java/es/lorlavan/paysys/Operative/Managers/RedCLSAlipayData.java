/*
 * An e-wallet (Alipay) payment request: the terminal, the amount, the QR code the customer showed and the
 * invoice.
 */
package es.lorlavan.paysys.Operative.Managers;

public class RedCLSAlipayData {

    private final RedCLSTerminalData terminalData;
    private final double amount;
    private final String qrCode;
    private final String invoice;

    public RedCLSAlipayData(RedCLSTerminalData terminalData, double amount, String qrCode, String invoice) {
        this.terminalData = terminalData;
        this.amount = amount;
        this.qrCode = qrCode;
        this.invoice = invoice;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public double getAmount() {
        return amount;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getInvoice() {
        return invoice;
    }
}
