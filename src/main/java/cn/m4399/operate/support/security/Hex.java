/*
 * Encodes bytes as lower-case hex, high nibble first.
 */
package cn.m4399.operate.support.security;

/**
 * Hex encoding of bytes.
 */
public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte.
     */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: byte 0xff shifts to -1, and & 0x0F leaves 15, digit
            // f.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return out;
    }
}
