/*
 * Posts a multipart form to a URL on a background thread and reports to a Handler. It sends
 * progress 10, 20, 70 and 100 as the form is built, sent and read. It then sends UPLOAD_SUCCESS or
 * UPLOAD_FAILURE with a map holding "code" and "result". Each attempt builds its own HTTP client,
 * which trusts a certificate from the app's assets. A -1 status or a connect timeout is retried
 * once.
 */
package com.huawei.mjet.request.upload;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MPUploadTask extends AsyncTask<String, Integer, Map<String, Object>>{
    private Map<String,Object> formData;
    private Context context;
    private Handler handler;
    /**
     * 上传文件成功
     */
    public static final int UPLOAD_SUCCESS = 0x10000410;
    /**
     * 上传文件失败
     */
    public static final int UPLOAD_FAILURE = 0x10000411;
    /**
     * 上传文件进度
     */
    public static final int UPLOAD_PROGRESS = 0x10000412;
    
    protected MPUploadTask(Context context, Map<String,Object> formData, Handler handler) {
        this.formData = formData;
        this.context = context;
        this.handler = handler;
    }
    
    protected Map<String, Object> doInBackground(String... params) {
        // The map starts as a failure result: code 4936 with the try-later text. Only a 200 reply
        // overwrites both fields. Every other exit returns this default, except a second timeout,
        // which swaps in the timeout text.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", new Integer(4936));
        map.put("result", context.getText(CR.getStringsId(context,"mjet_try_later")));
        publishProgress(10);
        // Each budget starts at 2. The first decrement leaves 1 and the loop runs again. The
        // second decrement reaches 0 and stops it, so each failure kind allows two attempts in
        // all.
        int connectFailedNum = 2;  
        int timeOutNum = 2;  
        while(true){
            // A fresh client with 60-second connect and read timeouts is built for every attempt.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            HttpClient client = new DefaultHttpClient(httpParams);
            InputStream instream = null;
            // Registers an https scheme on port 443 that trusts caroot.cer from assets. If any
            // step throws, the error is only printed and the request goes ahead with the client's
            // default scheme registry.
            try {
                instream = context.getAssets().open("caroot.cer");
                CertificateFactory certificatefactory=CertificateFactory.getInstance("X.509");
                Certificate cert = certificatefactory.generateCertificate(instream);
                KeyStore trustStore = KeyStore.getInstance("PKCS12","BC");  
                trustStore.load(null, null);
                trustStore.setCertificateEntry("trust", cert);
                SSLSocketFactory sf = new SSLSocketFactory(trustStore);
                Scheme sch = new Scheme("https", sf, 443);
                client.getConnectionManager().getSchemeRegistry().register(sch);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if(instream != null){  
                        instream.close();  
                    } 
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
          try {
             String url = params[0];
             HttpPost post = new HttpPost(url);
             // Session cookie, device id, client version and language headers go on every upload.
             String cookie = Commons.getSSOCookie(context);
             post.addHeader("Cookie", cookie);
             post.addHeader("uuid",Commons.getPhoneUid(context));
             post.addHeader("client",Commons.getVersionValue(context));
             post.addHeader("lang", Commons.getLanguage(context));
             Iterator<Map.Entry<String, Object>> iterator = formData.entrySet().iterator();
             MultipartEntity requestEntity = new MultipartEntity();
             while (iterator.hasNext()) {
                 Map.Entry<String, Object> entry = iterator.next();
                 Object value = entry.getValue();
                 // Non-File values are cast to String. Any other type throws ClassCastException,
                 // which the catch below treats as a plain failure.
                 if (value instanceof File) {
                     FileBody fileBody = new FileBody((File) value);
                     requestEntity.addPart(entry.getKey(), fileBody);
                 } else {
                     StringBody body = new StringBody((String) value, Charset.forName("UTF-8"));
                     requestEntity.addPart(entry.getKey(), body);
                 }
             }
             post.setEntity(requestEntity);
             // Cancellation is checked only here, before sending. The task then returns null,
             // which onPostExecute ignores.
             if (isCancelled()) {
                return null;
             }else{
                publishProgress(20);
             }
             
             HttpResponse response = client.execute(post);
             int statusCode = response.getStatusLine().getStatusCode();
             LogTools.i("[---upload-----]","statusCode:" + statusCode);
             if (statusCode == 200) {
                 publishProgress(70);
                 // Any cookie from a successful response is stored before the body is read.
                 Commons.saveSSOCookie(context, response);
                 instream = response.getEntity().getContent();
                 BufferedReader bufferReader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                 StringBuffer sb = new StringBuffer();
                 String line = "";
                 // Lines are joined without separators, so line breaks in the body are dropped.
                 while ((line = bufferReader.readLine()) != null) {
                     sb.append(line);
                 }
                 bufferReader.close();
                 publishProgress(100);
                 Header[] headers = response.getAllHeaders();
                 boolean isEncoded = false;
                 // A header named encrypt with the value "Encrypted 1.0", both compared
                 // case-insensitively, sends the body through Commons.parseEncoded.
                 for(Header header : headers){
                     if(header.getName().equalsIgnoreCase("encrypt")&&header.getValue().equalsIgnoreCase("Encrypted 1.0")){
                        isEncoded = true;
                        break;
                     }
                 }
                 String result = sb.toString();
                 if(isEncoded){
                     result = Commons.parseEncoded(context,(String)result);
                 }
                 map.put("code",new Integer(statusCode));
                 map.put("result",result);
                 LogTools.i("[---upload-----]","result:" + result);
                 break;
             }else if(statusCode == -1){
                 connectFailedNum--;
                 if(connectFailedNum < 1){
                     break;
                 }
             } else {
                 break;
             }
        } catch (Exception e) {
             // Only ConnectTimeoutException is retried. Every other exception ends the loop with
             // the map as it stands.
             if(e instanceof ConnectTimeoutException){
                 timeOutNum -- ;
                 if(timeOutNum > 0){
                     continue;
                 }
                 e.printStackTrace();
                 map.put("result", context.getText(CR.getStringsId(context,"mjet_timeout")));
             }else{
                e.printStackTrace();
             }
             break;
        }finally{
            // This runs on continue and break alike, so each attempt releases its connections.
            client.getConnectionManager().shutdown();
        }
    }
        return map;
    }

    protected void onPostExecute(Map<String, Object> result) {  
        if (result == null) {  
            return;  
        } 
        if (isCancelled()) {
            return;
        }
        int status = (Integer) result.get("code");
        Message msg = new Message();  
        if(handler!=null){  
            // Only 200 counts as success. The same map goes in msg.obj either way, so the receiver
            // reads code and result from it.
            if(status == 200){
                msg.obj = result; 
                msg.what = UPLOAD_SUCCESS;  
                handler.sendMessage(msg);  
            }else{
                msg.obj = result; 
                msg.what = UPLOAD_FAILURE;  
                handler.sendMessage(msg);  
            }
        }  
        super.onPostExecute(result);  
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // context is cast to Activity, so a progress update throws ClassCastException if the task
        // was built with any other Context. Progress stops once the activity is finishing or the
        // task is cancelled.
        if (!((Activity) context).isFinishing() && !isCancelled()) {
            Message msg = new Message();  
            msg.obj = values[0];
            msg.what = UPLOAD_PROGRESS;
            if(handler!=null){  
                handler.sendMessage(msg);  
            }
        }
        super.onProgressUpdate(values);
    }
}
