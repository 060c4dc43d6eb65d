/*
 * Request to enable (or, with activar false, disable) transparent login for some terminals,
 * authorised by the session token of a user-and-password login.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.util.List;

/**
 * Holds everything one enable or disable request needs. The fields are final and set only in the
 * constructor, so each instance describes a single request. getPetition reads terminalList and
 * loginResponse, so both must be set before it is called.
 */
public class RedCLSLoginTransAutoLoginData {
    private final Context context;
    private final List<RedCLSTerminalData> terminalList;
    private final RedCLSLoginData loginData;
    private final RedCLSLoginSsmResponse loginResponse;
    /**
     * True enables transparent login for the listed terminals; false disables it.
     */
    private final boolean activar;

    public RedCLSLoginTransAutoLoginData(Context context, List<RedCLSTerminalData> terminalList, RedCLSLoginData loginData,
                                         RedCLSLoginSsmResponse loginResponse, boolean activar) {
        this.context = context;
        this.terminalList = terminalList;
        this.loginData = loginData;
        this.loginResponse = loginResponse;
        this.activar = activar;
    }

    public Context getContext() {
        return context;
    }

    public List<RedCLSTerminalData> getTerminalList() {
        return terminalList;
    }

    public RedCLSLoginData getLoginData() {
        return loginData;
    }

    public RedCLSLoginSsmResponse getLoginResponse() {
        return loginResponse;
    }

    public boolean isActivar() {
        return activar;
    }

    /**
     * {"token":..., "activar":true, "terminales":[{"fuc":..., "terminal":...}]}
     */
    public String getPetition() {
        JsonArray terminales = new JsonArray();
        // Adds one object per terminal, in list order, with the FUC and terminal number read from
        // its RedCLSTerminalData. An empty list gives "terminales":[].
        for (RedCLSTerminalData td : terminalList) {
            JsonObject terminal = new JsonObject();
            terminal.addProperty("fuc", td.getFuc());
            terminal.addProperty("terminal", td.getTerminal());
            terminales.add(terminal);
        }
        JsonObject petition = new JsonObject();
        // The session token of the earlier user-and-password login reply authorises the request.
        petition.addProperty("token", loginResponse.getToken());
        petition.addProperty("activar", activar);
        petition.add("terminales", terminales);
        // Returns compact JSON on one line, with the keys in the order they were added.
        return petition.toString();
    }
}
