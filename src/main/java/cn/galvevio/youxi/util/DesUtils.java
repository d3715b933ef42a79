/*
 * Encrypts a byte array with DES through the JCE and passes any key or cipher error to the caller.
 */
package cn.galvevio.youxi.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtils {

	/**
	 * DES 加密
	 */
	public static byte[] encode(String key, byte[] data) throws Exception {
		// DES/ECB/PKCS5Padding, key = first 8 bytes of key.getBytes("UTF-8") (DESKeySpec takes bytes 0-7)
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// PKCS5 padding always adds 1 to 8 bytes: 10 input bytes give 16, and exactly 8 give 16.
		return cipher.doFinal(data);
	}
}
