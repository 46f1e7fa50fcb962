package com.renvalor.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for the values carried in links. The AES key is the SHA-256 of the key text; a value
 * is the base64 of the 12-byte IV followed by the cipher text and its tag.
 */
public class AESUtil {

	/**
	 * A value not made with this key throws.
	 */
	public static String decrypt(String encrypted, String key) throws Exception {
		ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted.trim()));
		byte[] iv = new byte[12];
		bytes.get(iv);
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
		byte[] plain = cipher.doFinal(bytes.array(), bytes.position(), bytes.remaining());
		return new String(plain, StandardCharsets.UTF_8);
	}
}
