/*
 * Uploads a form in two steps. A background RequestTokenThread fetches an auth token, and its
 * reply, delivered to a Handler made here, starts a FileUpload whose URL carries that token. The
 * caller's handler receives the final UPLOAD_SUCCESS, UPLOAD_FAILURE or UPLOAD_PROGRESS messages,
 * and token failures arrive as UPLOAD_FAILURE too.
 */
package com.huawei.mjet.request.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;

import java.net.URLEncoder;
import java.util.HashMap;

public class EDMFileUpload{
  private Context context;
  private ErrorInterface errorHandler;
  
  public EDMFileUpload(Context context){
      this.context = context;
      // Without an explicit error handler, an MPDealError on the same context handles error
      // replies from the token request.
      this.errorHandler = new MPDealError(this.context);
  }
  
  public EDMFileUpload(Context context,ErrorInterface errorHandler){
      this.context = context;
      this.errorHandler = errorHandler;
  }
  
public void upload(final String url, final HashMap<String,Object> params, final Handler handler) {
  
      // new Handler() binds to the calling thread's Looper, so upload must be called from a thread
      // that has one, such as the main thread.
      RequestTokenThread thread = new RequestTokenThread(context,new Handler(){
          public void handleMessage(Message msg) {
              // A token reply starts the upload. A failed token request reaches the caller as
              // UPLOAD_FAILURE with its code and result, as a failed upload does.
              if (msg.what == RequestTokenThread.FAILED_GET_TOKEN && handler != null) {
                  HashMap<String, Object> result = new HashMap<String, Object>();
                  result.put("code", msg.arg1);
                  result.put("result", msg.obj);
                  handler.sendMessage(handler.obtainMessage(MPUploadTask.UPLOAD_FAILURE, result));
              }
              if (msg.what == RequestTokenThread.SUCCESS_GET_TOKEN) {
                  String token = (String) msg.obj;
                  try {
                      // The token is URL-encoded because it becomes a query-string value.
                      token = URLEncoder.encode(token,"UTF-8");
                      FileUpload uploader = new FileUpload(context);
                      String urlrequest = url;
                      int i = url.indexOf("?");
                      
                      // Example: "/up" becomes "/up?X-Huawei-Auth=tok", while "/up?a=1" becomes
                      // "/up?a=1&X-Huawei-Auth=tok".
                      if (i != -1) {
                          urlrequest += "&";
                      }else {
                          urlrequest += "?";
                      }
                      
                      urlrequest+="X-Huawei-Auth="+token;
                      uploader.upload(urlrequest, params, handler);
                      
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  
              }
              super.handleMessage(msg);
          }
      },errorHandler);
      thread.start();
  }

}
