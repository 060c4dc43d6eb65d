/*
 * Sends one SOAP request over HTTPS and returns the processed body of the reply. doPetition is the
 * public entry and always uses envelope option 1. sendPetition builds the envelope with
 * buildEnvelope, posts it, and reads the whole response. It then passes the response through
 * RedCLSConversionHTML.realizarConversionDeHtml and RedCLSXmlParser.removeSoapEnvelope. Every
 * failure becomes a RedCLSProcesoErroneoException: code 1008 for URL, protocol or read errors, and
 * code 1010 for connection, write or response-open errors. Once the connection exists, it is
 * disconnected before each of those throws.
 */
package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConversionHTML;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class RedCLSGenericSoapPetition {

    private static String sendPetition(String metodo, String parametro, String xml, String url, int opcionEnvoltura) throws RedCLSProcesoErroneoException {

        final String soapEnvelope = buildEnvelope(metodo, parametro, xml, opcionEnvoltura);
        URL endpoint;
        try {
            endpoint = new URL(url);
        } catch (MalformedURLException e) {
            throw new RedCLSProcesoErroneoException(e, "MalformedURLException", 1008);
        }
        HttpsURLConnection conn;
        try {
            conn = (HttpsURLConnection) endpoint.openConnection();
        } catch (IOException e) {
            throw new RedCLSProcesoErroneoException(e, "Imposible realizar la conexión con el servidor.", 1010);
        }

        // Connecting happens implicitly at getOutputStream below, so an unreachable host, or one
        // that takes longer than 5000 ms, surfaces there as error 1010; a reply that does not
        // start within 60000 ms surfaces as 1010 at getInputStream.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        // The header is computed from the same getBytes() call that is used when writing, so the
        // declared length matches the bytes actually sent.
        conn.setRequestProperty("Content-Length", String.valueOf(soapEnvelope.getBytes().length));
        conn.setRequestProperty("Content-Type", "text/xml; charset=" +
                "utf-8");
        conn.setRequestProperty("SOAPAction", "http://tempuri.org/" + metodo);

        // If the custom socket factory cannot be built, the error is only logged and the request
        // continues with the connection's default socket factory.
        try {
            conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e("Exception creating socket", "cannot assign socketFactoryValidate");
        }

        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException(e, "ProtocolException: conn.setRequestMethod", 1008);
            conn.disconnect();
            throw ex;
        }

        // Output must be enabled for the envelope to be sent as the request body, and input for
        // the reply to be read back.
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // try-with-resources closes the stream once the envelope is written, and getOutputStream
        // also opens the connection, so connect failures land in this catch.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(soapEnvelope.getBytes());
        } catch (IOException e) {
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException(e, "Imposible realizar la conexión con el servidor.", 1010);
            conn.disconnect();
            throw ex;
        }

        InputStreamReader inputStreamReader;

        try {
            // getInputStream throws for HTTP error statuses as well as network errors; in both
            // cases the full stack trace is written to the Logger file before rethrowing as 1010.
            inputStreamReader = new InputStreamReader(conn.getInputStream());
        } catch (IOException e) {
            StringWriter outError = new StringWriter();
            e.printStackTrace(new PrintWriter(outError));
            Logger.writeToFile("Imposible realizar la conexión con el servidor."+outError.toString());
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException(e, "Imposible realizar la conexión con el servidor.", 1010);
            conn.disconnect();
            throw ex;
        }

        String line = null;
        StringBuilder outputString = new StringBuilder();

        // readLine drops line terminators, so the lines are joined with nothing between them and a
        // multi-line reply becomes one line.
        try(BufferedReader in = new BufferedReader(inputStreamReader);){
            while ((line = in.readLine()) != null) {
                outputString.append(line);
            }
        } catch (IOException e) {
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException(e, "IOException: Reading input buffer", 1008);
            conn.disconnect();
            throw ex;
        }

        // The HTML conversion runs on the raw text before the envelope is removed, so the envelope
        // remover always receives converted text.
        String xmlString = RedCLSXmlParser.removeSoapEnvelope(RedCLSConversionHTML.realizarConversionDeHtml(outputString.toString()));
        conn.disconnect();
        return xmlString;

    }

    /**
     * parametro becomes the element that wraps xml inside the method element; option 1 selects
     * the peticionSOAPTPVPC namespace and omits the xsi:type attribute.
     */
    public static String doPetition(String method, String parametro, String xml, String sUrl) throws RedCLSProcesoErroneoException {
        return sendPetition(method, parametro, xml, sUrl, 1);
    }

    /**
     * Example with option 1, metodo "M", parametro "O" and xml "<a/>": the body is
     * <soapenv:Body><M><O><a/></O></M></soapenv:Body>. Any other option uses the urn namespace and
     * writes <O xsi:type="xsd:string">. The xml is inserted as given, with no escaping.
     */
    private static String buildEnvelope(String metodo, String parametro, String xml, int opcionEnvoltura) {
        StringBuilder sb = new StringBuilder();

        if (opcionEnvoltura == 1) {
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " + "xmlns:pet=\"peticionSOAPTPVPC\">");
        } else {
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " + "xmlns:urn=\"urn:mensajeriaCIBERPAC\" >");
        }

        sb.append("<soapenv:Header/>" + "<soapenv:Body>" + "<").append(metodo).append(">");
        sb.append("<").append(parametro);

        if (opcionEnvoltura == 1) {
            sb.append(">");
        } else {
            sb.append(" xsi:type=\"xsd:string\">");
        }

        sb.append(xml).append("</").append(parametro).append(">");
        sb.append("</").append(metodo).append(">");

        sb.append("</soapenv:Body>" + "</soapenv:Envelope>");

        return sb.toString();
    }
}
