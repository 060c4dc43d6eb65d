/*
 * Request for the current version of the terms and conditions that some merchants (FUCs) must accept.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;

import java.util.List;

public class RedCLSTermsAndCondQueryVersionData {
    private final List<String> comercios;

    public RedCLSTermsAndCondQueryVersionData(List<String> comercios) {
        this.comercios = comercios;
    }

    /**
     * {"token":..., "comercios":[fuc...]}
     */
    public String getPetition(RedCLSLoginDataResponse loginResponse) {
        JsonObject petition = new JsonObject();
        petition.addProperty("token", loginResponse.getToken());
        petition.add("comercios", new Gson().toJsonTree(comercios));
        return petition.toString();
    }
}
