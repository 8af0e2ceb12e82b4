/*
 * Encrypts and decrypts with one Cipher that the constructor builds once. Each call re-initialises
 * that Cipher for its direction, so one instance serves both. encrypt returns raw bytes while
 * decrypt takes hex, so a round trip passes through bytesToHex. The static hex helpers need no
 * instance.
 */
package com.raltalin.music;

import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    String iv = "";
    String secretkey;
    private final Cipher cipher;
    private final IvParameterSpec ivspec;
    private final SecretKeySpec keyspec;

    public CryptoHelper() {
        secretkey = "YOUR_SECRET_KEY!";
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(secretkey.getBytes(), String.valueOf(new char[]{}));
        Cipher _cipher = null;
        try {
            _cipher = Cipher.getInstance(String.valueOf(new char[]{}));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        cipher = _cipher;
    }

    /**
     * Emits two lowercase hex digits per byte: masking turns -1 into 255, giving "ff", and 10 gets
     * a leading zero, giving "0a". Null input returns null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;

        StringBuilder hexString = new StringBuilder(Globals.emptyString);
        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            if (v < 16) {
                hexString.append(0);
                hexString.append(Integer.toHexString(v));
            } else {
                hexString.append(Integer.toHexString(v));
            }
        }
        return hexString.toString();
    }

    /**
     * Reads two characters per byte, so "0aff" gives {10, -1}. An odd trailing character is
     * dropped, input shorter than two characters returns null, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String h) {
        if (h == null) return null;
        if (h.length() < 2) return null;

        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(h.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }


    public byte[] decrypt(String message) throws IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        if (message == null || message.length() == 0) {
            throw new InvalidKeyException();
        }
        // Re-initialising resets the shared cipher to decrypt mode even if the previous call
        // encrypted.
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        byte[] dec = cipher.doFinal(hexToBytes(message));
        return dec;
    }

    public byte[] encrypt(String text) throws InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException, UnsupportedEncodingException {
        if (text == null || text.length() == 0) {
            throw new InvalidKeyException();
        }

        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        // UTF-8 keeps the plaintext bytes independent of the platform default charset.
        byte[] encrypted = (cipher.doFinal(text.getBytes(Xml.Encoding.UTF_8.name())));
        return encrypted;
    }


    public String getSecretkey() {
        return secretkey;
    }
}
