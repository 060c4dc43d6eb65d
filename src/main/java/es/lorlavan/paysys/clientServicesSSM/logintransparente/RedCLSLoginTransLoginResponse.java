/*
 * Gson mapping of a transparent-login reply (login without user, or the access request): the
 * common login fields.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;

public class RedCLSLoginTransLoginResponse extends RedCLSLoginDataResponse {

    public RedCLSLoginTransLoginResponse() {
    }

    public RedCLSLoginTransLoginResponse(int code, String desc) {
        super(code, desc);
    }
}
