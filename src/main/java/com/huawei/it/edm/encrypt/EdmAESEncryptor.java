/*
 * Encrypts a string with AES and returns it as Base64. The key is derived again and a new Cipher
 * is built on each call, so the one shared instance keeps no cipher state between calls. Security
 * errors become IllegalStateException, while UnsupportedEncodingException goes to the caller.
 */
package com.huawei.it.edm.encrypt;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EdmAESEncryptor {

	// AES key = the 16 MD5 bytes of KEY (UTF-8); AES/ECB/PKCS5Padding; one-line Base64 output
	private static final String KEY = "mjet-edm-upload";

	private static EdmAESEncryptor instance;

	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	public static synchronized EdmAESEncryptor getInstance() {
		if (instance == null) {
			instance = new EdmAESEncryptor();
		}
		return instance;
	}

	public String encrypt(String src) throws UnsupportedEncodingException {
		try {
			byte[] raw = MessageDigest.getInstance("MD5").digest(KEY.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
			// Padding rounds up to 16-byte blocks: "" gives 16 bytes, which is 24 Base64
			// characters, and a 16-byte input gives 32 bytes, which is 44 characters.
			return Base64.getEncoder().encodeToString(cipher.doFinal(src.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
