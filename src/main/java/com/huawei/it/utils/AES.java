/*
 * Builds a 16-character key from a random number and the time of day, and encrypts or decrypts
 * strings with AES in CBC mode with PKCS5 padding, a fixed IV and Base64 text. buildKey stores its
 * first digest in hashStr, and Encrypt appends hashStr after a CRLF to the ciphertext. To append a
 * matching value, buildKey must run on the same instance before Encrypt. Decrypt Base64-decodes
 * its whole input and does not strip that appended line.
 */
package com.huawei.it.utils;

import com.huawei.mjet.encode.MPEncode;

import it.sauronsoftware.base64.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	private final static String SALT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String TAG = "AES";
	/**
	 * Set by buildKey to the first digest, or to the fixed fallback key when building fails, and
	 * appended to Encrypt's output.
	 */
	public String hashStr;

	public String buildKey() {
		String secretKey;
		try {
			int num = getRandomNum();
			String clock = new SimpleDateFormat("HHmmss").format(new Date());
			// Seed text is the four-digit number followed by HHmmss, so 4821 at 13:05:09 gives
			// "4821130509".
			secretKey = MPEncode.getMD5Encrypt(String.valueOf(num).concat(clock));
			hashStr = secretKey;
			secretKey = secretKey + SALT;
			// String.hashCode can be negative; negative codes are negated before being turned into
			// decimal text.
			int hash = secretKey.hashCode();
			if(hash < 0){
				hash = -hash;
			}
			// Sixteen characters are kept because Encrypt and Decrypt reject any key whose length
			// is not 16.
			secretKey = MPEncode.getMD5Encrypt(hash+"").substring(0, 16);
		} catch (Exception e) {
			secretKey = "1234567890123456";
			hashStr = secretKey;
		}
		return secretKey;
	}

	int getRandomNum() {
		// nextDouble lies in [0,1), so num runs from 1 to 10000; values outside 1000..9900 are
		// redrawn recursively, as 0.05 gives 501 and is retried.
		int num = (int) (new SecureRandom().nextDouble() * 10000 + 1);
		if (num < 1000 || num > 9900) {
			num = getRandomNum();
		}
		return num;
	}

	private byte[] string2Bytes(String base64String) throws UnsupportedEncodingException {
		return Base64.decode(base64String.getBytes("UTF-8"));
	}

	private String bytes2String(byte[] bytes) {
		String result = "";
		try {
			result = new String(Base64.encode(bytes), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 加密
	public String Encrypt(String sSrc, String sKey) throws Exception {
		String aes_data = null;
		// A null key or one whose character count is not 16 returns null after a warning instead
		// of throwing.
		if (sKey == null) {
			LogUtil.w(TAG, "Key为空null");
			return aes_data;
		}
		// 判断Key是否为16位
		if (sKey.length() != 16) {
			LogUtil.w(TAG, "Key长度不是16位");
			return aes_data;
		}
		byte[] raw = sKey.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"
		IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(sSrc.getBytes());
		// bytes2String returns an empty string rather than throwing if encoding fails.
		aes_data = bytes2String(encrypted);
		if(aes_data != null)
			aes_data = aes_data + "\r\n" + hashStr;
		return aes_data;
	}

	// 解密
	public String Decrypt(String sSrc, String sKey) throws Exception {
		// Any exception, including bad Base64 or a padding failure, is caught and turns into a
		// null result.
		try {
			// 判断Key是否为空
			if (sKey == null) {
				LogUtil.i(TAG, "Key为空null");
				return null;
			}
			// 判断Key是否为16位
			if (sKey.length() != 16) {
				LogUtil.i(TAG, "Key长度不是16位");
				return null;
			}

			byte[] raw = sKey.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec("0102030405060708"
					.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

			byte[] encrypted1 = string2Bytes(sSrc);
			try {
				byte[] original = cipher.doFinal(encrypted1);
				String originalString = new String(original);
				return originalString;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
