/*
 * Turns a device message into Base64 text with AES in CBC mode with PKCS5 padding, and back, using
 * a fixed key and IV built from constant strings. Each call creates its own Cipher, so no cipher
 * state is shared between calls.
 */
package cn.m4399.operate.provider;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt and decrypt device raw message.
 */
class DeviceCrypto {
    private static final String AES_KEY = "AES_KEY_16_BYTES";
    private static final String AES_IV = "AES_IV__16_BYTES";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The key bytes come from String.getBytes, so their length must be 16, 24 or 32 for AES to
     * accept them.
     */
    private final SecretKey mSecretKey = new SecretKeySpec(AES_KEY.getBytes(), "AES");
    private final IvParameterSpec mIvParameterSpec = new IvParameterSpec(AES_IV.getBytes());

    /**
     * Returns null when Base64 decoding or decryption fails, for example on padding errors, so
     * callers must handle null.
     */
    String decryptB64(String ciphertextB64) {
        byte[] ciphertext = Base64.decode(ciphertextB64, Base64.DEFAULT);
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mSecretKey, mIvParameterSpec);
            return new String(cipher.doFinal(ciphertext));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null if encryption fails. Base64.DEFAULT wraps lines and ends with a newline, so the
     * output contains line breaks.
     */
    String encryptB64(String message) {
        byte[] ciphertext = message.getBytes();
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, mIvParameterSpec);

            byte[] encrypted = cipher.doFinal(ciphertext);
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
