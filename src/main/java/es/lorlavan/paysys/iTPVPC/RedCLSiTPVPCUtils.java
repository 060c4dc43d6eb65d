/*
 * Helpers of the iTPVPC exchange: hex text, the request signature, EMV tags of pad messages, adding fields
 * to a reply, the offline files and the device's network and storage state.
 */
package es.lorlavan.paysys.iTPVPC;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.TagsEMVParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedCLSiTPVPCUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private RedCLSiTPVPCUtils() {}

    /**
     * Upper-case hex text of the bytes, two characters each: {0x10, 0x02} gives "1002".
     */
    public static String bytetoHex(byte[] data) {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            hex[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(hex);
    }

    public static String convertToHex(byte[] data) {
        return bytetoHex(data);
    }

    /**
     * Hex text of each character (one byte each): "0050" gives "30303530".
     */
    public static String asciiToHex(String ascii) {
        return bytetoHex(ascii.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The reverse of asciiToHex: "30303530" gives "0050".
     */
    public static String hexToString(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * Doubles every DLE byte (0x10) of a hex text, as the pad framing requires inside a block: "021003"
     * gives "02101003".
     */
    public static String duplicateDLEChar(String hex) {
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            String octeto = hex.substring(i, i + 2);
            sb.append(octeto);
            if (octeto.equals("10")) {
                sb.append(octeto);
            }
        }
        return sb.toString();
    }

    /**
     * Signature of a request: upper-case hex SHA-256 of the fields joined in order (UTF-8), a null field
     * counting as "".
     */
    public static String generacionFirmaHexSHA(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (field != null) {
                sb.append(field);
            }
        }
        try {
            return bytetoHex(MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNumeric(String cadena) {
        return cadena != null && cadena.matches("\\d+");
    }

    /**
     * Sets the text of the element named tag in a reply, keeping its attributes, or adds the element before
     * the reply's last closing tag when there is none. A null value leaves the reply as it is.
     */
    public static String addValueToXMLiTPVPCResponse(String xml, String tag, String value) throws RedCLSProcesoErroneoException {
        if (value == null) {
            return xml;
        }
        int cierreRaiz = xml == null ? -1 : xml.lastIndexOf("</");
        if (cierreRaiz < 0) {
            throw new RedCLSProcesoErroneoException("Respuesta iTPVPC sin formato XML, no se puede añadir " + tag, 24);
        }
        String texto = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        Matcher existente = Pattern.compile("<" + tag + "(\\s[^>]*?)?(/>|>.*?</" + tag + ">)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
        if (existente.find()) {
            String atributos = existente.group(1) == null ? "" : existente.group(1);
            return xml.substring(0, existente.start()) + "<" + tag + atributos + ">" + texto + "</" + tag + ">"
                    + xml.substring(existente.end());
        }
        return xml.substring(0, cierreRaiz) + "<" + tag + ">" + texto + "</" + tag + ">" + xml.substring(cierreRaiz);
    }

    /**
     * ARC (tag 8A) of a 0110 pad message given as hex text. Its body is id (4), length (4), TLV length (4)
     * and the TLV as hex text; the ARC comes back as its two characters ("00", "05", "Y3"), or null.
     */
    public static String analizarTagEmv8AARC(String msgPinPadHex) {
        if (msgPinPadHex == null) {
            return null;
        }
        try {
            String mensaje = hexToString(msgPinPadHex);
            int longitudTlv = Integer.parseInt(mensaje.substring(8, 12));
            String arc = new TagsEMVParser().parse(mensaje.substring(12, 12 + longitudTlv)).get("8A");
            return arc == null ? null : hexToString(arc);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.w("RedCLSiTPVPCUtils", "Mensaje 0110 sin ARC legible");
            return null;
        }
    }

    /**
     * Cryptogram information (tag 9F27, hex text inside the pad message): null when absent, true for a TC
     * (value "4x"), false for any other cryptogram.
     */
    public static Boolean analizarTagEmv9F27(byte[] mensaje) {
        String texto = new String(mensaje, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT);
        int pos = texto.indexOf("9F2701");
        if (pos < 0 || pos + 8 > texto.length()) {
            return null;
        }
        return texto.charAt(pos + 6) == '4';
    }

    /**
     * Authorisation code of an operation approved offline: six digits drawn from the card message and the
     * time, as the hex text of their characters (the 12-character value of tag 89).
     */
    public static String generateCodAut(String mensajeTarjeta) {
        int codigo = ((mensajeTarjeta + System.currentTimeMillis()).hashCode() & 0x7FFFFFFF) % 1000000;
        return asciiToHex(String.format(Locale.ROOT, "%06d", codigo));
    }

    /**
     * Files (not folders) directly inside the folder; empty for a missing folder.
     */
    public static File[] getListFiles(File folder) {
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /**
     * The file's content; empty when it cannot be read.
     */
    public static byte[] getFileBytes(File file) {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Log.e("RedCLSiTPVPCUtils", "No se puede leer " + file.getName(), e);
            return new byte[0];
        }
    }

    /**
     * True while the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm == null ? null : cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    public static boolean isConnected(Context context) {
        return hasConnection(context);
    }

    public static boolean isExternalStorageAvailable() {
        String estado = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(estado) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado);
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }
}
