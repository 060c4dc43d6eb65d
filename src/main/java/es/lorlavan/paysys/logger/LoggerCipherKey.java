/*
 * Holds a key identifier with a key object and encrypts strings with a 3DES key derived from that
 * key, returning Base64 text. The terminal-data constructor builds the id as "fuc-terminal-type"
 * and turns a null key into an empty string. The other constructor rejects a null id or key with
 * LoggerCipherException.
 */
package es.lorlavan.paysys.logger;

import android.util.Base64;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoggerCipherKey {
    private String keyId;
    private Object key;

    public LoggerCipherKey(RedCLSTerminalData terminalData, Object key) {
        // For example fuc "123", terminal "1" and type "A" give "123-1-A".
        this.keyId = terminalData.getFuc() + "-" + terminalData.getTerminal() + "-" + terminalData.getType();

        if (key != null)
            this.key = key;
        else
            this.key = "";
    }

    public LoggerCipherKey(String keyId, Object key) throws LoggerCipherException {
        if (keyId == null)
            throw new LoggerCipherException("Key_id is null - This value can't be null");
        this.keyId = keyId;

        if (key == null)
            throw new LoggerCipherException("Key(Objetc) is null - This object can't be null");
        this.key = key;
    }

    public String cipher(String input) {
        // The cast sits outside the try, so a non-String key makes cipher throw ClassCastException
        // instead of returning null.
        String cypherKey = (String) key;
        byte[] ret = null;
        try {
            byte[] keyBuffer = new byte[24];
            // Derive a 16-byte MD5 digest of the key
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] digest = md5.digest(cypherKey.getBytes(StandardCharsets.UTF_8));

            for (int i = 0; i < 16; i++) {
                keyBuffer[i] = digest[i];
            }

            // Repeat the first 8 bytes to fill the 24-byte key
            for (int i = 0; i < 8; i++) {
                // The 24-byte buffer becomes K1|K2|K1 from the digest's two 8-byte halves, so the
                // third DES key equals the first.
                keyBuffer[i + 16] = keyBuffer[i];
            }

            // Encrypt with 3DES/CBC (PKCS5 padding) and a zero IV
            final SecretKeySpec secretKey = new SecretKeySpec(keyBuffer, "DESede");

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] plainTextBytes = input.getBytes(StandardCharsets.UTF_8);
            ret = cipher.doFinal(plainTextBytes);

            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the returned
            // text contains "\n".
            ret = Base64.encode(ret, Base64.DEFAULT);
            return new String(ret, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a null input or a null key string, returns null instead of
            // throwing.
            return null;
        }

    }

    protected Object getKey() {
        return key;
    }

    protected void setKey(Object key) {
        this.key = key;
    }

    protected void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyId() {
        return keyId;
    }
}
