/*
 * Turns text into upper-case hex cipher text and back with a fixed DES key. Both directions build
 * a fresh cipher. Any failure, including null input or bad hex, is printed and returned as null.
 */
package cn.m4399.operate.support.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text into upper-case hex and back. ECB gives the same cipher
 * text for the same text, so encrypted preference keys can be looked up.
 */
public class Crypt {
    private static final String DES_KEY = "DES_KEY8";
    private static final String DES_TRANSFORMATION = "DES/ECB/PKCS5Padding";

    /**
     * Upper-cases the lower-case digits from Hex, so byte 0x3a comes out as 3A.
     */
    public static String byte2hex(byte[] bytes) {
        return String.valueOf(Hex.encodeHex(bytes)).toUpperCase();
    }

    /**
     * Reads two characters per byte. An odd length drops the last character, and a non-hex pair
     * throws NumberFormatException, which desDecrypt turns into null.
     */
    private static byte[] hex2byte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A new Cipher for each call, since a Cipher carries state between init and doFinal.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
        return cipher;
    }

    /**
     * Null when encryption fails.
     */
    public static String desEncrypt(String clear) {
        try {
            return byte2hex(cipher(Cipher.ENCRYPT_MODE).doFinal(clear.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when the text is not hex of a cipher text made by {@link #desEncrypt(String)}.
     */
    public static String desDecrypt(String enc) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(hex2byte(enc)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
