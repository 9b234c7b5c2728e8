package nl.galtatia.nfcjmrtd.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jmrtd.Util;

public class SessionCrypto {
    private static final Provider PROVIDER = Util.getBouncyCastleProvider();

    /**
     * Uses the same derived key as createCipher for the same version and index. The Mac comes from
     * the default providers, not PROVIDER.
     */
    public static Mac createHmac(String version, int index) throws GeneralSecurityException {
        byte[] key = deriveKey(version, index);

        // Create an HMAC key
        SecretKey hmacKey = new SecretKeySpec(key, "HmacSHA256");

        // Create an HMAC instance
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(hmacKey);
        return mac;
    }

    /**
     * The key is the SHA-256 of "base-version-index" in UTF-8, always 32 bytes. For example,
     * version "2" and index 5 append "-2-5". Any change to version or index gives an unrelated
     * key.
     */
    private static byte[] deriveKey(String version, int index) throws GeneralSecurityException {
        // Our base key
        String base = "BASE_KEY_PLACEHOLDER";

        // Derive the final key with additional info
        String stringKey = base + '-' + version + '-' + index;

        // Create a MessageDigest instance for SHA-256
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256", PROVIDER);

        // Compute the hash
        return sha256.digest(stringKey.getBytes(StandardCharsets.UTF_8));
    }

    public static Cipher createCipher(int mode, String version, int index) throws GeneralSecurityException {
        byte[] key = deriveKey(version, index);

        // Create an AES key
        SecretKey aesKey = new SecretKeySpec(key, "AES");

        // Create an AES cipher instance in CBC mode with PKCS7Padding
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", PROVIDER);
        // mode is a Cipher mode such as ENCRYPT_MODE or DECRYPT_MODE. Both sides must pass the
        // same version and index.
        cipher.init(mode, aesKey, new IvParameterSpec(new byte[16]));

        return cipher;
    }
}
