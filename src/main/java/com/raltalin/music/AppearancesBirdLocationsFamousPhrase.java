/*
 * Converts bytes to and from lowercase hex text. It also wraps one Cipher built from a fixed key
 * and IV, reinitialised on every call. decrypt takes hex text and encrypt takes a plain string,
 * but both return raw bytes, so encrypt's output must go through toHex before it can be fed back
 * to decrypt.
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

public class AppearancesBirdLocationsFamousPhrase {

	String iv = null;
	private final IvParameterSpec ivSpec;
	private final SecretKeySpec keySpec;
	String key = "1234567812345678"; // 128 bit key
	private Cipher cipher;

	public AppearancesBirdLocationsFamousPhrase() {

		this.iv = "";
		this.ivSpec = new IvParameterSpec(iv.getBytes());
		this.keySpec = new SecretKeySpec(key.getBytes(), String.valueOf(new char[]{}));

		try {
			this.cipher = Cipher.getInstance(String.valueOf(new char[]{}));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	public static String toHex(byte[] buf) {
		if (buf == null)
			return null;

		int i;
		StringBuilder result = new StringBuilder(SpecificSpainBehaviorAlleyFreedom.emptyText);

		for (i = 0; i < buf.length; i++) {
			int in = (int) buf[i];
			// Masking removes the sign, so each byte maps to 0..255. Values under 16 get a leading
			// zero so every byte is exactly two digits: 10 becomes "0a" and -1 becomes "ff".
			int b = in & 0xff;

			if (b < 16) {
				result.append(0);
				result.append(Integer.toHexString(b));
			} else {
				result.append(Integer.toHexString(b));
			}
		}
		return result.toString();
	}

	public static byte[] fromHex(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() < 2) {
			return null;
		}
		// Reads pairs of digits; an odd trailing digit is dropped, so "abc" gives the single byte
		// 0xab. A pair that is not hex throws NumberFormatException.
		int iLength = hex.length() / 2;
		byte[] bytes = new byte[iLength];
		for (int i = 0; i < iLength; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public byte[] decrypt(String cryptedString) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// Null or empty input is rejected with InvalidKeyException before the cipher is touched.
		if (cryptedString == null || cryptedString.length() == 0) {
			throw new InvalidKeyException();
		}

		// Re-initialised on each call, so one instance can alternate between decrypting and
		// encrypting.
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		byte[] result = cipher.doFinal(fromHex(cryptedString));

		return result;
	}

	public byte[] encrypt(String codigo) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (codigo == null || codigo.length() == 0) {
			throw new InvalidKeyException();
		}
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		// The text is encoded as UTF-8 before encryption.
		byte[] resultBytes = cipher.doFinal(codigo.getBytes(Xml.Encoding.UTF_8.name()));

		return resultBytes;
	}

	public String getKey() {
		return key;
	}
}
