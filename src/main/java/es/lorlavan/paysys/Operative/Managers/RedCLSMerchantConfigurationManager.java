/*
 * Merchant sign-in with the login services (JSON over HTTPS): login with user and password,
 * activation of transparent login for some terminals (autoLogin, whose credential is kept in
 * LTPreferences) and login without user with that credential, which also loads the merchant
 * profile and terminal settings (offline limits) into LTPreferences. Each answers the merchants
 * with their terminals, or an error code (1004 no connection, 1010 server not reachable, 1008
 * transparent login not activated, or the server's own).
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class RedCLSMerchantConfigurationManager {

    private static final String TAG = "RedCLSMerchantConfigurationManager";

    /**
     * {"usuario":..., "password":..., "verApp":...} to the initialization service.
     */
    public static RedCLSLoginSsmResponse login(RedCLSLoginData loginData) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("usuario", loginData.getUser());
        params.put("password", loginData.getPassword());
        params.put("verApp", RedCLSClientServicesSSMUtils.getVerApp(loginData.getContext()));
        return send(loginData.getContext(), Endpoints.getInitializationUrl(), new JSONObject(params).toString(),
                RedCLSLoginSsmResponse.class);
    }

    /**
     * {"tokenLT":..., "verApp":...} to the initialization service, tokenLT being the credential
     * autoLogin stored; 1008 when there is none.
     */
    public static RedCLSLoginTransLoginResponse loginWithoutUser(Context context) {
        LTPreferences preferences = LTPreferences.getInstance(context);
        String tokenLT = preferences.getTokenLT();
        if (tokenLT == null) {
            return new RedCLSLoginTransLoginResponse(1008, "Login transparente no activado");
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tokenLT", tokenLT);
        params.put("verApp", RedCLSClientServicesSSMUtils.getVerApp(context));
        RedCLSLoginTransLoginResponse response = send(context, Endpoints.getInitializationUrl(),
                new JSONObject(params).toString(), RedCLSLoginTransLoginResponse.class);
        if (response.getCode() == 0) {
            // Profile (perfilEntidad) and terminal settings of the session's terminal.
            String session = "{\"token\":" + JSONObject.quote(response.getToken()) + "}";
            JSONObject perfil = RedCLSHttpPetition.sendJsonString(Endpoints.getProfileEntityUrl(), session);
            JSONObject settings = RedCLSHttpPetition.sendJsonString(Endpoints.getTerminalSettingsUrl(), session);
            if (perfil != null && settings != null) {
                preferences.savePerfil(new RedCLSPerfilResponse(perfil, settings));
            } else {
                Log.w(TAG, "No se ha podido cargar el perfil del comercio");
            }
        }
        return response;
    }

    /**
     * Sends the activation petition ({"token", "activar", "terminales"}) to the challenge service;
     * the reply's token is the transparent-login credential, kept while activated.
     */
    public static RedCLSLoginTransLoginResponse autoLogin(Context context, RedCLSLoginTransAutoLoginData autoLoginData) {
        RedCLSLoginTransLoginResponse response = send(context, Endpoints.getChallengeUrl(), autoLoginData.getPetition(),
                RedCLSLoginTransLoginResponse.class);
        if (response.getCode() == 0) {
            LTPreferences.getInstance(context).saveTokenLT(autoLoginData.isActivar() ? response.getToken() : null);
        }
        return response;
    }

    private static <T extends RedCLSLoginDataResponse> T send(Context context, String url, String petition, Class<T> type) {
        Gson gson = new Gson();
        if (!RedCLSiTPVPCUtils.hasConnection(context)) {
            return gson.fromJson("{\"codigo\":1004,\"desc\":\"ERROR: No Connection\",\"mensaje\":\"ERROR: No Connection\"}", type);
        }
        JSONObject reply = RedCLSHttpPetition.sendJsonString(url, petition);
        if (reply == null) {
            return gson.fromJson("{\"codigo\":1010,\"desc\":\"ERROR: Inaccesible server\",\"mensaje\":\"ERROR: Inaccesible server\"}", type);
        }
        return gson.fromJson(reply.toString(), type);
    }
}
