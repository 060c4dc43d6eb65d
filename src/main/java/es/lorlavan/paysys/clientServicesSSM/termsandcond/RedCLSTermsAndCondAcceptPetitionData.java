/*
 * Request to accept a version of the terms and conditions for some merchants (FUCs).
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;

import java.util.List;

/**
 * The FUC list and version are fixed at construction. The token and app version are read only when
 * getPetition runs, so one instance can be reused with a later login reply.
 */
public class RedCLSTermsAndCondAcceptPetitionData {
    private final List<String> comercios;
    private final String version;

    public RedCLSTermsAndCondAcceptPetitionData(List<String> comercios, String version) {
        this.comercios = comercios;
        this.version = version;
    }

    /**
     * {"token":..., "comercios":[fuc...], "version":..., "verApp":...}
     */
    public String getPetition(Context context, RedCLSLoginDataResponse loginResponse) {
        JsonObject petition = new JsonObject();
        petition.addProperty("token", loginResponse.getToken());
        // toJsonTree turns the list into a JSON array of strings, keeping list order.
        petition.add("comercios", new Gson().toJsonTree(comercios));
        petition.addProperty("version", version);
        // getVerApp gives "" when the app has no version name, so verApp is always present.
        petition.addProperty("verApp", RedCLSClientServicesSSMUtils.getVerApp(context));
        return petition.toString();
    }
}
