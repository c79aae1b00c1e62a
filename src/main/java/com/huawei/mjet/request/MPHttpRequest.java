/*
 * Static HTTP helpers built around getConnectionForUrl, which opens a connection with optional
 * proxy, TLS, 60-second timeouts and the SSO cookie plus client headers. requestPost, requestGet
 * and requestAttachment each start a result map with "code" 4936 and the try-later text. They then
 * retry until they get a response code. requestPost and requestGet hand the connection to
 * readResponse, which saves the SSO cookie and stores the body and headers. requestAttachment
 * either reads a JSON body or streams the body into a file, and a monitor object can cancel it.
 */
package com.huawei.mjet.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MPHttpRequest
{

  /**
   * Builds the connection without connecting, so callers can still set the method, output flag and
   * body. The SSO cookie, device uuid, client version, language and mjet version are sent as
   * request headers.
   */
  public static HttpURLConnection getConnectionForUrl(Context context, String urlString)
    throws IOException, KeyManagementException, NoSuchAlgorithmException
  {
    URL url = new URL(urlString);
    HttpURLConnection loHttpConnection = null;
    Proxy loProxy = null;
    ConnectivityManager loCM = (ConnectivityManager)context.getSystemService("connectivity");
    NetworkInfo loNetworkInfo = loCM.getActiveNetworkInfo();
    // Type 0 is ConnectivityManager.TYPE_MOBILE. Only a mobile network whose extra info is "cmwap"
    // is a candidate for the system default proxy.
    if ((loNetworkInfo.getType() == 0) && ("cmwap".equals(loNetworkInfo.getExtraInfo())))
    {
      String address = android.net.Proxy.getDefaultHost();
      int port = android.net.Proxy.getDefaultPort();
      Boolean isOpenProxy = Commons.isUseOpenProxy(context);
      // The proxy is used only if the system reports a host and a port other than -1 and Commons
      // enables it. Otherwise the connection goes direct.
      if ((address != null) && (port != -1) && (isOpenProxy.booleanValue()))
      {
        InetSocketAddress inetAddress = new InetSocketAddress(address, port);
        Proxy.Type proxyType = Proxy.Type.HTTP;
        loProxy = new Proxy(proxyType, inetAddress);
      }
    }
    if (url.getProtocol().toLowerCase().equals("https")) {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key and trust managers make the TLS context use the platform defaults, so the server
      // certificate is checked against the system trust store.
      sslContext.init(null, null, new SecureRandom());
      if (loProxy != null)
        loHttpConnection = (HttpsURLConnection)url.openConnection(loProxy);
      else
        loHttpConnection = (HttpsURLConnection)url.openConnection();
      ((HttpsURLConnection)loHttpConnection).setSSLSocketFactory(sslContext.getSocketFactory());
    } else {
      if (loProxy != null)
        loHttpConnection = (HttpURLConnection)url.openConnection(loProxy);
      else {
        loHttpConnection = (HttpURLConnection)url.openConnection();
      }
    }
    if (loHttpConnection != null) {
      loHttpConnection.setDoInput(true);
      loHttpConnection.setConnectTimeout(60000);
      loHttpConnection.setReadTimeout(60000);

      String sso_coodie = Commons.getSSOCookie(context);
      loHttpConnection.setRequestProperty("Cookie", sso_coodie);

      loHttpConnection.setRequestProperty("uuid", Commons.getPhoneUid(context));
      loHttpConnection.setRequestProperty("client", Commons.getVersionValue(context));

      loHttpConnection.setRequestProperty("lang", Commons.getLanguage(context));

      loHttpConnection.setRequestProperty("mjet", Commons.getMjetVersion());
    }

    return loHttpConnection;
  }

  /**
   * Returns null for an empty url. Otherwise it returns the map, whose "code" is the HTTP status
   * on success and stays 4936 when no status was obtained.
   */
  public static HashMap<String, Object> requestPost(Context context, String url, Map<String, String> params)
  {
    if (url.length() == 0) {
      return null;
    }
    HttpURLConnection huc = null;
    HashMap httpRequestResultMap = new HashMap();
    httpRequestResultMap.put("code", new Integer(4936));
    httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_try_later")));

    int times = 0;
    int timeoutTimes = 0;
    int connect_flag = 0;
    // Response codes of -1 and socket timeouts are counted separately, two of either kind ending
    // the loop, so at most three attempts are made. For example, the sequence -1, timeout, -1
    // stops on the third attempt and keeps the default try-later text.
    while (true) {
      try {
        // Connectivity is checked again before each attempt, so a lost network ends the retries
        // with the network-alert text.
        if (!Commons.getConnectivityIsAvailable(context)) {
          httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_network_alert")));
          return httpRequestResultMap;
        }
        huc = getConnectionForUrl(context, url);
        huc.setRequestMethod("POST");
        huc.setDoOutput(true);
        huc.setUseCaches(false);
        if (params != null)
        {
          byte[] data = encodeParams(params);
          // Content-Length must be set before getOutputStream, because request headers can no
          // longer change once the connection has started writing.
          huc.setRequestProperty("Content-Length", String.valueOf(data.length));
          DataOutputStream dos = new DataOutputStream(huc.getOutputStream());
          dos.write(data, 0, data.length);
          dos.flush();
          dos.close();
        }
        huc.connect();
        try {
          connect_flag = huc.getResponseCode();
        } catch (Exception e) {
          if ((e instanceof EOFException)) {
            connect_flag = huc.getResponseCode();
          }

        }

        // Any real status, including 4xx or 5xx, stops the retries and is stored as "code". The
        // body is then read by readResponse.
        if (-1 != connect_flag) {
          httpRequestResultMap.put("code", new Integer(connect_flag));
          break;
        }
        times++;
        huc.disconnect();
        if (times >= 2) {
          return httpRequestResultMap;
        }
        huc = null;
      }
      catch (Exception e)
      {
        if ((e instanceof SocketTimeoutException)) {
          timeoutTimes++;
          if (huc != null) {
            huc.disconnect();
            huc = null;
          }
          if (timeoutTimes < 2)
            continue;
          httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_timeout")));
          return httpRequestResultMap;
        }
        // Exceptions other than a socket timeout are not retried. The result becomes
        // "ExceptionClass:message" with the default code.
        e.printStackTrace();
        httpRequestResultMap.put("result", e.getClass().getName() + ":" + e.getMessage());
        LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));

        return httpRequestResultMap;
      }
    }
    return readResponse(context, huc, httpRequestResultMap);
  }

  /**
   * Builds an ampersand-joined form body. Keys go in raw and values are URL-encoded as UTF-8, so
   * {a="x y"} gives "a=x+y". If encoding fails the raw value is used. An empty map yields zero
   * bytes.
   */
  private static byte[] encodeParams(Map<String, String> params)
  {
    StringBuffer buffer = new StringBuffer();
    for (Map.Entry string : params.entrySet()) {
      buffer.append(((String)string.getKey()).toString());
      buffer.append("=");
      try {
        buffer.append(URLEncoder.encode(((String)string.getValue()).toString(), "UTF-8"));
      } catch (Exception e) {
        e.printStackTrace();
        buffer.append(((String)string.getValue()).toString());
      }
      buffer.append("&");
    }
    // Drops the trailing ampersand that the loop appends after every pair.
    if (buffer.length() > 0) {
      buffer.deleteCharAt(buffer.length() - 1);
    }
    return buffer.toString().getBytes();
  }

  /**
   * Works like requestPost, but the parameters go into the query string built by buildUrl and no
   * body is written.
   */
  public static HashMap<String, Object> requestGet(Context context, String url, Map<String, String> params)
  {
    if (url.length() == 0) {
      return null;
    }
    int times = 0;
    int timeoutTimes = 0;
    int status = 0;
    HttpURLConnection huc = null;
    HashMap httpRequestResultMap = new HashMap();
    httpRequestResultMap.put("code", new Integer(4936));
    httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_try_later")));
    while (true) {
      try {
        if (!Commons.getConnectivityIsAvailable(context)) {
          httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_network_alert")));
          return httpRequestResultMap;
        }
        // The URL is rebuilt on each attempt. An encoding failure lands in the general exception
        // branch and ends the request.
        String temp = buildUrl(url, params);
        huc = getConnectionForUrl(context, temp);
        if (Build.VERSION.SDK_INT <= 13)
          huc.setDoOutput(true);
        huc.setRequestMethod("GET");
        huc.connect();
        try {
          status = huc.getResponseCode();
        } catch (Exception e) {
          if ((e instanceof EOFException)) {
            status = huc.getResponseCode();
          }

        }

        if (status != -1) {
          httpRequestResultMap.put("code", new Integer(status));
          break;
        }
        times++;
        huc.disconnect();
        if (times >= 2) {
          return httpRequestResultMap;
        }
        huc = null;
      }
      catch (Exception e)
      {
        if ((e instanceof SocketTimeoutException)) {
          timeoutTimes++;
          if (huc != null) {
            huc.disconnect();
            huc = null;
          }
          if (timeoutTimes < 2)
            continue;
          httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_timeout")));
          return httpRequestResultMap;
        }
        e.printStackTrace();
        httpRequestResultMap.put("result", e.getClass().getName() + ":" + e.getMessage());
        LogTools.w("--MPHttpRequest--", Log.getStackTraceString(e));

        return httpRequestResultMap;
      }
    }
    return readResponse(context, huc, httpRequestResultMap);
  }

  private static String buildUrl(String url, Map<String, String> params)
    throws UnsupportedEncodingException
  {
    StringBuffer buffer = new StringBuffer(url);
    if (params != null) {
      if (buffer.indexOf("?") < 0) {
        buffer.append("?");
      }

      Object[] keys = params.keySet().toArray();
      int len = keys.length;
      for (int i = 0; i < len; ++i) {
        String _key = (String)keys[i];
        buffer.append(URLEncoder.encode(_key, "UTF-8"));
        buffer.append("=");
        String _value = (String)params.get(keys[i]);
        buffer.append(URLEncoder.encode(_value, "utf-8"));
        // The separator goes between pairs only, so the last pair has no trailing ampersand.
        if (i != len - 1) {
          buffer.append("&");
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Expects a connection that already has a response code, with the caller's map already holding
   * that code.
   */
  private static HashMap<String, Object> readResponse(Context context, HttpURLConnection huc, HashMap<String, Object> httpRequestResultMap)
  {
    InputStream iis = null;
    // The SSO cookie is saved before the body is read, so the cookie is stored even if reading
    // fails.
    Commons.saveSSOCookie(context, huc);
    StringBuffer buffer = new StringBuffer();
    BufferedReader br = null;
    try {
      // HttpURLConnection throws from getInputStream for error statuses such as 404. In that case
      // "code" keeps the status and "result" gets the exception text.
      iis = huc.getInputStream();
      if (iis != null) {
        br = new BufferedReader(new InputStreamReader(iis));
        String line;
        // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
        while ((line = br.readLine()) != null)
          buffer.append(line);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      httpRequestResultMap.put("result", e.getClass().getName() + ":" + e.getMessage());
      LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));

      return httpRequestResultMap;
    }
    finally
    {
      // A failure while closing returns from the finally block, which replaces whatever the try or
      // catch would have returned.
      try
      {
        if (br != null) {
          br.close();
        }
        huc.disconnect();
      } catch (Exception e2) {
        e2.printStackTrace();
        httpRequestResultMap.put("result", e2.getClass().getName() + ":" + e2.getMessage());
        LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e2));

        return httpRequestResultMap;
      }
    }

    String result = buffer.toString();

    // When Commons reports the headers as marking an encoded response, the joined body is decoded
    // through Commons.parseEncoded before it is stored.
    Map<String, List<String>> header = huc.getHeaderFields();
    if (Commons.isResponseEncoded(header)) {
      result = Commons.parseEncoded(context, result);
    }
    httpRequestResultMap.put("result", result);

    httpRequestResultMap.put("httpRequest_response_key", header);
    return httpRequestResultMap;
  }

  /**
   * Same as the full overload with no monitor, so the download cannot be cancelled.
   */
  public static HashMap<String, Object> requestAttachment(Context context, String url, Map<String, String> params, File savedFile, FileDownloadDelegate delegate)
  {
    return requestAttachment(context, url, params, savedFile, delegate, null);
  }

  /**
   * Returns null for an empty url or when the monitor reports cancellation. Otherwise it returns
   * the same map shape as the other requests, plus "fileSize" when a known length was fully read.
   */
  public static HashMap<String, Object> requestAttachment(Context context, String url, Map<String, String> params, File savedFile, FileDownloadDelegate delegate, Object monitor)
  {
    if (url.length() == 0) {
      return null;
    }
    HashMap httpRequestResultMap = new HashMap();
    httpRequestResultMap.put("code", new Integer(4936));
    httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_try_later")));
    HttpURLConnection huc = null;
    int times = 0;
    int timeoutTimes = 0;
    while (true) {
      try {
        // Cancellation is checked before every attempt, so an interrupted thread or cancelled task
        // stops further retries.
        if (isCancelled2(monitor)) {
          return null;
        }
        if (!Commons.getConnectivityIsAvailable(context)) {
          httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_network_alert")));
          return httpRequestResultMap;
        }
        huc = getConnectionForUrl(context, url);
        if (Build.VERSION.SDK_INT <= 13)
          huc.setDoOutput(true);
        huc.setRequestMethod("POST");
        int status = 0;
        // Unlike requestPost, no Content-Length header is set before the body is written.
        if (params != null) {
          byte[] data = encodeParams(params);
          huc.getOutputStream().write(data, 0, data.length);
          huc.getOutputStream().flush();
          huc.getOutputStream().close();
        }
        huc.connect();
        status = huc.getResponseCode();

        // Unlike the other requests, "code" is not set here. It is filled in from the response
        // after the loop.
        if (-1 != status)
          break;
        times++;
        huc.disconnect();
        huc = null;
        if (times >= 2) {
          return httpRequestResultMap;
        }
      } catch (Exception e) {
        // The first timeout falls through and the loop tries again. The second returns the timeout
        // text.
        if ((e instanceof SocketTimeoutException)) {
          timeoutTimes++;
          if (huc != null) {
            huc.disconnect();
            huc = null;
          }
          if (timeoutTimes >= 2) {
            httpRequestResultMap.put("result", context.getText(CR.getStringsId(context, "mjet_timeout")));
            return httpRequestResultMap;
          }
        } else {
          e.printStackTrace();
          httpRequestResultMap.put("result", e.getClass().getName() + ":" + e.getMessage());
          LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));

          return httpRequestResultMap;
        }
      }
    }

    Commons.saveSSOCookie(context, huc);

    InputStream iis = null;
    OutputStream fos = null;
    String result = "";
    BufferedReader br = null;
    int code = 0;
    try {
      code = huc.getResponseCode();
      iis = huc.getInputStream();
      boolean isEncoded = Commons.isResponseEncoded(huc.getHeaderFields());
      String format = huc.getHeaderField("format");
      // The format header is decoded first when the response is marked as encoded. A value of
      // "json" in any letter case means the server sent a JSON reply, not file content.
      boolean isJson = "json".equalsIgnoreCase(isEncoded ? Commons.parseEncoded(context, format) : format);
      if (isJson) {
        // 10086 replaces the HTTP status so callers can tell a JSON reply, whose text is in
        // "result", from a saved file.
        code = 10086;
        StringBuffer buffer = new StringBuffer();
        br = new BufferedReader(new InputStreamReader(iis));
        String line;
        while ((line = br.readLine()) != null) {
          buffer.append(line);
        }
        result = buffer.toString();
      } else if (iis != null) {
        // Opening the file output stream creates or overwrites savedFile.
        fos = new FileOutputStream(savedFile);
        int fileSize = huc.getContentLength();
        // The body is copied in chunks of 4096 bytes. count tracks the bytes written so far, to
        // compare against the Content-Length.
        byte[] buf = new byte[4096];
        int ch = -1;
        long count = 0L;
        try {
          while (true)
          {
            ch = iis.read(buf);
            if (ch == -1) {
              break;
            }
            // streams are closed in the finally block below
            if (isCancelled2(monitor)) {
              return null;
            }
            count += ch;
            fos.write(buf, 0, ch);
            if ((delegate != null) && (fileSize != -1)) {
              // The percentage comes from the file's current size on disk. For example, 2048 bytes
              // written of 8192 gives 25.
              int value = (int)((float)(int)savedFile.length() / fileSize * 100.0F);
              if (!isCancelled2(monitor)) {
                delegate.downloadProgressed(value);
              }
            }

            // Once count equals a known fileSize, the size is stored under "fileSize" and reading
            // stops.
            if ((count != fileSize) && (fileSize != -1)) continue;
            httpRequestResultMap.put("fileSize", Integer.valueOf(fileSize));
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          httpRequestResultMap.put("result", e.getClass().getName() + ":" + e.getMessage());
          LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));

          return httpRequestResultMap;
        }
        fos.flush();
      }
    } catch (IOException e) {
      e.printStackTrace();
      httpRequestResultMap.put("result", e.getClass().getName() + ":" + e.getMessage());
      LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e));

      return httpRequestResultMap;
    }
    finally
    {
      try {
        if (iis != null)
          iis.close();
        if (fos != null)
          fos.close();
        if (br != null)
          br.close();
        huc.disconnect();
      }
      catch (IOException e1) {
        e1.printStackTrace();
        httpRequestResultMap.put("result", e1.getClass().getName() + ":" + e1.getMessage());
        LogTools.e("--MPHttpRequest--", Log.getStackTraceString(e1));

        return httpRequestResultMap;
      }
    }
    // For a file download "result" stays the empty string, and "code" is the HTTP status read
    // before the body.
    Map<String, List<String>> map = huc.getHeaderFields();
    httpRequestResultMap.put("result", result);
    httpRequestResultMap.put("code", Integer.valueOf(code));
    httpRequestResultMap.put("httpRequest_response_key", map);
    return httpRequestResultMap;
  }

  /**
   * Returns true only for an interrupted Thread or a cancelled AsyncTask. Null and any other
   * object never count as cancelled. Checking isInterrupted leaves the thread's interrupt flag
   * set.
   */
  private static boolean isCancelled2(Object monitor)
  {
    if (monitor != null) {
      if (((monitor instanceof Thread)) && (((Thread)monitor).isInterrupted()))
        return true;
      if (((monitor instanceof AsyncTask)) && (((AsyncTask)monitor).isCancelled())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Receives download progress as a percentage, once per chunk, only when the Content-Length is
   * known and the monitor has not cancelled.
   */
  public static abstract interface FileDownloadDelegate
  {
    public abstract void downloadProgressed(int progress);
  }

  static final class TrustAllManager
    implements X509TrustManager
  {
    public final void checkClientTrusted(X509Certificate[] cert, String auth)
      throws CertificateException
    {
    }

    public final void checkServerTrusted(X509Certificate[] cert, String auth)
      throws CertificateException
    {
    }

    public final X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }
}
