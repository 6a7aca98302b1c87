/*
 * Creates a fresh Cipher for each call, so calls share no state. The key must have a valid AES
 * length (16, 24 or 32 bytes), and the transformation string picks the mode and padding.
 */
package util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
    /** Encrypts data with AES under the given transformation; a failure comes out unchecked. */
    public static byte[] encrypt(byte[] data, byte[] key, String transformation, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
