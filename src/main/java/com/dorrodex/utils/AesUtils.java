package com.dorrodex.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-byte key in ECB mode and PKCS5 padding (what Cipher.getInstance("AES") gives),
 * as used for the MQTT credentials in the login reply.
 */
public class AesUtils {
	/** Returns the plain bytes, or an empty array when the data cannot be decrypted. */
	public static byte[] decrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
