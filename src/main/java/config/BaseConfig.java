/*
 * Two JDK crypto helpers that return null instead of throwing. decrypt splits its input into an IV
 * and AES-CBC ciphertext and uses a key joined from the subclass's four parts. computeHmac
 * hex-encodes an HMAC-SHA256 under a key the caller gives.
 */
package config;

import app.support.Logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto for the downloaded device-type (OUI) table and for signing licence requests. The
 * subclass supplies the table key in four parts.
 */
public abstract class BaseConfig {
    private static final String TAG = BaseConfig.class.getCanonicalName();

    private static final int IV_LENGTH = 16;

    protected abstract String getKeyA();

    protected abstract String getKeyB();

    protected abstract String getKeyC();

    protected abstract String getKeyD();

    /**
     * Decrypts an OUI table: a 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext, keyed with
     * the bytes of getKeyA()..getKeyD() joined (32 bytes, AES-256). Returns the UTF-8 text, or null
     * when the data is missing, too short or does not decrypt.
     */
    public String decrypt(byte[] data) {
        // An input of exactly 16 bytes holds only the IV and is refused, as is anything shorter.
        if (data == null || data.length <= IV_LENGTH) {
            Logger.logWarn(TAG, "decrypt invalid input");
            return null;
        }
        try {
            // The UTF-8 length of the joined parts must be a valid AES key size, or init throws
            // and null is returned.
            byte[] key = (getKeyA() + getKeyB() + getKeyC() + getKeyD()).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            // For 48 bytes of input, bytes 0 to 15 are the IV and the 32 after them are two cipher
            // blocks. A wrong key or bad padding throws and gives null.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            Logger.logWarnThrowable(TAG, "decrypt failed", e);
            return null;
        }
    }

    /**
     * HMAC-SHA256 of the UTF-8 data under the UTF-8 key, as lowercase hex (64 characters).
     * Returns null for null data or a null or empty key.
     */
    public String computeHmac(String data, String key) {
        // Empty data is allowed and still gets a digest; only the key must be non-empty.
        if (data == null || key == null || key.isEmpty()) {
            Logger.logWarn(TAG, "computeHmac invalid input");
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints two unsigned hex digits, so 0x0a gives 0a and -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            Logger.logWarnThrowable(TAG, "computeHmac failed", e);
            return null;
        }
    }
}
