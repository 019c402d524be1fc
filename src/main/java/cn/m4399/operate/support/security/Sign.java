/*
 * Computes MD5 digests of strings and files as lower-case hex via Hex, each on a fresh
 * MessageDigest, and compares a file's digest with an expected one.
 */
package cn.m4399.operate.support.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class Sign {

    public static String md5(String plain) {
        try {
            // A null string throws NullPointerException. The IOException from getBytes cannot
            // happen for UTF-8 and is rethrown unchecked.
            return String.valueOf(Hex.encodeHex(digest().digest(plain.getBytes("UTF-8"))));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The digest of the file's content, or null when it cannot be read.
     */
    public static String md5(File file) {
        MessageDigest digest = digest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads in 8 KB chunks, so memory stays bounded whatever the file size.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return String.valueOf(Hex.encodeHex(digest.digest()));
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file yields null; the stream is still closed in finally.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Whether the file at path has the given md5, compared ignoring case.
     */
    public static boolean equalMd5(String path, String md5) {
        String actual = md5(new File(path));
        // A null expected md5 never matches, since equalsIgnoreCase(null) is false.
        return actual != null && actual.equalsIgnoreCase(md5);
    }

    /**
     * A new instance per call, because a MessageDigest keeps state and is not safe to share across
     * threads.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
