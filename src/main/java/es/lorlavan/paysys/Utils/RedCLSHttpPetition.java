/*
 * HTTPS POSTs to the payment servers' REST and form services: a form parameter (sendHttps, whose
 * reply the caller reads with RedCLSJSONParser), and JSON bodies (sendJson for the offline upload,
 * sendJsonString for services that answer JSON).
 */
package es.lorlavan.paysys.Utils;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RedCLSHttpPetition {

    private static final String TAG = "RedCLSHttpPetition";

    /**
     * Posts paramName=value (form encoded) to urlBase + path, with the given extra headers (may be
     * null), and returns the connection once the request is written.
     */
    public static HttpsURLConnection sendHttps(Context context, String urlBase, String path, String paramName, String value,
                                               Map<String, String> headers) throws RedCLSServerInaccesibleException, RedCLSNoConnectionException {
        if (context != null && !RedCLSiTPVPCUtils.hasConnection(context)) {
            throw new RedCLSNoConnectionException("No existe conectividad.");
        }
        try {
            String body = paramName + "=" + URLEncoder.encode(value, "UTF-8");
            return post(urlBase + path, "application/x-www-form-urlencoded; charset=utf-8", body, headers);
        } catch (IOException e) {
            Log.e(TAG, "sendHttps " + path + ": " + e.getMessage());
            throw new RedCLSServerInaccesibleException("Servidor inaccesible: " + e.getMessage());
        }
    }

    /**
     * Posts an offline-operations file. 0: delivered (the file can go); 1: not sent now (no
     * connection or server unreachable: keep it); 2: the server refused it.
     */
    public static int sendJson(Context context, String url, String json) {
        if (!RedCLSiTPVPCUtils.hasConnection(context)) {
            return 1;
        }
        try {
            HttpsURLConnection conn = post(url, "application/json; charset=utf-8", json, null);
            ResponseData data = new ResponseData();
            JSONObject reply = RedCLSJSONParser.proccessResponseFromHttpURLConnection(conn, data);
            Logger.writeToFile("respuesta envio offline: " + data.getRespuestaHttp() + " " + reply);
            return data.getRespuestaHttp() == HttpsURLConnection.HTTP_OK ? 0 : 2;
        } catch (IOException e) {
            Log.e(TAG, "sendJson: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Posts a JSON text and returns the JSON reply, or null when the server cannot be reached or
     * does not answer HTTP 200.
     */
    public static JSONObject sendJsonString(String url, String json) {
        try {
            HttpsURLConnection conn = post(url, "application/json; charset=utf-8", json, null);
            ResponseData data = new ResponseData();
            JSONObject reply = RedCLSJSONParser.proccessResponseFromHttpURLConnection(conn, data);
            return data.getRespuestaHttp() == HttpsURLConnection.HTTP_OK ? reply : null;
        } catch (IOException e) {
            Log.e(TAG, "sendJsonString: " + e.getMessage());
            return null;
        }
    }

    private static HttpsURLConnection post(String url, String contentType, String body, Map<String, String> headers) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        try {
            conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e("Exception creating socket", "cannot assign socketFactoryValidate");
        }
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", contentType);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        conn.setDoOutput(true);
        conn.setDoInput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
        return conn;
    }
}
