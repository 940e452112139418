/*
 * Encrypts strings with Triple DES under one fixed key and returns the result as Base64 text. The
 * constructor builds the key and the cipher once, and every encrypt call reuses them.
 */
package app.android.cta.com.cta;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DesEncryptor {
    private final SecretKeyFactory keyFactory;
    private final Cipher cipher;
    private final SecretKey secretKey;
    private final String keyString = "REPLACE_WITH_24_BYTE_KEY";
    private final KeySpec keySpec;
    private final String algorithm = "DESede";
    private final byte[] keyBytes;

    public DesEncryptor() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        super();
        keyBytes = keyString.getBytes("UTF8");
        // DESedeKeySpec uses the first 24 bytes of the key and throws InvalidKeyException if fewer
        // are given.
        keySpec = new DESedeKeySpec(keyBytes);
        keyFactory = SecretKeyFactory.getInstance(algorithm);
        // The transformation names no mode or padding, so the provider's defaults apply.
        cipher = Cipher.getInstance(algorithm);
        secretKey = keyFactory.generateSecret(keySpec);
    }

    /**
     * Returns null when anything fails, including a null argument. The one shared cipher is
     * re-initialised on every call, so calls must not overlap.
     */
    public String encrypt(String string) {
        String encryptedString = null;
        try {
            // Initialize the cipher for encryption
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Converting the Bytes into Base64 Encoded String
            byte[] plainText = string.getBytes("UTF8");
            byte[] encryptedText = cipher.doFinal(plainText);
            // DEFAULT wraps long output across lines and ends it with a line break.
            encryptedString = Base64.encodeToString(encryptedText, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }
}
