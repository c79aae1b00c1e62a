/*
 * Runs a background login with stored credentials and reports the outcome to a Handler.
 * doInBackground calls login, which reads the AES-encrypted user name and password from
 * preferences and decrypts them. Unless the SSO cookie already holds a token, it RSA-encrypts them
 * and posts them to the login URL. onPostExecute turns the resulting string into a success or
 * failure message, and any exception in login makes the result "failed".
 */
package com.huawei.mjet.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.encode.MPEncode;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.utility.MPUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AutoLoginTask extends AsyncTask<Boolean, Integer, String> {
	
	/**
	 * Message what codes sent to the handler for success and failure.
	 */
	public static final int AUTO_LOGIN_SUCESSED = 268436753;	
	public static final int AUTO_LOGIN_UNSUCESSED = 268436752;
	
	private Context context;	
	private Handler handler;

	public AutoLoginTask(Context context , Handler handler) {
		this.context = context;		
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Boolean... params) {
		String loginResult = "failed";
		try {
			loginResult = login(params[0]);
		} catch(Exception e) {
			e.printStackTrace();			
		}
		return loginResult;		
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Nothing is reported when the context is null or is an Activity that is finishing.
		if (context != null && !(((context instanceof Activity) && ((Activity)context).isFinishing()))) {
			if ("successed".equalsIgnoreCase(result)) {
				if(handler != null){
					handler.sendEmptyMessage(AUTO_LOGIN_SUCESSED);
				}
			} else {
				// Auto login failed
				if(handler != null){
					// The failure reason string travels in obj; without a handler the login screen
					// is opened instead.
					Message mssg = new Message();
					mssg.what = AUTO_LOGIN_UNSUCESSED;
					mssg.obj = result;
					handler.sendMessage(mssg);
				} else {
					MPUtility.openLogin(context, null);                                              
				}
			}
	    }
	}
	
	/**
	 * Returns "successed", an error text from the server, "login failed", "username or password is
	 * null" or the default "failed". The default also covers non-200 replies and replies that
	 * match no case.
	 */
	private synchronized String login(boolean isForce) throws Exception {
		String rsp = "failed";
		String hUid = null;
		String hPassword = null;
		
		SharedPreferences sp = context.getSharedPreferences("mjet_preferences",
                Activity.MODE_APPEND);
		String aesUid = sp.getString("user_name", "");
        String aesPassword = sp.getString("user_password", "");
        
        String aesKey = Commons.getAESKey(context);
        if("".equals(aesUid) || "".equals(aesPassword) ||
        		aesKey== null || "".equals(aesKey)){
        	rsp = "username or password is null";
        } else{
        	// No request is made when the SSO cookie already holds w3Token, unless isForce is set;
        	// rsp is then "successed".
        	boolean isNeedAutoLogin = !Commons.getSSOCookie(context).contains("w3Token");
    		if(isNeedAutoLogin || isForce){
        		String uid = MPEncode.getAESDecryptLocal(aesKey, aesUid);
        		String pwd = MPEncode.getAESDecryptLocal(aesKey, aesPassword);
    			// The stored login key string carries a three-character prefix.
    			try {
    				// If reading the key or encrypting fails, hUid and hPassword stay null and the
    				// request is still sent with them.
    				String keyId = context.getString(CR.getStringsId(context, 
    						"mjet_login_key")).substring(3);
        			hUid = MPEncode.getRSAEncrypt(Commons.getKnow(keyId),uid);
        			hPassword = MPEncode.getRSAEncrypt(Commons.getKnow(keyId),pwd);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			HashMap<String, String> params = new HashMap<String, String>();  
   	    		params.put("uid", hUid);		        	    		
   	    		params.put("password", hPassword); 
   	    		params.put("ignore", "1");
   	    		params.put("lang", Commons.getLanguage(context));                 	    		
   	    		// For example, model X1 on release 9 gives android_X1_9.
   	    		params.put("device_name", "android_" + android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE);                   	    		
   	    		if(Commons.getAESKey(context) == null || "".equals(Commons.getAESKey(context))){
	    			//Send client need aesKey to server when do login request firstly.
	    			params.put("need", "1");
	    		} 
        		Map<String, Object> loginResult = MPHttpRequest.requestPost(context, ServiceUrl.getLoginUrl(context), params);
    			if(200 == (Integer)loginResult.get("code")){
    				Map headerMap = (Map)loginResult.get("httpRequest_response_key");
        			String resultMsg =(String)loginResult.get("result");        			
		    		LogTools.d("--AutoLoginTask--", "result:"+resultMsg);
		    		// The response headers decide the flag passed to parseResult for reading the
		    		// body.
		    		boolean isE = Commons.isResponseEncoded(headerMap);
		    		JSONObject result = Commons.parseResult(context,resultMsg, isE);
		    		// A reply whose only key is errorInfo has its text returned. Otherwise a
		    		// missing login key makes getString throw, which doInBackground turns into
		    		// "failed".
		    		if(result.has("errorInfo") && result.get("errorInfo") != null && result.length() == 1){
		                rsp = result.getString("errorInfo");
		            } else if("successed".equalsIgnoreCase(result.getString("login"))){
		            	rsp = "successed";
		            }else if(result.getString("login") != null && "failed".equals(result.getString("login").toString())){
		            	rsp="login failed";
		            }
        		} 
        	} else {
        		rsp = "successed";
        	}
        }		
		return rsp;
	}
}
