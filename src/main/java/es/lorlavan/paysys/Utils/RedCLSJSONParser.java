/*
 * Reads the reply of an HTTPS request: the HTTP status goes into the ResponseData, the body is
 * parsed as a JSON object (an empty one when there is no JSON body).
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.clientServicesSSM.ResponseData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reply body from the input stream for a status below 400 and from the error stream
 * otherwise, because getInputStream throws on error statuses. Any read or parse failure is only
 * logged, so callers always get a JSON object and must decide by the status in the ResponseData.
 */
public class RedCLSJSONParser {

    public static JSONObject proccessResponseFromHttpURLConnection(HttpsURLConnection connection, ResponseData responseData) {
        JSONObject json = new JSONObject();
        try {
            int status = connection.getResponseCode();
            responseData.setRespuestaHttp(status);
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can be null when the server sent no body.
            if (in != null) {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped, which is harmless for JSON.
                        text.append(line);
                    }
                }
                // A non-JSON body, such as an HTML error page, leaves the empty object instead of
                // raising JSONException.
                if (text.toString().trim().startsWith("{")) {
                    json = new JSONObject(text.toString());
                }
            }
        } catch (IOException | JSONException e) {
            Log.e("RedCLSJSONParser", "Error leyendo la respuesta: " + e.getMessage());
        } finally {
            // Runs on every path, so the connection cannot be read again afterwards.
            connection.disconnect();
        }
        return json;
    }
}
