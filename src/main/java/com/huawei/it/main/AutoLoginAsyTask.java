/*
 * Extends the library auto-login task so that a successful login also needs a permission
 * ("purview") lookup. The result string from the base task is checked on the background thread. On
 * success the purview is fetched for the current user and cached in shared preferences; if the
 * lookup fails, cookies are cleared and the result is replaced. The final string is handed to an
 * optional callback after the base class's own post-execute handling.
 */
package com.huawei.it.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.huawei.it.utils.WebServiceUtil;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.login.AutoLoginTask;
import com.huawei.mjet.utility.MPUtility;

public class AutoLoginAsyTask extends AutoLoginTask
{
	private Context context;
	private AutoLoginAsyTaskCallBack callBack;
	/**
	 * Receives the final result string on the thread that runs onPostExecute, including the
	 * "purview failed" value set below.
	 */
	public interface AutoLoginAsyTaskCallBack{
		void onLoginResultCallBack(String result);
	}
	public AutoLoginAsyTask(Context context, Handler loginSuccHandler) 
	{
		super(context, loginSuccHandler);
		this.context = context;
	}
	/**
	 * Unlike the two-argument constructor, this one sets callBack; without it the result is not
	 * forwarded.
	 */
	public AutoLoginAsyTask(Context context, Handler loginSuccHandler,AutoLoginAsyTaskCallBack callBack){
		super(context,loginSuccHandler);
		this.context = context;
		this.callBack = callBack;
	}
	@Override
	protected String doInBackground(Boolean... arg0) 
	{
		String result = super.doInBackground(arg0);
		if("successed".equalsIgnoreCase(result))
		{
			String purview = WebServiceUtil.getLoginPurview(context, null, MPUtility.getCurrentUser(context));
			// A null purview, or one ending in "error", is treated as failure.
			if(purview != null && !purview.endsWith("error"))
			{
				SharedPreferences sp = context.getSharedPreferences("mjet_preferences", Context.MODE_APPEND);
				 SharedPreferences.Editor editer = sp.edit();
				 editer.putString("user_purview", purview);
				 editer.commit();
			}
			else
			{
				// Clearing cookies and rewriting the result turns a successful base login into a
				// failure when no purview is available.
				Commons.clearCookies(context,true);
				result = "purview failed";
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(callBack!=null){
			callBack.onLoginResultCallBack(result);
		}
	}

}
