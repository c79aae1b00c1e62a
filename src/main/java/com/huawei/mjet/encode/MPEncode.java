/*
 * Encryption and hashing helpers over UTF-8 text, with Base64 or lowercase hex output. RSA
 * encrypts with a Base64 X.509 public key. Every AES method goes through aes, so output of
 * getAESEncryptLocal decrypts with getAESDecryptLocal or getAESDecrypt under the same key string.
 */
package com.huawei.mjet.encode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MPEncode {

	// AES key = the 16 MD5 bytes of the key string (UTF-8); AES/ECB/PKCS5Padding; cipher text as Base64
	private static final String AES_MODE = "AES/ECB/PKCS5Padding";

	public static String getRSAEncrypt(String publicKey, String plain) throws GeneralSecurityException {
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 padding limits the input to 11 bytes less than the key size, for example 245
		// UTF-8 bytes for a 2048-bit key; longer input fails in doFinal.
		return bytes2String(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getAESEncryptLocal(String key, String plain) {
		try {
			return bytes2String(aes(Cipher.ENCRYPT_MODE, key, plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getAESDecryptLocal(String key, String cipherText) {
		try {
			return new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(cipherText)),
					StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// A wrong key or damaged text fails on padding and is rethrown here; bad Base64
			// already throws IllegalArgumentException from the decoder.
			throw new IllegalArgumentException(e);
		}
	}

	/** Decrypts a reply body sent with "encrypt: Encrypted 1.0"; the result is gzip data. */
	public static byte[] getAESDecrypt(String key, String content) throws GeneralSecurityException {
		return aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(content));
	}

	public static String getMD5Encrypt(String source) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md5(source.getBytes(StandardCharsets.UTF_8))) {
			// Each byte is masked to 0–255 and written as two lowercase hex digits, giving 32
			// characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String bytes2String(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static byte[] aes(int mode, String key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES_MODE);
		cipher.init(mode, new SecretKeySpec(md5(key.getBytes(StandardCharsets.UTF_8)), "AES"));
		return cipher.doFinal(data);
	}

	private static byte[] md5(byte[] data) {
		try {
			// Every Java platform must support MD5, so this exception is not expected in practice.
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
