/*
 * Queries: the terminal's operations between two dates, one page at a time (Consultas document to
 * the TPV-PC query SOAP service), and the taps of a card read on the pin pad (JSON to the taps
 * service). updateSession renews the transparent-login session.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSGenericSoapPetition;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class RedCLSQueryManager {

    public static RedCLSDateQueryResponse peticionConsultaFecha(Context context, RedCLSQueryData queryData) {
        if (!RedCLSiTPVPCUtils.hasConnection(context)) {
            return new RedCLSDateQueryResponse(RedCLSErrorCodes.getExceptionFromCode(1004, "No existe conectividad."));
        }
        RedCLSTerminalData td = queryData.getTerminalData();
        SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String inicio = formatoFecha.format(queryData.getStartDate());
        String fin = formatoFecha.format(queryData.getEndDate());
        String pagina = String.valueOf(queryData.getPage());
        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(new Date());
        String[] fields = {td.getFuc(), td.getTerminal(), td.getIdTerminalE(), inicio, fin, pagina, timeStamp,
                td.getFirmaUnica(), td.getMerchantKey()};
        String xml = "<Consultas version=\"1.0\"><consultaFecha>"
                + "<comercio>" + td.getFuc() + "</comercio><terminal>" + td.getTerminal() + "</terminal>"
                + (td.getIdTerminalE() != null ? "<idTerminal>" + td.getIdTerminalE() + "</idTerminal>" : "")
                + "<fechaInicio>" + inicio + "</fechaInicio><fechaFin>" + fin + "</fechaFin><pagina>" + pagina + "</pagina>"
                + "<timestamp>" + timeStamp + "</timestamp><firmaUnica>" + td.getFirmaUnica() + "</firmaUnica>"
                + "<firma>" + RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields) + "</firma></consultaFecha></Consultas>";
        try {
            return new RedCLSDateQueryResponse(RedCLSGenericSoapPetition.doPetition("consultaOperaciones", "datoEntrada", xml, Endpoints.getConsultaUrl()));
        } catch (RedCLSProcesoErroneoException e) {
            return new RedCLSDateQueryResponse(e);
        }
    }

    /**
     * Taps of the card in the 0300 message (hex) between the query dates, for the pin pad that
     * answered the init message (hex) with PUP version versionPUP.
     */
    public static RedCLSQueryTapsResponse queryTaps(RedCLSQueryTapsData tapsData, String versionPUP, String mensajeIniPUP, String mensajeTarjetaPUP) {
        SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("versionPUP", versionPUP);
        params.put("mensajeIniPUP", mensajeIniPUP);
        params.put("mensajeTarjetaPUP", mensajeTarjetaPUP);
        params.put("fechaInicio", formatoFecha.format(tapsData.getInitDate()));
        params.put("fechaFin", formatoFecha.format(tapsData.getFinalDate()));
        JSONObject reply = RedCLSHttpPetition.sendJsonString(Endpoints.getTapsUrl(), new JSONObject(params).toString());
        if (reply == null) {
            return new RedCLSQueryTapsResponse(RedCLSErrorCodes.getExceptionFromCode(1010, "No se ha podido consultar los taps"));
        }
        return new RedCLSQueryTapsResponse(reply.toString());
    }

    /**
     * Renews the session of the transparent login (and the merchant profile it loads).
     */
    public static void updateSession(Context context) {
        RedCLSMerchantConfigurationManager.loginWithoutUser(context);
    }
}
