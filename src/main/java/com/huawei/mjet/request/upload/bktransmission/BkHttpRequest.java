/*
 * Sends multipart POST requests over HttpURLConnection, either form fields alone or form fields
 * plus a byte range of one file, and returns the outcome as a HashMap with "code" and "result"
 * entries. getConnectionForUrl builds each connection. It may route the request through the system
 * proxy on a mobile network, it makes a bundled asset certificate the only trust anchor for https,
 * and it adds cookie, device and token headers. The token comes from the static uploadToken, so
 * setUploadToken must run first. requestPost and requestFileUpload make at most two attempts while
 * the response code is -1, then pass the connection to handleResponse, which reads the body,
 * stores the cookie and disconnects. In the upload path, a task object is polled between blocks,
 * and a paused, interrupted or cancelled task makes the call return null.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.upload.BaseThread;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import md5.MD5;

public final class BkHttpRequest {
    /**
     * Shared by every connection this class opens. It is passed through
     * UploadTool.getEdmAESEncryptStr into the Hw-Soa-Token header, so it must be set before the
     * request is built.
     */
    private static String uploadToken = "";

    public static void setUploadToken(String token) {
        uploadToken = token;
    }
    
    /*
     * 获取后台服务连接
     * */
	public static HttpURLConnection getConnectionForUrl(Context context, String strUrl) 
    		throws IOException, CertificateException,KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, KeyManagementException{
		URL url = new URL(strUrl);
    	HttpURLConnection conn = null;

        boolean useProxy = false;
        Proxy proxy = null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        
    	// The proxy is used only when the active network is mobile with extra info "cmwap", the
    	// system reports a default host and a port other than -1, and Commons.isUseOpenProxy
    	// allows it. In every other case proxy stays null and a direct connection is opened.
    	if(info.getType() == ConnectivityManager.TYPE_MOBILE
    			&& "cmwap".equals(info.getExtraInfo())){
       		useProxy = true;
       		String proxyHost = android.net.Proxy.getDefaultHost();
       		int proxyPort = android.net.Proxy.getDefaultPort();
       		Boolean isUseOpenProxy = Commons.isUseOpenProxy(context);
       		if (proxyHost != null && proxyPort != -1 && useProxy && isUseOpenProxy) {
               InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
               Proxy.Type type = Proxy.Type.HTTP;
               proxy = new Proxy(type, socketAddress);
       		}
        }
    	
    	if (url.getProtocol().toLowerCase().equals("https")) {
    		String host = url.getHost();
    		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
    		String certPath = "";
            // A host whose name contains "alpha" uses the asset caroot.cer. Any other host needs
            // an asset named after it, e.g. upload.example.com loads upload.example.com.cer. A
            // missing asset throws an IOException out of this method.
            if (host.indexOf("alpha") != -1) {
            	certPath = "caroot.cer";
            }else{
            	certPath = host + ".cer";
            }
        	LogTools.d("--BkHttpRequest--","[registerCer]add certification file--->" + certPath);
            Certificate certificate = null;
            certificate = certificateFactory.generateCertificate(context.getAssets().open(certPath));
            // A fresh in-memory keystore from provider "BC" holds only this certificate, so the
            // server's chain must lead to it.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", certificate);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			// This replaces the process-wide default socket factory, so later HttpsURLConnection
			// instances without their own factory also get this trust store.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			if (useProxy && proxy != null) {
				conn = (HttpsURLConnection) url.openConnection(proxy);
			}else{
				conn = (HttpsURLConnection) url.openConnection();
			}
			((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					// Hostname checking is left to the platform's default verifier.
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
		}
    	else{
            if (proxy != null) {
            	conn = (HttpURLConnection)url.openConnection(proxy);
            }else{
            	conn = (HttpURLConnection)url.openConnection();
            }
    	}					            	

        // The connect timeout is 10 s and each read may wait up to 60 s. A timeout surfaces in the
        // callers as SocketTimeoutException.
        if(conn != null){
        	conn.setDoInput(true);
        	conn.setConnectTimeout(10 * 1000);
        	conn.setReadTimeout(60 * 1000);
        	conn.setRequestProperty("Cookie", Commons.getSSOCookie(context));
        	conn.setRequestProperty("uuid", Commons.getPhoneUid(context));
            conn.setRequestProperty("client", Commons.getVersionValue(context));
            conn.setRequestProperty("lang", Commons.getLanguage(context));
            conn.setRequestProperty("mjet", Commons.getMjetVersion());
            conn.setRequestProperty("Hw-Imei-Number", UploadTool.getEdmAESEncryptStr(Commons.getPhoneUid(context)));
            conn.setRequestProperty("Hw-Soa-Token", UploadTool.getEdmAESEncryptStr(uploadToken));
        }
        
        return conn;
	}
    
    /**
     * Call this only after the response code has been read. It saves the SSO cookie, reads the
     * body line by line (line breaks are dropped) and then disconnects. On an I/O error, "result"
     * holds the exception class and message. Otherwise "result" is the body, decoded when the
     * headers mark it as encoded, and the header map is stored under "httpRequest_response_key".
     */
    private static HashMap<String,Object> handleResponse(Context context,HttpURLConnection conn,HashMap<String,Object> responseVO) {
		StringBuffer buffer = new StringBuffer();
		BufferedReader br = null;
		try {

			Commons.saveSSOCookie(context, conn);
			InputStream is = conn.getInputStream();
			if(null!=is){
				br = new BufferedReader(new InputStreamReader(is));
				String line = "";
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
			}
		} catch (IOException e) {
			 e.printStackTrace();
			 responseVO.put("result", e.getClass().getName()+":"+e.getMessage());
	         LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));
	         return responseVO;
		}finally {
			try {
				if (null != br) {
					br.close();
				}
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseVO.put("result", e.getClass().getName()+":"+e.getMessage());
		        LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));
				return responseVO;
			}
		}
		String result = buffer.toString();
		Map<String,List<String>> headerFieldsMap = conn.getHeaderFields();
		if(Commons.isResponseEncoded(headerFieldsMap)){
			result = Commons.parseEncoded(context, result);
		}
		// An empty body leaves the earlier "result" value in place.
		if(!result.equals("")){
			responseVO.put("result", result);
		}
		responseVO.put("httpRequest_response_key", headerFieldsMap);
		return responseVO;
	}
    
    /**
     * The map starts with "code" 4936 and a localized try-later message, so every early return
     * still carries both keys. If no network is available, the call returns at once with the
     * network alert text. Any real status, including an error status, is stored. For error
     * statuses getInputStream throws in handleResponse, so "result" then holds the exception text.
     */
    public static HashMap<String,Object> requestPost(Context context, String serviceUrl, HashMap<String,Object> requestVO){
		HttpURLConnection conn = null;
		HashMap<String, Object> responseVO = new HashMap<String, Object>();
		responseVO.put("code", new Integer(4936));
		responseVO.put("result", context.getText(CR.getStringsId(context, "mjet_try_later")));
    	try {
    		int nTryTimes = 0;
    		while(true) {
	    		if(!Commons.getConnectivityIsAvailable(context)){
	    			responseVO.put("result", context.getText(CR.getStringsId(context, "mjet_network_alert")));
	    			return responseVO;
	    		}
	    		// The connection is rebuilt on each pass because a -1 code disconnects it. Two -1
	    		// codes in a row return the placeholder map.
	    		conn = getConnectionForUrl(context,serviceUrl);
	    		conn.setDoOutput(true);
		        conn.setRequestMethod("POST");
		        // Offsets 0,0 and a null task: if requestVO holds no File, only the fields are
		        // sent. If it does hold a File, the file part header is written with zero file
		        // bytes.
		        outForMultipartEntity(conn,requestVO,0,0,null);
				conn.connect();
				int code = conn.getResponseCode();
				if (-1 == code) {
					nTryTimes++;
					conn.disconnect();
					if (nTryTimes >= 2) {
						return responseVO;
					}
				}
				else{// 设置服务端返回的HTTP编码
					responseVO.put("code", new Integer(code));
		    		break;
				}	        
    		}
	    } catch (Exception e) {
	    	// A timeout reports the localized timeout text. Any other failure (certificate,
	    	// keystore, I/O) reports its class and message.
	    	if (e instanceof SocketTimeoutException) {
				if (conn != null) {
					conn.disconnect();
				}
				e.printStackTrace();
				responseVO.put("result", context.getText(CR.getStringsId(context, "mjet_timeout")));
	    	}else {
	    		e.printStackTrace();
	    		responseVO.put("result", e.getClass().getName()+":"+e.getMessage());
				LogTools.e("--BkHttpRequest--", Log.getStackTraceString(e));
			}
	        return responseVO;
	    }
    	return handleResponse(context, conn,responseVO);
    }
    
    /**
     * Sends bytes startPos through endPos-1 of the File held in requestVO; the file parameter is
     * only checked for existence. A missing file returns null. Cancellation of task before the
     * body is sent, or after the response code arrives, also returns null. Chunked streaming in
     * 128 KiB pieces avoids buffering the whole body before sending.
     */
    public static HashMap<String,Object> requestFileUpload(Context context, String strUrl, HashMap<String,Object> requestVO, File file,long startPos,long endPos, FileUploadloadDelegate delegate,Object task){
		HttpURLConnection conn = null;
		HashMap<String, Object> responseVO = new HashMap<String, Object>();
		responseVO.put("code", new Integer(4936));
		responseVO.put("result", context.getString(CR.getStringsId(context, "mjet_try_later")));
		File f = new File(file.getAbsolutePath());
    	if (f.exists()) {
	    	try {
	    		int nTryTimes = 0;
	    		while(true) {
	    			if(!Commons.getConnectivityIsAvailable(context)){
	    				responseVO.put("result", context.getText(CR.getStringsId(context, "mjet_network_alert")));
	    				return responseVO;
	    			}
		    		conn = getConnectionForUrl(context,strUrl);
		    		conn.setDoOutput(true);
			        conn.setRequestMethod("POST");
			        conn.setChunkedStreamingMode(128 * 1024);
			        if(isTaskCancelled(task)){
			        	return null;
			        }
			        outForMultipartEntity(conn,requestVO,startPos,endPos,task);
					conn.connect();
					int code = conn.getResponseCode();
					if (-1 == code) {
						nTryTimes++;
						conn.disconnect();
						if (nTryTimes >= 2) {
							return responseVO;
						}
					}
					else{// 设置服务端返回的HTTP编码
						responseVO.put("code", new Integer(code));
			    		break;
					}	        
	    		}
		    } catch (Exception e) {
		    	if (e instanceof SocketTimeoutException) {
					if (conn != null) {
						conn.disconnect();
					}
					e.printStackTrace();
					responseVO.put("result", context.getText(CR.getStringsId(context, "mjet_timeout")));
		    	}else {
		    		responseVO.put("result", e.getClass().getName()+":"+e.toString());
					LogTools.e("--BkHttpRequest--", Log.getStackTraceString(e));
					return responseVO;
				}
		        return responseVO;
		    }
	    	// Checked again because the task may have been stopped while the response code was
	    	// pending.
	    	if(isTaskCancelled(task)){
				return null;
	    	}
	    	// "code" holds an Integer, so equals(200) matches only status 200. Only then is the
	    	// delegate told the range length, e.g. 0 to 131072 reports 131072.
	    	if(responseVO.get("code").equals(200) && null != delegate){
	    		delegate.uploadloadProgressed(endPos-startPos);
	    	}
	    	return handleResponse(context,conn, responseVO);
    	}
    	return null;
    }
    
    /**
     * Told the byte length of a range once the server has answered it with 200.
     */
    public static interface FileUploadloadDelegate{
    	public abstract void uploadloadProgressed(Long fileUploadloadLength);
    }
    
	/**
	 * Writes a multipart/form-data body in this order: each non-File entry as a text/plain part,
	 * then one file part with bytes startPos to endPos-1 when a File is present, then the closing
	 * boundary. Only the last File met in map iteration order is sent, because fileKey is
	 * overwritten on each match.
	 */
	public static void outForMultipartEntity(HttpURLConnection conn,
			HashMap<String, Object> requestVO,long startPos,long endPos,Object task) throws IOException {
		StringBuilder sb = new StringBuilder();
		String fileKey = "";
	
		// The boundary is built from an MD5 of the current local time string. Parts open with "--"
		// + tag and the body ends with "--" + tag + "--". The leading CRLF in endTag ends the last
		// part's data.
		String tag = "---------" + MD5.ToMD5(new Date().toLocaleString()) + "--";
		String endTag = "\r\n--" + tag + "--\r\n";
		byte[] endTagBytes = endTag.getBytes();
		RandomAccessFile raf = null;
		OutputStream out = null;
		conn.setRequestProperty("Connection", "Keep-Alive");
	    conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + tag);
		for (Map.Entry<String, Object> entry : requestVO.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof File) {
				fileKey = entry.getKey();
			}else{
				sb.append("--");
				sb.append(tag);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"" + entry.getKey() + "\"\r\n");
				sb.append("Content-Type:text/plain; charset=UTF-8\r\n\r\n");
				sb.append(value);
				sb.append("\r\n");
			}
		}
		byte[] dataByte = null;
		if(!fileKey.equals("")){
			File uploadFile = (File) requestVO.get(fileKey);
			sb.append("--").append(tag).append("\r\n");
			sb.append("Content-Disposition: form-data;name=\"" + fileKey + "\";filename=\"" + uploadFile.getName() + "\"\r\n");
			sb.append("Content-Type:application/octet-stream\r\n\r\n");
			dataByte = sb.toString().getBytes();
	
			out = new BufferedOutputStream(conn.getOutputStream());
			out.write(dataByte);
			
			raf = new RandomAccessFile(uploadFile, "r");
			//设置开始位置
			raf.seek(startPos);
			//读取的总大小
			long totalSize = endPos - startPos;
			byte[] tmp = new byte[4096];
			long oneLoopTime = 0L;
			// Number of 4096-byte reads, rounded up. For a 10000-byte range: 10000 / 4096 is 2
			// with a remainder, so there are 3 reads, the last of 10000 - 8192 = 1808 bytes.
			if(totalSize % 4096 == 0){
				oneLoopTime = totalSize / 4096;
			}else{
				oneLoopTime = totalSize / 4096 + 1;
			}
			int tempLength = 0;
			for(int i=0;i<oneLoopTime;i++){
				// Cancellation is checked before each block, so a stop takes effect within 4096
				// bytes.
				if(isTaskCancelled(task)){
	            		LogTools.d("--outForMultipartEntity--", "isTaskCancel:" +isTaskCancelled(task));
	            		return;
	            }
				// The last block gets a buffer sized to the remainder, so raf.read does not read
				// past endPos.
				if (i==oneLoopTime-1) {
					tempLength = (new Long(totalSize - i*4096).intValue());
					tmp = new byte[tempLength];
				}else{
					tempLength=4096;
				}
				raf.read(tmp);
				out.write(tmp,0,tempLength);
				out.flush();
			}
		}else{
			dataByte = sb.toString().getBytes();
			out = new BufferedOutputStream(conn.getOutputStream());
			out.write(dataByte);
		}
		//写结尾
		out.write(endTagBytes);
		out.flush();
		out.close();
		if (raf != null) {
			raf.close();
		}
	}
	
	/**
	 * Returns true for a paused BaseThread, an interrupted Thread or a cancelled AsyncTask. A null
	 * task or any other type counts as running.
	 */
	private static boolean isTaskCancelled(Object task){
    	if(task != null){
	    	if(task instanceof BaseThread && ((BaseThread)task).isPause()){
    			return true;
		    }else if (task instanceof Thread && ((Thread) task).isInterrupted()) {
				return true;
			}else if(task instanceof AsyncTask && ((AsyncTask)task).isCancelled()){
				return true;
			}
    	}
    	return false;
    }
}
