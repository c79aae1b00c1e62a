/*
 * Background service that uploads the stored crash log and clears it only when every upload
 * succeeds. Each start launches a worker thread that reads the log and posts it in 1500-character
 * chunks to ClientCrashLogServlet through sendChunk. Afterwards it empties the stored log if all
 * chunks were accepted, then stops itself for that start request.
 */
package com.huawei.mjet.crash;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.utility.MPUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogsendService extends Service {

	private String tag = "LogsendService";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		new Thread(){ // firing off a thread finish request
			@Override
			public final void run(){
				boolean mReturn = true;	
				String content = Commons.getCrashLog(LogsendService.this);
				try{
					// Example: 3200 characters are sent as chunks of 1500, 1500 and 200. A failed
					// chunk does not stop the loop, so later chunks are still sent.
					while(content.length() > 0){
						String part = "";
						if(content.length() > 1500){
							part = content.substring(0,1500);
							content = content.substring(1500);
						}else{
							part = content;
							content ="";
						}
						boolean result = sendChunk(part);
						if(!result) mReturn = false;
					}
					// Saving an empty string clears the stored log. If any chunk failed, the whole
					// log is kept and sent again on the next start.
					if(mReturn)
						Commons.saveCrashFile("", "w3_crash_log",LogsendService.this);
				}catch(Exception e){
					e.printStackTrace();
				}
				// stopSelf(startId) stops the service only if this is the most recent start
				// request.
				LogsendService.this.stopSelf(startId);
			}
		}.start();

		// If the system kills the service, it is not restarted to finish the upload.
		return START_NOT_STICKY;
	}
	
	private boolean sendChunk(String part){
		
		boolean isSuccess = false;
		Map<String, String> sendParameters = new HashMap<String, String>();
		sendParameters.put("errorLog", part);
		// Uses the same proxy-plus-mode path pattern as the other servlet URLs.
		String url = MPUtility.getProxy(LogsendService.this)
				+ (Commons.isUniportal(LogsendService.this) ? "/m/uniportal/service" : "/m/Service") + "/ClientCrashLogServlet";
		LogTools.i(tag,"URL:"+url);
		if(sendParameters != null && sendParameters.size() != 0){
			Map<String,Object> uploadRes = MPHttpRequest.requestPost(LogsendService.this, url, sendParameters);
			// A missing "code" entry makes the unboxing throw. That exception goes up to the catch
			// block in run.
			int uploadResCode = (Integer) uploadRes.get("code");
			LogTools.i(tag,"response code:"+uploadResCode);
			String uploadResMsg = (String) uploadRes.get("result");
			if(uploadResCode == 200){
				JSONObject uploadResJson = Commons.parseResult(LogsendService.this, uploadResMsg);
				LogTools.i(tag,"response:"+uploadResJson);
				try {
					// Success needs an "errorInfo" key whose value is JSON null, plus an
					// "errorMsg" key. If "errorMsg" is missing, getString throws, which is caught
					// here, so the result stays false.
					if(uploadResJson.has("errorInfo")&&
							uploadResJson.isNull("errorInfo")&&uploadResJson.getString("errorMsg")!=null){
						isSuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				isSuccess = false;
			}
		}else{
			isSuccess = false;
		}
		return isSuccess;
	
	}
}
