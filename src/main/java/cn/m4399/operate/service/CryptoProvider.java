/*
 * Sets up a hybrid encryption session with a server. The constructor parses the server's RSA
 * public key, generates a fresh random AES-128 key and IV, and RSA-encrypts both into the Base64
 * strings mEs and mEiv so they can be sent. Later calls reuse that one key and IV to encrypt
 * outgoing data and decrypt incoming Base64 data with AES/CBC, so the server must use the pair it
 * recovered from mEs and mEiv. The same public key also checks server signatures over UTF-8
 * messages.
 */
package cn.m4399.operate.service;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptoProvider {
    /**
     * Regex matching the PEM header, the PEM footer and any newline, carriage return or space, so
     * removing every match leaves only the Base64 key body.
     */
    private final static String KEY_BODY_PATTERN = "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    private final static String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final static String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final static Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Base64 of the AES key encrypted with the server's RSA key; it is package-visible so
     * ServiceContext can put it into request bodies as-is.
     */
    final String mEs;
    /**
     * Base64 of the RSA-encrypted IV, sent alongside mEs.
     */
    final String mEiv;
    private final PublicKey mPublicKey;
    private final SecretKey mSecretKey;
    /**
     * Fixed for the object's lifetime: every encrypt and decrypt call uses this IV together with
     * mSecretKey.
     */
    private final IvParameterSpec mIvParameterSpec;

    CryptoProvider(String serverPublicKey) throws NoSuchAlgorithmException,
            IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchPaddingException, InvalidKeySpecException {
        // E.g, the untrimmed key:
        //   -----BEGIN PUBLIC KEY-----
        //   [Content]
        //   -----END PUBLIC KEY-----
        // Trims the key and the data is base64 encoded.
        String publicKey = serverPublicKey.replaceAll(KEY_BODY_PATTERN, "");
        // Base64 decode the data.
        byte[] encodedPublicKey = Base64.decode(publicKey, Base64.DEFAULT);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, otherwise
        // InvalidKeySpecException propagates to the caller.
        mPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128);
        mSecretKey = keyGen.generateKey();

        // The IV is sized from the key's encoded length: a 128-bit AES key encodes to 16 bytes,
        // which matches the AES block size that CBC requires.
        byte[] iv = new byte[mSecretKey.getEncoded().length];
        new SecureRandom().nextBytes(iv);
        mIvParameterSpec = new IvParameterSpec(iv);

        // Encrypt the AES key with the RSA public key.
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
        byte[] encryptedKey = cipher.doFinal(mSecretKey.getEncoded());
        // Base64.DEFAULT inserts line breaks into longer output, so mEs and mEiv may contain
        // newlines.
        mEs = Base64.encodeToString(encryptedKey, Base64.DEFAULT);

        // Encrypt the AES iv with the RSA public key.
        Cipher cipherIV = Cipher.getInstance(RSA_TRANSFORMATION);
        cipherIV.init(Cipher.ENCRYPT_MODE, mPublicKey);
        byte[] encryptedIV = cipherIV.doFinal(mIvParameterSpec.getIV());
        mEiv = Base64.encodeToString(encryptedIV, Base64.DEFAULT);
    }

    /**
     * Reverses encryptData: it Base64-decodes the input, AES-decrypts it with the session key and
     * IV, and reads the result as UTF-8. Data encrypted under a different key usually fails with
     * BadPaddingException.
     */
    public String decryptB64(String b64Encrypted) throws IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        byte[] encrypted = Base64.decode(b64Encrypted, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mSecretKey, mIvParameterSpec);
        return new String(cipher.doFinal(encrypted), CHARSET);
    }

    /**
     * Each call creates a new Cipher, so calls share no cipher state. PKCS5 padding grows the
     * output to the next multiple of 16 bytes, so 20 bytes become 32 and 16 bytes also become 32.
     */
    public byte[] encrypt(byte[] data)
            throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, mIvParameterSpec);
        return cipher.doFinal(data);
    }

    /**
     * The text is encoded as UTF-8 before encryption, and the ciphertext is returned as Base64,
     * the form that newSecurityBody places under data.
     */
    public String encryptData(String text) throws GeneralSecurityException {
        byte[] encrypted = encrypt(text.getBytes(CHARSET));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Returns true only when b64Sign is a valid MD5withRSA signature by the server's key over the
     * UTF-8 bytes of message. A signature that does not match returns false rather than throwing.
     */
    public boolean verifyB64Sign(String message, String b64Sign)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] msg = message.getBytes(CHARSET);
        byte[] sign = Base64.decode(b64Sign, Base64.DEFAULT);

        Signature verify = Signature.getInstance("MD5withRSA");
        verify.initVerify(mPublicKey);
        verify.update(msg);
        return verify.verify(sign);
    }
}
