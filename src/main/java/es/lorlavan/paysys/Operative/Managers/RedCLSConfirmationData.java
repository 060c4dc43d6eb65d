/*
 * A preauthorisation confirmation request: the terminal and the preauthorised operation (its RTS id and order,
 * and the amount, currency and invoice to confirm).
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

public class RedCLSConfirmationData {

    private final RedCLSTerminalData terminalData;
    private final RedCLSTransactionData transactionData;

    public RedCLSConfirmationData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData) {
        this.terminalData = terminalData;
        this.transactionData = transactionData;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    /**
     * The signed Operaciones document of the confirmation, as for the other operations on an earlier one.
     */
    public String generateXML(Context context) throws RedCLSProcesoErroneoException {
        return new RedCLSiTPVPCConection(Endpoints.getSoapWsdlUrl(), Endpoints.getNameSpaceUrl().toString(), terminalData)
                .msgAnulacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUTORIZACION_CONFIRMACION, terminalData, transactionData);
    }
}
