/*
 * Static helpers for the upload protocol: turning a parameter map into JSON and AES-encrypting it
 * into the upload code, computing a file's CRC32, and reading a field from a JSON response string.
 * The methods do not depend on each other; UploadThread uses the encryption and field helpers.
 */
package com.huawei.mjet.request.upload.bktransmission;

import com.huawei.it.edm.encrypt.EdmAESEncryptor;
import com.huawei.mjet.common.LogTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadTool {
	/**把map的内容转换成json,然后用aes加密生成hw_upload_code*/
	public static String getHw_upload_code(Map<String, String> map) {
		String upload_json = new JSONObject(map).toString();
		LogTools.d("--UploadTool--", "upload_json:" + upload_json);
		return UploadTool.getEdmAESEncryptStr(upload_json);
	}
	/**AES加密*/
	public static String getEdmAESEncryptStr(String src) {
		// The input is the fallback value, so if encrypt throws UnsupportedEncodingException the
		// plain JSON is returned unencrypted.
		String aes_enc_str = src;
		try {
			aes_enc_str = EdmAESEncryptor.getInstance().encrypt(src);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return aes_enc_str;
	}
	/**校验文件的crc值*/
	public  static String crcChecksum(String filePath) {
		long crcChecksum = 0;
		try {
			byte[] buf = new byte[4096];
			FileInputStream fis = null;
			CheckedInputStream cis = null;
			try {
				File file = new File(filePath);
				fis = new FileInputStream(file);
				cis = new CheckedInputStream(fis, new CRC32());
				
				// The loop body is empty because CheckedInputStream updates the CRC32 inside each
				// read; reading to the end covers every byte.
				while (cis.read(buf) != -1) {
	            }
				crcChecksum = cis.getChecksum().getValue(); 
				
			} finally {
				if(cis != null){
					try {
						cis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the checksum as decimal text. Any failure, such as a missing file, gives "0".
		return crcChecksum+"";
	}

	/**
     * 返回 JSONObject 中指定字段的值
     * @param s 待解析的 JSONObject
     * @param fieldName 字段名称
     * @param defaultValue 默认返回值
     * @return 返回指定字段的值，无法取到返回 defaultValue
     */
	public static Object getFieldValue(String s, String fieldName,
			Object defaultValue) {
		try {
			// The tokenizer can read several JSON values in a row, and each one is cast to
			// JSONObject. A value that is not an object throws ClassCastException out of this
			// method, because only JSONException is caught.
			JSONTokener jsonParser = new JSONTokener(s);
			Object value = defaultValue;
			boolean isFound = false;
			Iterator<String> iterator;
			// 遍历s 中的每个 JsonObject
			while (jsonParser.more()) {
				JSONObject node = (JSONObject) jsonParser.nextValue();
				// 优先判断当前 JsonObject 中是否包含指定字段
				if (node.has(fieldName)) {
					// A top-level match is turned into a String, for example is_success 1 becomes
					// "1".
					value = node.get(fieldName) + "";// 统一数据类型.
					isFound = true;
					break;
				}
				// 如果当前JsonObject内没找到找指定字段，判断嵌套内是否包含
				iterator = node.keys();
				// Searches only one level deep, and a nested match is returned at once with its
				// original type, not as text.
				while (iterator.hasNext()) {
					Object obj = node.get(iterator.next());
					if (obj instanceof JSONObject) {
						if (((JSONObject) obj).has(fieldName)) {
							value = ((JSONObject) obj).get(fieldName);
							isFound = true;
							return value;
						}
					}
				}
			}
			// 检测问题排查用
			if (!isFound && value.equals("")) {
				LogTools.e("--getFieldValue--", "Can not get the value of:" + fieldName);
			}
			return value;

		} catch (JSONException e) {
			// Malformed JSON gives the default value.
			LogTools.e("--getFieldValue--", "Can not get the value of:" + fieldName);
			return defaultValue;
		}

	}
}
