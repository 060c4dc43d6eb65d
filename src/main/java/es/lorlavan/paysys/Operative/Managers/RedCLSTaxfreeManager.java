/*
 * Tax-free document for a sale: RedCLSiTPVPCGeneration.MSG_TAXFREE posted to the tax-free SOAP
 * service, the reply read into a RedCLSTaxfreeResponse.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSGenericSoapPetition;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.logger.Logger;

public class RedCLSTaxfreeManager {

    public static RedCLSTaxfreeResponse peticionTaxfree(RedCLSTaxfreeData taxfreeData) {
        String xml = RedCLSiTPVPCGeneration.MSG_TAXFREE(taxfreeData);
        Logger.writeToFile("peticion taxfree: " + xml);
        try {
            String respuesta = RedCLSGenericSoapPetition.doPetition("operacionTaxFree", "datoEntrada", xml, Endpoints.getTaxFreeServiceUrl());
            Logger.writeToFile("respuesta taxfree: " + respuesta);
            return new RedCLSTaxfreeResponse(respuesta);
        } catch (RedCLSProcesoErroneoException e) {
            // Callers take any status but 45 (tax-free KO) as a document issued, so a request that
            // did not reach the server is reported as 45 too.
            return new RedCLSTaxfreeResponse(new RedCLSProcesoErroneoException(e.getMsgReturn(), 45));
        }
    }
}
