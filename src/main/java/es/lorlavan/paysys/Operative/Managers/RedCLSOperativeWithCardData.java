/*
 * What a card operation is asked for: the amount and the invoice, plus the optional operation fields the
 * request messages read (payment type, proprietary data, recurrence, deferral, partial authorisation).
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

public class RedCLSOperativeWithCardData {

    private double amount;
    private final String invoice;
    /**
     * Sent to the pin pad with the operation request.
     */
    private String proprietaryData;
    /**
     * Sent to the host as DatosPropietarios.
     */
    private String propietaryExtraData;
    private int tipoPago = RedCLSiTPVPCGeneration.TIPO_OPERACION_PAGO;
    private boolean isRecurrente;
    private String aplazamiento;
    private boolean opcionAutorizacionParcial;

    public RedCLSOperativeWithCardData(double amount, String invoice) {
        this.amount = amount;
        this.invoice = invoice;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getProprietaryData() {
        return proprietaryData;
    }

    public String getPropietaryExtraData() {
        return propietaryExtraData;
    }

    public int getTipoPago() {
        return tipoPago;
    }

    public boolean getIsRecurrente() {
        return isRecurrente;
    }

    public String getAplazamiento() {
        return aplazamiento;
    }

    public boolean isOpcionAutorizacionParcial() {
        return opcionAutorizacionParcial;
    }
}
