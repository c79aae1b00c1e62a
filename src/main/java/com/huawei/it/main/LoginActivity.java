/*
 * Runs the sign-in screen. It pre-fills the name and password fields from the "mjet_preferences"
 * store, builds a parameter map when the login button is pressed, and hands that map to the inner
 * LoginTask, which posts it to the login URL off the UI thread. The task stores the ms_login_flag
 * header value through Commons.saveAESKey and, when the result is "successed", fetches a purview
 * string. onPostExecute then saves the credentials and chooses one of three paths: the update
 * prompt, the expiry prompt, or MainActivity. The parameters field is shared by the click handler,
 * bindDev and doInBackground, so it must be filled before a task runs. The login_not_force extra
 * decides what back does and whether MainActivity is started.
 */
package com.huawei.it.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.configuration.FeaturesActivity;
import com.huawei.it.configuration.SettingActivity;
import com.huawei.it.custom.LoadingDialog;
import com.huawei.it.listener.CustomTextWatcher;
import com.huawei.it.model.App;
import com.huawei.it.utils.LanguageUtil;
import com.huawei.it.utils.WebServiceUtil;
import com.huawei.mjet.activity.MPActivity;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.encode.MPEncode;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.request.download.DownloadAndInstallApk;
import com.huawei.mjet.utility.MPUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MPActivity implements OnClickListener,OnFocusChangeListener  {
	/**
	 * Read from the "login_not_force" extra in onCreate, with false as the default. When true, the
	 * left button is shown, back just finishes, and a successful login finishes without starting
	 * MainActivity. It is also forwarded to the help and settings screens.
	 */
	boolean is_login_not_force=true;
	public static final String TAG = "LoginActivity";
	
	private Button loginBtn;
	private EditText userEdit;
	private ImageView userClearBtn;
	private EditText passEdit;
	private ImageView passClearBtn;
	private TextView textView;
	private  InputMethodManager imm;
	private ImageButton right_btn;
	private ImageButton left_btn;
	private TextView center_text;
	private SharedPreferences setting;
	private SharedPreferences.Editor editer;
	private String loginName;
	private String loginPwd;
	private String currentLang;
	/**
	 * Name saved at the last successful login. The click handler compares it with the typed name
	 * to decide whether "need"=1 is sent.
	 */
	private String currLoginName;
	App app;
	/**
	 * Rebuilt on every accepted login click and read by doInBackground. bindDev reuses it after
	 * removing "need", so binding depends on an earlier login click having filled it.
	 */
	private Map<String, String> parameters;  //存储者默认的参数
	/**
	 * Only one task is kept. A new request cancels the previous one, and both onDestroy and the
	 * loading dialog's cancel act on whatever this field holds at that moment.
	 */
	private LoginTask loginTask;
	/**
	 * Created by the first LoginTask constructor and reused by later tasks.
	 */
	LoadingDialog loadingDialog;
	/**
	 * Sends nothing when the trimmed name or password is empty; it shows the same toast and
	 * focuses the empty field instead. It also sends nothing when Commons.getAlertOfNetWork
	 * returns false.
	 */
	public OnClickListener confirmLoginBtn = new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
			imm.hideSoftInputFromWindow(loginBtn.getWindowToken(), 2);
			loginName = userEdit.getText().toString().trim();
			loginPwd = passEdit.getText().toString().trim();
			if("".equals(loginName)) {
				showToast(LoginActivity.this, getString(R.string.mjet_login_toast_text), 1);
				userEdit.requestFocus();
			}else if("".equals(loginPwd)) {
				showToast(LoginActivity.this, getString(R.string.mjet_login_toast_text), 1);
				passEdit.requestFocus();
			}else if(Commons.getAlertOfNetWork(LoginActivity.this)) {
				String encodedName = null;
				String encodedPwd = null;
				try {
					// The first three characters of the resource string are dropped, and the rest
					// goes through Commons.getKnow to give the key used for both values. If any of
					// these calls throws, the exception is swallowed and null is put under "uid"
					// or "password".
					String key=getString(R.string.mjet_login_key).substring(3);
					encodedName = MPEncode.getRSAEncrypt(Commons.getKnow(key), loginName);
					encodedPwd = MPEncode.getRSAEncrypt(Commons.getKnow(key), loginPwd);
				} catch (Exception e) {
					
				}
				parameters = new HashMap<String, String>();
				parameters.put("uid", encodedName);
				parameters.put("password", encodedPwd);
				//获取语言
				parameters.put("lang", Commons.getLanguage(LoginActivity.this));
				// For example, model "Pixel 7" on release "14" gives "android_Pixel 7_14".
				parameters.put("device_name", "android_" + Build.MODEL + "_" + Build.VERSION.RELEASE);

				// currLoginName is set in initData during onCreate, so it is never null here. On a
				// first login it is "", so any non-empty name adds "need"=1. The same happens
				// whenever no key is stored yet.
				if(!currLoginName.equals(loginName) || "".equals(Commons.getAESKey(LoginActivity.this))) {
					parameters.put("need", "1");
				}
				// 取消之前的任务
				if (null != loginTask)
					loginTask.cancel(true);
				
				// true selects login mode. The constructor shows the loading dialog before execute
				// is called.
				loginTask = new LoginTask(LoginActivity.this, true);
				loginTask.execute(ServiceUrl.getLoginUrl(LoginActivity.this));
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setNavigationBarVisiable(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		app= (App) getApplication();
		app.addActivity(this);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		is_login_not_force=getIntent().getBooleanExtra("login_not_force",false);
		// The extra must be read before initTopBar, which uses it for the left button. initData
		// must run after initView because it writes into the edit fields.
		initTopBar();
		initView();
		initData();
	}

	private void initView() {
		userEdit = (EditText) findViewById(R.id.user_edit);
		passEdit = (EditText) findViewById(R.id.pass_edit);
		// Gives the password field the default typeface instead of the monospace font Android
		// applies to password inputs, so it matches the name field.
		passEdit.setTypeface(Typeface.DEFAULT);
		userClearBtn = (ImageView) findViewById(R.id.user_clear_btn);
		passClearBtn = (ImageView) findViewById(R.id.pass_clear_btn);
		userClearBtn.setOnClickListener(this);
		passClearBtn.setOnClickListener(this);
		// Both clear buttons start hidden. The text watchers below and onFocusChange show each
		// button only while its field has focus and holds text.
		userClearBtn.setVisibility(View.GONE);
		passClearBtn.setVisibility(View.GONE);
		loginBtn = (Button) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(confirmLoginBtn);
		textView = (TextView) findViewById(R.id.login_help);
		textView.setOnClickListener(this);
		userEdit.setOnFocusChangeListener(this);
		passEdit.setOnFocusChangeListener(this);
		userEdit.addTextChangedListener(new CustomTextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0 && userEdit.hasFocus()) {
					userClearBtn.setVisibility(View.VISIBLE);
				} else {
					userClearBtn.setVisibility(View.GONE);
				}
			}
		});
		passEdit.addTextChangedListener(new CustomTextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0 && passEdit.hasFocus()) {
					passClearBtn.setVisibility(View.VISIBLE);
				} else {
					passClearBtn.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Called from onResume after the stored language is applied, so every label and hint follows
	 * it. The help text is wrapped in <u> so Html.fromHtml renders it underlined.
	 */
	private void initLanguage() {
		userEdit.setHint(R.string.mjet_login_username_hint);
		passEdit.setHint(R.string.mjet_login_pwd_hint);
		loginBtn.setText(R.string.mjet_login_text);
		Spanned sp = Html.fromHtml("<u>" + getString(R.string.help) + "</u>");
		textView.setText(sp);
	}

	/**
	 * Pre-fills nothing and focuses the name field when either the stored name or the key is
	 * empty. Otherwise the name is passed through MPEncode.getAESDecryptLocal and focus moves to
	 * the password field. The password is filled only when a stored value exists. A failure in
	 * either call is printed and leaves that field unchanged.
	 */
	private void initData() {
		setting = getSharedPreferences("mjet_preferences",Context.MODE_APPEND);
		editer = setting.edit();
		currLoginName = setting.getString("current_login_user", "");
		String aesUserName = setting.getString("user_name", "");
		String aesPwd = setting.getString("user_password", "");
		String AESKey = Commons.getAESKey(this);
		if(("").equals(aesUserName) || ("").equals(AESKey)) {
			userEdit.requestFocus();
		}else {
			try {
				userEdit.setText(MPEncode.getAESDecryptLocal(AESKey, aesUserName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			passEdit.requestFocus();
			if(!"".equals(aesPwd)) {
				try {
					passEdit.setText(MPEncode.getAESDecryptLocal(AESKey, aesPwd));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * When a non-empty, enabled EditText gains focus, the cursor moves to the end of its text. The
	 * switch then applies the same clear-button rule as the text watchers.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v instanceof  EditText){
			EditText editText=(EditText)v;
			if(editText.getText().length() > 0 && hasFocus && editText.isEnabled()) {
				editText.setSelection(editText.getText().length());
			}
		}
		switch(v.getId()) {
		case R.id.user_edit:
			if(userEdit.getText().length() > 0 && hasFocus) {
				userClearBtn.setVisibility(View.VISIBLE);
			} else {
				userClearBtn.setVisibility(View.GONE);
			}
			break;
		case R.id.pass_edit:
			if(passEdit.getText().length() > 0 && hasFocus) {
				passClearBtn.setVisibility(View.VISIBLE);
			} else {
				passClearBtn.setVisibility(View.GONE);
			}
			break;
		default:
			break;
			
		}
		
	}   

	/**
	 * The help link passes the same two extras as the settings button, then finishes this screen.
	 * Returning to login is left to the opened screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_clear_btn:
			userEdit.setText("");
			userEdit.requestFocus();
			break;
		case R.id.pass_clear_btn:
			passEdit.setText("");
			passEdit.requestFocus();
			break;
		case R.id.login_help:
			Intent in=new Intent(this, FeaturesActivity.class);
			in.putExtra("backCode", 274);
			in.putExtra("login_not_force", is_login_not_force);
			this.startActivity(in);
			this.finish();

			break;

		default:
			break;
		}
	}
    
	@Override
	protected void onResume() {
		currentLang = LanguageUtil.getLanguage(this);
		if (LanguageUtil.getLanguage(this) != null) {
			LanguageUtil.changeSystemLanguage(this,
					LanguageUtil.getLanguage(this));
		}
		initLanguage();
		Commons.saveLanguage(this, "en");
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		Commons.saveLanguage(this, currentLang);
		super.onPause();
	}

	private void initTopBar() {
		View view = this.findViewById(R.id.login_topbar_include);
		view.setBackgroundResource(R.drawable.mjet_nav_bg_blue);
		left_btn = (ImageButton) view.findViewById(R.id.topbar_left_btn);
		right_btn = (ImageButton) view.findViewById(R.id.topbar_right_btn);
		right_btn.setImageResource(R.drawable.mjet_setting);
        right_btn.setBackgroundResource(R.drawable.topbar_setting_bg);
		center_text = (TextView) view.findViewById(R.id.topbar_center_text);
		center_text.setText(R.string.app_name);
		if(is_login_not_force) {
			left_btn.setVisibility(View.VISIBLE);
		}else {
			left_btn.setVisibility(View.INVISIBLE);
		}
		right_btn.setVisibility(View.VISIBLE);
        // Left and right padding use login_padding_left, and top and bottom use login_padding_top.
        // getDimension returns float pixels, which the cast truncates.
        right_btn.setPadding((int)getResources().getDimension(R.dimen.login_padding_left),
        		(int) getResources().getDimension(R.dimen.login_padding_top), 
        		(int)getResources().getDimension(R.dimen.login_padding_left), 
        		(int)getResources().getDimension(R.dimen.login_padding_top));
		left_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens settings with the same backCode and flag as the help link, then finishes this
		// screen.
		right_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent in = new Intent(LoginActivity.this,SettingActivity.class);
				in.putExtra("backCode", 274);
				in.putExtra("login_not_force", is_login_not_force);
				LoginActivity.this.startActivity(in);
				finish();
			}
		});
	}
	/**
	 * Shown by back when login is forced. Confirming sends the user to the home screen, destroys
	 * the activities tracked by App, calls onTerminate and ends the process. Cancel only dismisses
	 * the dialog.
	 */
	private void showExitDialog(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.mjet_exitsystem_title)
		
		.setPositiveButton(
				R.string.mjet_alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						
						app.destoryAllActivity();
						app.onTerminate();
						
						System.exit(0);
					}
				}).setNegativeButton(R.string.mjet_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	/**
	 * Re-applies the Commons language after any configuration change, such as a rotation, so the
	 * system locale does not replace it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//强制改变语言
		MPUtility.changeSystemLanguage(this, Commons.getLanguage(this));
	}

	/**
	 * Cancels the pending task so its result is not handled for a destroyed screen. onPostExecute
	 * also returns early when the activity is finishing.
	 */
	@Override
	protected void onDestroy() {
		if(null!=app){
			app.removeActivity(this);
		}
		Commons.cancelAsyncTask(loginTask);
		super.onDestroy();
	}
	
	/**
	 * Consumes back. With a forced login it asks before exiting; otherwise it just finishes. Other
	 * keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(!is_login_not_force){
				showExitDialog();
			}else{
				finish();
			}
				return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Ids 3 and 6 report login errors and 4 and 5 report the binding result. Id 2 is an exit
	 * prompt that first saves the fields. Any other id returns null. The empty OK handlers rely on
	 * AlertDialog closing itself when a button is pressed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog = null;
		switch (id) {
		case 3:
			mDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.mjet_login_failed)
			.setPositiveButton(R.string.mjet_alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			break;
		case 4:
			mDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.mjet_device_bind_success)
			.setPositiveButton(R.string.mjet_alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			break;
		case 5:
			mDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.mjet_device_bind_failed)
			.setPositiveButton(R.string.mjet_alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			break;
		case 6:
			mDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.mjet_alert_dialog_title_warn_error)
			.setMessage(R.string.mjet_login_failed1)
			.setPositiveButton(R.string.mjet_alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			break;
		case 2:
			mDialog=new AlertDialog.Builder(this)
			.setTitle(R.string.mjet_exitsystem_title)
			.setPositiveButton(R.string.mjet_alert_dialog_ok,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// The trimmed field values are stored in encoded form only when a key exists.
					// The commit and the exit happen either way.
					String aesKey_ = Commons.getAESKey(LoginActivity.this);
					if(!("").equals(aesKey_)) {
						editer.putString("user_name", MPEncode.getAESEncryptLocal(aesKey_, userEdit.getText().toString().trim()));
						editer.putString("user_password", MPEncode.getAESEncryptLocal(aesKey_, passEdit.getText().toString().trim()));
					}
					editer.commit();
					showToast(LoginActivity.this, "exit "+getPackageName(), 1);
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);
				}
			}).setNegativeButton(R.string.mjet_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		default:
			return null;
		}
	    return (mDialog);
	}
	
	
	
	
	/**************************************异步请求    start*************************************************************/
	/**
	 * 登陆任务
	 */
	class LoginTask extends AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * Used for the isFinishing checks and passed to WebServiceUtil.getLoginPurview.
		 */
		private Context context;
		/**
		 * true means a login request; false means device binding, as started by bindDev.
		 */
		private boolean isLogin = true;
		
		/**
		 * Shows the loading dialog unless the activity is finishing. Cancelling that dialog
		 * cancels the task currently held in loginTask.
		 */
		public LoginTask(Context loginContext, boolean loginMode) {
			this.context = loginContext;
			this.isLogin = loginMode;
			if(!((Activity)loginContext).isFinishing()){
				if(null == loadingDialog){
					loadingDialog = new LoadingDialog(loginContext);
				}
				loadingDialog.showLoadingDialog(new LoadingDialog.onLoadingDialogCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Commons.cancelAsyncTask(loginTask);
					}
				});
			}
			
		}
		
		
		/**
		 * Returns an empty map when no URL is given, and null when the task was cancelled during
		 * the post; onPostExecute ignores both. If dealError.dealErrorInfo returns true, the map
		 * stays empty. A JSONException goes to dealErrorCode with the HTTP code and the raw text,
		 * and the partly filled map is still returned.
		 */
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			
			Map<String, Object> loginResultMap = new HashMap<String, Object>();
			if(params.length != 0) {
				HashMap<String, Object> resultMap = MPHttpRequest.requestPost(LoginActivity.this, params[0], parameters);
				//如果任务被取消，不执行下面的语句
				if(this.isCancelled()) {
					loginResultMap = null;
				}else {
					int code = (Integer)resultMap.get("code");
					String result = (String)resultMap.get("result");
					JSONObject jsonObject;
					try {
						jsonObject = Commons.parseResult(LoginActivity.this,result);
						if(!LoginActivity.this.dealError.dealErrorInfo(jsonObject)){
							if(isLogin == false) {
								// JSONObject.NULL.equals(null) is true, so a JSON null "contact"
								// becomes "failed". Any other value is stored as its string.
								loginResultMap.put("bindDev", jsonObject.get("contact").equals(null) ? "failed" : jsonObject.getString("contact"));
							}else {
								loginResultMap.put("login", jsonObject.getString("login"));
								String expired = "";
								if(jsonObject.has("expired")) {
									expired = jsonObject.getString("expired");
									// Keeps only the text after the last ")". For example,
									// "(3)Expires soon" becomes "Expires soon". The value stays ""
									// when the key is absent.
									if(expired.indexOf(")") != -1) {
										expired = expired.substring(expired.lastIndexOf(")") + 1);
									}
								}
								loginResultMap.put("expired", expired);
								
								// Response headers are stored under "httpRequest_response_key" as
								// lists of values. Only the first ms_login_flag value is saved,
								// and onPostExecute reads it back as the key when storing
								// credentials.
								Map<?, ?> headers = (Map<?, ?>)resultMap.get("httpRequest_response_key");
								List<?> loginFlagList = (List<?>)headers.get("ms_login_flag");
								if(loginFlagList != null && loginFlagList.size() >= 1) {
									String ms_login_flag = (String) loginFlagList.get(0);
									if(ms_login_flag != null && ms_login_flag != "") {
										Commons.saveAESKey(LoginActivity.this, ms_login_flag);
									}
								}
								// versionFlag is the first ms_latest_version value. updateInfo is
								// copied only when that header is present.
								List<?> appVersionList = (List<?>)headers.get("ms_latest_version");
								if(appVersionList != null && appVersionList.size() >= 1) {
									loginResultMap.put("versionFlag", appVersionList.get(0));
									if(jsonObject.has("LatestVerContent")){
										loginResultMap.put("updateInfo", jsonObject.getString("LatestVerContent"));
									}
								}
								if(jsonObject.has("valid")){
									loginResultMap.put("valid", jsonObject.getString("valid"));
								}
								if(jsonObject.has("clientMD5")){
									loginResultMap.put("clientMD5", jsonObject.getString("clientMD5"));
								}
								// The purview lookup runs only for "successed". It uses the
								// current trimmed text of the name field and runs on this
								// background thread.
								if(loginResultMap != null && !loginResultMap.isEmpty() && null!=loginResultMap.get("login")) {
									String loginResult = loginResultMap.get("login").toString();
									
									if(loginResult!=null && "successed".equals(loginResult)) {
										String purStr = WebServiceUtil.getLoginPurview(context, null, userEdit.getText().toString().trim());
										
										loginResultMap.put("purview", purStr);
									}
								}
							}
						}
					}catch (JSONException e){
						//解析出错
						dealError.dealErrorCode(code, result);
					
					}
				}
			}
			return loginResultMap;
		}
		

		/**
		 * Returns before closing the loading dialog if the activity is finishing. A null,
		 * cancelled or empty result closes the dialog and does nothing else.
		 */
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			if(context == null || ((Activity)context).isFinishing()){
				return;
			}
			if(null!=loadingDialog){
				loadingDialog.closeLoadingDialog();
			}
			if(result == null || isCancelled() || result.isEmpty()){
				return;
			} 
			if(!isLogin) {
				// Only the exact trimmed value "successed" counts as a successful binding.
				String bindDev = ((String)result.get("bindDev")).trim();
				if("successed".equals(bindDev)) {
					showDialog(4);
				}else {
					showDialog(5);
				}
			}else {
				Object versionFlag = result.get("versionFlag");
				Object loginResult = result.get("login");
				String expired = result.get("expired").toString();
				// purview is only present after a successful login
				Object purviewValue = result.get("purview");
				String purview= purviewValue == null ? null : purviewValue.toString();
				// With a stored key, the name and password are saved in encoded form; without one,
				// both are blanked. current_login_user is updated, so the next login with the same
				// name omits "need" as long as a key exists.
				if(loginResult != null && "successed".equals(loginResult.toString())) {
					String aesKey_ = Commons.getAESKey(LoginActivity.this);
					if(!"".equals(aesKey_)) {
						editer.putString("user_name", MPEncode.getAESEncryptLocal(aesKey_, loginName));
						editer.putString("user_password", MPEncode.getAESEncryptLocal(aesKey_, loginPwd));
					}else {
						editer.putString("user_name", "");
						editer.putString("user_password", "");
					}
					editer.putString("current_login_user", loginName);
					// A null purview or one ending in "error", and one ending in "N", clear the
					// saved password, commit and keep the user here with a toast. Any other value
					// is stored as user_purview.
					if(purview==null || purview.endsWith("error")){
						editer.putString("user_password", "");
						editer.commit();
						showToast(context, context.getString(R.string.mjet_try_later), 1);
					}else if(purview.endsWith("N")){
						editer.putString("user_password", "");
						editer.commit();
						showToast(context, context.getString(R.string.login_failed2), 1);
					}else{
						editer.putString("user_purview", purview);
						editer.commit();
						// The update prompt wins over the expiry prompt. For example, with header
						// "0" and a non-empty expired value, the update dialog appears, and
						// cancelling it goes straight to loginIntentActivity, so the expiry text
						// is never shown. Header "1", or no header, falls through to the expired
						// check.
						if(versionFlag != null && !"1".equals(versionFlag.toString())) {
							String content = (String)result.get("updateInfo");
							if(content==null||"".equals(content))
								content = getText(R.string.mjet_version_alert_dialog).toString();
							HashMap<String, String> flagMap=new HashMap<>();
							
							// clientMD5 is passed along only when "valid" is also present.
							if(result.containsKey("valid")){
								String valid=result.get("valid").toString();
								flagMap.put("valid", valid);
								if (result.containsKey("clientMD5")) {
									flagMap.put("clientMD5", result.get("clientMD5").toString());
								}
							}
							showUpdateDialog(content,flagMap);
						} else if (TextUtils.isEmpty(expired)) {
							loginIntentActivity();
						}else {
							showOtherDialog(0,expired );
						}
					}
				}else if(loginResult != null && "failed".equals(loginResult.toString())) {
					showDialog(3);
				}else {
					showDialog(6); 
				}
			}
		}
		/**
		 * OK dismisses the dialog and, when a network is available, starts DownloadAndInstallApk
		 * with flagMap; the user stays on this screen. Cancel continues as a normal successful
		 * login.
		 */
		private void showUpdateDialog(String content,final HashMap<String , String> flagMap) {
			new AlertDialog.Builder(LoginActivity.this)
			.setTitle(R.string.mjet_version_alert_title)
			.setMessage(content)
			.setPositiveButton(R.string.mjet_alert_update_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(Commons.getAlertOfNetWork(LoginActivity.this)) {
						new DownloadAndInstallApk(LoginActivity.this, null,flagMap);
					}
				}
			})
			.setNegativeButton(R.string.mjet_alert_update_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					loginIntentActivity();
				}
			})
			.show();
		}
		
		  /**
		   * Only id 0 is handled. OK opens the change-password URL in a browser and finishes
		   * without entering MainActivity, but only when a network is available. Cancel continues
		   * the login.
		   */
		  private void showOtherDialog(int id, String msg) {
			    switch (id)
			    {
			    case 0:
			      new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.mjet_alert_dialog_title_warn_error).setMessage(msg).setPositiveButton(R.string.mjet_alert_dialog_ok, new DialogInterface.OnClickListener()
			      {
			        public void onClick(DialogInterface dialog, int which)
			        {
			          if(Commons.getAlertOfNetWork(LoginActivity.this)) {
			                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Commons.getChangePwdrUrl(LoginActivity.this)));
			                LoginActivity.this.startActivity(intent);
			                LoginActivity.this.finish();
			              }
			        }
			      }).setNegativeButton(R.string.mjet_cancel, new DialogInterface.OnClickListener()
			      {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			          dialog.dismiss();
			          loginIntentActivity();
			        }
			      }).show();
			      break;
			    default:
			      return;
			    }
			  }
		
		/**
		 * Sets the cookie timeout flag when the context is an MPActivity. MainActivity is started
		 * only when login is forced, while this screen always finishes with the fade transition.
		 */
		private void loginIntentActivity() {
			if(context instanceof MPActivity){
				((MPActivity)context).setCookieTimeOut(true);
			}
			if(!is_login_not_force){
			Intent in = new Intent(LoginActivity.this, MainActivity.class);
			LoginActivity.this.startActivity(in);}
			LoginActivity.this.finish();
			LoginActivity.this.overridePendingTransition(R.anim.fade_enter, R.anim.hold);
		}
	}
	
	/**
	 * Cancels any running task and posts the last login parameters, without "need", to the binding
	 * URL in bind mode. The result is shown through dialog 4 or 5.
	 */
	public void bindDev() {
		//取消之前的任务
		if(loginTask != null) {
			loginTask.cancel(true);
		}
		if(null != parameters && !parameters.isEmpty()) {
			parameters.remove("need");
		}
		loginTask = new LoginTask(LoginActivity.this, false);
		loginTask.execute(ServiceUrl.getBindDivUrl(LoginActivity.this));
	}
	
	
	/**
	 * Callers pass 1, which equals Toast.LENGTH_LONG.
	 */
	void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
