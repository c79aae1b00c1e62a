/*
 * Handles any crash in the app: it shows a notice, may store the crash text, restarts the main
 * screen and then ends the process. The constructor registers the instance as the process-wide
 * default uncaught-exception handler, so only one handler is active at a time. The toast and the
 * save run on their own looper thread, and the crashing thread waits two seconds before restarting
 * and exiting.
 */
package com.huawei.mjet.crash;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;

/**
 * 崩溃异常捕获 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	String tag = "CrashHandler";
	Activity activity;
	
	public CrashHandler(Activity mactivity) {
		activity = mactivity;
		// 设置该CrashHandler为系统默认的
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		LogTools.i(tag, "uncaughtException");
		// A null Throwable skips the toast and the save, but the restart and exit below still run.
		if (ex != null) {
		// 错误信息
		final String crashInfo = ex.getLocalizedMessage() + "----------------" + ex.getMessage()
				+ "---------------" + Log.getStackTraceString(ex);
		//弹出Toast提示用户,此步骤单独启动一个线程
		new Thread(){
		@Override
		public final void run(){
		 // A thread needs a Looper before it can show a Toast. Looper.loop then blocks and keeps
		 // this thread alive until the process exits.
		 Looper.prepare();
		 Toast.makeText(activity, activity.getString(CR.getStringsId(activity,"mjet_program_error")), Toast.LENGTH_LONG).show();
		 String crashResult = crashInfo;
		 boolean sendlog = Commons.isSendCrash(activity, "auto_logosend"); 
		 LogTools.i(tag,"does open sendLog:"+sendlog);
		 // The crash text is saved only when the "auto_logosend" setting reports true.
		 if(crashResult !=null && crashResult.length()>0 && sendlog){
		 Commons.saveCrashFile(crashResult, "w3_crash_log",activity);
		 }
		 Looper.loop();
		}
		}.start();
		}
		// Nothing waits for the worker thread itself; the save simply gets this fixed two-second
		// window before the process is ended.
		try {
			 //延迟两秒,以防止错误信息未保存就直接退出
			 Thread.sleep(2000);
			 } catch (InterruptedException e) {
			 e.printStackTrace();
			 }
		 //重新启动主界面
		 Intent intent=new Intent();
		 	String pkgName = activity.getPackageName(); 
		 	// The target class name is the package name followed by ".MainActivity", so that class
		 	// must exist in the app package.
		 	intent.setComponent(new ComponentName(activity,pkgName+".MainActivity" ));
		 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    activity.startActivity(intent);
		    //退出程序
			System.exit(1);
			activity.finish();
	}
}
