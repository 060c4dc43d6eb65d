/*
 * Digest helper for the signatures ("firma") of the JSON petitions.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CifradoUtil {

    /**
     * SHA-256 of the UTF-8 bytes of text, as lowercase hex (64 characters).
     */
    public static String sha256(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
