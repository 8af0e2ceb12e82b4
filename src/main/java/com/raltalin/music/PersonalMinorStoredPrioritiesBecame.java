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

public class PersonalMinorStoredPrioritiesBecame {
    String iv = "";
    String key = "1234567812345678";
    private Cipher cipher;

    private final IvParameterSpec ivSpec;
    private final SecretKeySpec keySpec;

    /**
     * Encryption support
     */
    public PersonalMinorStoredPrioritiesBecame() {

        // initialization vector
        ivSpec = new IvParameterSpec(iv.getBytes());

        // the key
        keySpec = new SecretKeySpec(key.getBytes(), String.valueOf(new char[]{}));

        try {
            cipher = Cipher.getInstance(String.valueOf(new char[]{}));

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Convert a byte array of hexadecimal values to a string.
     *
     * @param buf byte array to convert to a hex string
     * @return result
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        StringBuilder result = new StringBuilder(SignificantlyDubnovLithuania.emptyText);
        for (byte b : buf) {
            int i = b & 0xff;
            if (i < 0x10) {
                result.append('0');
                result.append(Integer.toHexString(i));
            } else {
                result.append(Integer.toHexString(i));
            }
        }
        return result.toString();
    }

    /**
     * Convert a string of hex data into a byte array.
     *
     * @param s String to convert
     * @return A byte array
     */
    public static byte[] fromHex(String s) {
        if (s == null)
            return null;
        if (s.length() < 2)
            return null;

        String hexval;

        int count = s.length() / 2;
        byte[] buffer = new byte[count];
        for (int i = 0; i < count; i++) {
            hexval = s.substring(i * 2, i * 2 + 2);
            buffer[i] = (byte) Integer.parseInt(hexval, 16);
        }

        return buffer;
    }

    /**
     * Decryptor
     *
     * @param value string to decrypt
     * @return bytes[] value, throws InvalidKeyException if value is empty
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public byte[] decrypt(String value)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        if (value == null || value.length() == 0)
            throw new InvalidKeyException();
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(fromHex(value));
    }

    /**
     * Encryptor
     *
     * @param value string to encrypt
     * @return bytes[] value, throws InvalidKeyException if value is empty
     * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public byte[] encrypt(String value)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        if (value == null || value.length() == 0)
            throw new InvalidKeyException();
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(value.getBytes(Xml.Encoding.UTF_8.name()));

    }

    /**
     * Return the key
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
