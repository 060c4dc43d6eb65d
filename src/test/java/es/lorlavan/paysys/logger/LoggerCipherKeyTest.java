/*
 * Decrypts LoggerCipherKey's output with an independent Triple DES setup and recovers the
 * plaintext. Key: the MD5 of the password, stretched to 24 bytes by repeating its first 8 bytes.
 * Cipher: CBC with an all-zero IV and PKCS5 padding, output as Base64. Only the password enters
 * the decrypting side.
 */
package es.lorlavan.paysys.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerCipherKeyTest {

    @Test
    public void cipherGivesBase64TripleDesCiphertextUnderTheKey() throws Exception {
        String ciphered = new LoggerCipherKey("999008881-1-2", "clave").cipher("operacion 12,50 EUR");

        byte[] md5 = MessageDigest.getInstance("MD5").digest("clave".getBytes(StandardCharsets.UTF_8));
        // copyOf pads the 16 MD5 bytes with zeros up to 24. The next line overwrites bytes 16 to
        // 23 with bytes 0 to 7, giving the K1,K2,K1 key form.
        byte[] key = Arrays.copyOf(md5, 24);
        System.arraycopy(md5, 0, key, 16, 8);
        Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // An IV of eight zero bytes, the DES block size.
        decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        byte[] plain = decipher.doFinal(Base64.decode(ciphered, Base64.DEFAULT));
        assertEquals("operacion 12,50 EUR", new String(plain, StandardCharsets.UTF_8));

        // The same text under a different password must give a different ciphertext.
        assertNotEquals(ciphered, new LoggerCipherKey("999008881-1-2", "otra").cipher("operacion 12,50 EUR"));
    }
}
