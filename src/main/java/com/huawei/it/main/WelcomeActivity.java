/*
 * Splash screen that prepares local storage and then routes the user after 3000 ms. It creates the
 * data and report directories and opens the database once on a worker thread. It then checks for a
 * remembered user and password to choose between the main screen and the login screen. Both routes
 * post a delayed runnable on the shared handler. onDestroy clears that handler so no pending jump
 * fires after the activity is gone. The back key is swallowed so the splash cannot be dismissed.
 */
package com.huawei.it.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBHelper;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.utils.LogUtil;
import com.huawei.mjet.utility.MPUtility;

import java.io.File;

/**
 * 欢迎界面，通过Handler延时，
 * 如果用户没有登录过，直接进入登录界面，否则直接进入主界面
 *
 */
public class WelcomeActivity extends Activity{

	private App app;
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The window feature and fullscreen flag are set before setContentView, which window
		// features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		app = (App)getApplication();
		/*创建本地保存文件*/
		File file = new File(AppConfig.FILEPATH);
		if(!file.exists()){
			// mkdirs creates missing parents of FILEPATH. REPORTPATH below uses mkdir, which
			// creates only the last directory level.
			file.mkdirs();
		}
		
		file = new File(AppConfig.REPORTPATH);
		if(!file.exists()){
			file.mkdir();
		}
		
		initDataBase();
		Configuration localConfiguration = getResources().getConfiguration();
		String lang = localConfiguration.locale.getLanguage();
		LogUtil.v("WelcomeActivity", "..."+lang);
		if(checkLoginUser())
			jumpToMain(3000);
		else
			jumpToLogin(3000);
	}
	
	private void initDataBase(){
		// Opens and closes the database once on a background thread, so any setup the helper does
		// on first open runs off the main thread. Elapsed milliseconds are logged, and errors are
		// only printed.
		new Thread(){
			@Override
			public void run() {
				try{
					long  start = System.currentTimeMillis();
					SQLiteDBHelper sqliteDBDbHelper=new SQLiteDBHelper(WelcomeActivity.this);
					SQLiteDatabase db = sqliteDBDbHelper.getReadableDatabase();
					db.close(); 
					long end = System.currentTimeMillis(); 
					LogUtil.d("WelcomeActivity", "数据库初始化完成。。。。。"+(end - start));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	private boolean checkLoginUser(){
		String curUser = MPUtility.getCurrentUser(this);
		// The current user is stored on the application object even when the check fails.
		app.username = curUser;
		SharedPreferences sp = getSharedPreferences(
				"mjet_preferences", MODE_APPEND);
		String userPass = sp.getString("user_password", "");
		
		// A missing "user_password" key reads as "", so only a non-null user with a non-blank
		// saved password counts as logged in.
		if(curUser == null ||userPass==null || userPass.trim().length()==0) return false;
		return true;
	}
	
	private void jumpToMain(long seconds){
		handler.postDelayed(runable, seconds);
	}
	
	private void jumpToLogin(long seconds){
		handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				 Intent in = new Intent();
				 // Passes login_not_force as false to LoginActivity.
				 in.putExtra("login_not_force",false);
				 in.setClass(WelcomeActivity.this, LoginActivity.class);
				 startActivity(in);
				 finish();
				 overridePendingTransition(R.anim.fade_enter, R.anim.hold);
			}
		}, seconds);
	}
	
	Runnable runable = new Runnable(){
		@Override
		public void run()
		{
			 
			 Intent in = new Intent(WelcomeActivity.this , MainActivity.class);
			 startActivity(in);
			 finish();
			 overridePendingTransition(R.anim.fade_enter, R.anim.hold);
		}
	};
	
	@Override
	protected void onDestroy(){
		// A null token removes every pending callback, including both delayed jumps.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = false;
		// Back is consumed during the splash; other keys use the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			result = true;
		else
			result = super.onKeyDown(keyCode, event);
		return result;
		
	}
}
