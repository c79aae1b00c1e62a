/*
 * Shows the login screen, restores saved credentials and runs the login or device-binding request
 * as a LoginTask. LoginClickListener builds requestParams and starts the task. The task posts in
 * the background and turns the JSON body and response headers into a result map. onPostExecute
 * then stores the credentials, offers an upgrade or password-expiry notice, or shows one of the
 * numbered dialogs from onCreateDialog. Credentials live in the mjet_preferences store, encrypted
 * with the AES key from Commons, and current_login_user records the last successful user. The
 * helper listeners read and write the package-private view fields, and a new task always cancels
 * the previous one held in loginTask.
 */
package com.huawei.mjet.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.mjet.activity.MPActivity;
import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.Contant;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.customview.MPImageButton;
import com.huawei.mjet.encode.MPEncode;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.request.download.DownloadAndInstallApk;
import com.huawei.mjet.utility.MPUtility;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**登录界面
 *
 */
public class LoginActivity extends MPActivity {

    public static boolean isFirst = false;

    // 软键盘框
    InputMethodManager inputMethodManager;

    // 登录按钮
    Button loginButton;
    // 用户名输入框
    EditText usernameEdit;

    // 用户清除按钮
    ImageView usernameCancel;

    // 密码输入框
    EditText passwordEdit;

    // 密码清除按钮
    ImageView passwordCancel;

    // 当前登录用户
    String currentLoginUser;

    // 用户输入的用户名
    String username;

    // 用户输入的密码
    String password;

    // 登录成功后是否重新启动主界面
    private boolean logoutFlag;

    // 客户端输入请求参数
    Map<String, String> requestParams;
    // 登录请求异步任务
    LoginTask loginTask;

    /**
     * Opened in onCreate; the editor is shared by the exit dialog and onPostExecute, and each of
     * them ends its writes with commit.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Read from the login_not_force extra; when true, Back gets the default handling instead of
     * opening the exit-confirmation dialog.
     */
    private boolean loginNotForce = false;

    /**
     * Builds the dialogs requested through showDialog: 2 confirms exiting, 3 reports a failed
     * login, 6 a general login error, and 4 and 5 the device-binding outcome. Activity keeps each
     * created dialog per id, so this runs once per id and later calls reuse it; an unknown id
     * yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                return new AlertDialog.Builder(this)
                        .setTitle(
                                CR.getStringsId(this, "mjet_exitsystem_title"))
                        .setPositiveButton(CR.getStringsId(this, "mjet_alert_dialog_ok"),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                            int which) {
                                // With no AES key stored, nothing is put but commit still runs;
                                // what gets saved is the current trimmed field text, not the last
                                // submitted values.
                                String key = Commons.getAESKey(LoginActivity.this);
                                if(!"".equals(key)) {
                                    // 加密保存用户名和密码至本地
                                    editor.putString("user_name",
                                            MPEncode.getAESEncryptLocal(key,
                                                    usernameEdit
                                                            .getText()
                                                            .toString()
                                                            .trim()));
                                    editor.putString("user_password",
                                            MPEncode.getAESEncryptLocal(key,
                                                    passwordEdit
                                                            .getText()
                                                            .toString()
                                                            .trim()));
                                }
                                editor.commit();

                                // 退出系统
                                onExitSystem();
                                // After the hook, the home screen is brought to the front and
                                // System.exit(0) ends the process, so nothing queued after this
                                // listener runs.
                                Toast.makeText(LoginActivity.this, "exit "
                                        + getPackageName(), Toast.LENGTH_SHORT)
                                        .show();
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(CR.getStringsId(this, "mjet_cancel"),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                            int which) {

                            }
                        }).create();

            case 4:
                return new AlertDialog.Builder(this)
                        .setTitle(
                                CR.getStringsId(this, "mjet_device_bind_success"))
                        .setPositiveButton(CR.getStringsId(this, "mjet_alert_dialog_ok"),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                            int which) {

                            }
                        }).create();

            case 5:
                return new AlertDialog.Builder(this)
                        .setTitle(
                                CR.getStringsId(this, "mjet_device_bind_failed"))
                        .setPositiveButton(CR.getStringsId(this, "mjet_alert_dialog_ok"),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                            int which) {

                            }
                        }).create();

            case 3:
                return new AlertDialog.Builder(this)
                        .setTitle(
                                CR.getStringsId(this, "mjet_login_failed"))
                        .setPositiveButton(CR.getStringsId(this, "mjet_alert_dialog_ok"),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();

            case 6:
                return new AlertDialog.Builder(this)
                        .setTitle(
                                CR.getStringsId(this,
                                        "mjet_alert_dialog_title_warn_error"))
                        .setMessage(
                                CR.getStringsId(this, "mjet_login_failed1"))
                        .setPositiveButton(CR.getStringsId(this, "mjet_alert_dialog_ok"),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();
        }
        return null;
    }

    /**
     * 系统退出之前执行动作
     */
    protected void onExitSystem() {
        LogTools.d("LoginAcitivity", "------------------exit system.... ");
    }

    /**
     * 清除按键监听器
     */
    private View.OnClickListener clearClickListener = new ClearClickListener(this);


    /**
     * 焦点变化监听器
     */
    private View.OnFocusChangeListener focusListener = new FocusChangeListener(this);

    /**
     * 登录按钮监听器
     */
    public View.OnClickListener confirmLoginBtn = new LoginClickListener(this);

    /**
     * Looks up the views and attaches the shared listeners first, then restores saved credentials.
     * The restore must come last, because setText and requestFocus fire the text watchers and the
     * focus listener, and those use usernameCancel and passwordCancel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        this.requestWindowFeature(1);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Used in goToMain to decide whether a launcher intent with CLEAR_TOP is started after a
        // successful login.
        logoutFlag = getIntent().getBooleanExtra("logoutFlag", false);
        // Must come before every findViewById below, or the lookups return null.
        setContentView(CR.getLayoutId(this, "mjet_login"));
        loginNotForce = this.getIntent().getBooleanExtra("login_not_force", false);


        loginButton = (Button) findViewById(CR.getIdId(this, "mjet_login_submit"));
        loginButton.setOnClickListener(confirmLoginBtn);
        // 设置登录按钮样式
        loginButton.setBackgroundResource(Commons.getThemeResourceId(this,
                "mjet_login_button_selector"));

        // 显示右边按钮
        MPImageButton righButton = getBarButtonRight();
        righButton.setImageResource(CR.getDrawableId(this, "mjet_setting"));
        righButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到设置界面, 说明设置从登录界面进入
                Class<?> settingClass = Commons
                        .getClassFromConfig(LoginActivity.this,
                                Contant.SETTING_CLASS_NAME);
                // The settings screen class comes from configuration; when none resolves, the tap
                // does nothing. The fromLogin extra set to true and tab set to false are passed to
                // it.
                if (null != settingClass) {
                    Intent intent = new Intent(LoginActivity.this, settingClass);
                    intent.putExtra("fromLogin", true);
                    intent.putExtra("tab", false);
                    startActivity(intent);
                    overridePendingTransition(0, CR.getAnimId(LoginActivity.this, "mjet_rail"));
                }
            }
        });
        // default show right button
        showBarButtonRight(true);

        // 用户名清除按钮设置
        usernameCancel = (ImageView) findViewById(CR.getIdId(this, "mjet_user_cancel"));
        usernameCancel.setOnClickListener(clearClickListener);

        // 密码清除按钮设置
        passwordCancel = (ImageView) findViewById(CR.getIdId(this, "mjet_password_cancel"));
        passwordCancel.setOnClickListener(clearClickListener);

        // 用户名输入框设置
        usernameEdit = (EditText) findViewById(CR.getIdId(this, "username"));
        usernameEdit.setOnFocusChangeListener(focusListener);
        usernameEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Visibility changes only when the length becomes exactly 0 or exactly 1. A change
                // that jumps straight to two or more characters, such as restoring saved text,
                // leaves the icon as it was.
                if (s.length() == 0) {
                    usernameCancel.setVisibility(View.INVISIBLE);
                } else if (s.length() == 1) {
                    usernameCancel.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // 密码输入框设置
        passwordEdit = (EditText) findViewById(CR.getIdId(this, "password"));
        passwordEdit.setOnFocusChangeListener(focusListener);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Same rule as the username watcher: only reaching length 0 hides the icon and
                // only reaching length 1 shows it.
                if (s.length() == 0) {
                    passwordCancel.setVisibility(View.INVISIBLE);
                } else if (s.length() == 1) {
                    passwordCancel.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // 加载首选项文件
        prefs = getSharedPreferences("mjet_preferences",
                Context.MODE_APPEND);
        editor = prefs.edit();
        // Empty when nobody has logged in yet; LoginClickListener compares it with the typed name
        // to decide whether to send need=1.
        currentLoginUser = prefs.getString(
                "current_login_user", "");

        // 本地存储的用户名和密码
        String localUser = prefs.getString("user_name", "");
        String localPsw = prefs.getString("user_password", "");

        // Saved values are decrypted only when an AES key exists; a decryption failure is printed
        // and leaves that field empty.
        String key = Commons.getAESKey(LoginActivity.this);


        if (!"".equals(localUser) && !"".equals(key)) {
            try {
                String temp = MPEncode.getAESDecryptLocal(key, localUser);
                usernameEdit.setText(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With a saved user, focus goes to the password field. If a password was saved too,
            // focus moves on to the pwd_next_focus view, so neither field holds focus and the
            // focus listener keeps both clear icons hidden.
            passwordEdit.requestFocus();

            if (!"".equals(localPsw)) {

                try {
                    String temp1 = MPEncode.getAESDecryptLocal(key, localPsw);
                    passwordEdit.setText(temp1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                View v = findViewById(CR.getIdId(this, "pwd_next_focus"));
                // Needed so requestFocus succeeds while the device is in touch mode; otherwise
                // focus would stay on the password field.
                v.setFocusableInTouchMode(true);
                v.requestFocus();
            }

        }
    }

    /**
     * 登录及设备绑定请求异步任务
     */
    final class LoginTask extends AsyncTask<Object, Object, Object> {

        /**
         * True for a login request and false for device binding; it selects both which JSON fields
         * requestLogin reads and which branch onPostExecute takes.
         */
        private boolean autoLogin = true;

        /**
         * The activity that started the task, used for resource lookups and for the isFinishing
         * check before any UI work.
         */
        Context context;

        /**
         * Created only when the activity was not finishing at construction, so it may be null.
         */
        private ProgressDialog progressDialog;

        /**
         * Both callers pass a String[] to execute, and the varargs array arrives unchanged, so
         * this cast holds; only the first URL is used.
         */
        @Override
        protected final Object doInBackground(Object... aServerUrls) {
            return requestLogin((String[]) aServerUrls);
        }

        @Override
        protected final void onPostExecute(Object aResult) {

            final Map<String, Object> result = (Map<String, Object>) aResult;
            super.onPostExecute(result);

            // Returns before any UI work when the activity is gone or finishing.
            if (context == null || ((Activity) context).isFinishing()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Null means the task was cancelled during the request. An empty map means no URL, a
            // non-200 response, a body that dealErrorInfo flagged, or a JSON error, and in none of
            // those cases is anything shown here.
            if (result == null || isCancelled() || result.isEmpty()) {
                return;
            }

            if (autoLogin) {
                Object versionFlag = result.get("versionFlag");
                Object login = result.get("login");
                // requestLogin stores expired right after login, as an empty string when the
                // server sent none.
                String expired = result.get("expired").toString();
                // Only the exact text successed counts as success; failed opens dialog 3, and any
                // other value, including a missing one, opens dialog 6.
                if (login != null && "successed".equals(login.toString())) {

                    String key = Commons.getAESKey(LoginActivity.this);

                    // Without an AES key, the stored credentials are cleared instead of updated.
                    // The user name is recorded as current_login_user either way, so the next
                    // click can compare against it.
                    if (!"".equals(key)) {
                        // 加密保存用户名和密码至本地
                        editor.putString("user_name", MPEncode.getAESEncryptLocal(key, username));
                        editor.putString("user_password", MPEncode.getAESEncryptLocal(key, password));
                    } else {
                        editor.putString("user_name", "");
                        editor.putString("user_password", "");
                    }
                    editor.putString("current_login_user", username);
                    editor.commit();

                    // 登录成功时判断是否需要升级，1：不需要升级
                    if (versionFlag == null || "1".equals(versionFlag.toString())) {
                        // A non-empty expiry notice comes before the main screen. OK opens the
                        // change-password page in a browser and finishes this screen without
                        // calling goToMain, but only when the network check passes. Cancel
                        // continues to the main screen.
                        if (TextUtils.isEmpty(expired)) {
                            goToMain();
                        } else {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_warn_error"))
                                    .setMessage(expired)
                                    .setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"),
                                            new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (Commons.getAlertOfNetWork(LoginActivity.this)) {
                                                        Uri url=Uri.parse(Commons.getChangePwdrUrl(context));
                                                        Intent intent = new Intent(Intent.ACTION_VIEW,url );
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                            })
                                    .setNegativeButton(CR.getStringsId(context, "mjet_cancel"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goToMain();
                                        }
                                    }).show();
                        }
                    } else { // 需要升级的情况
                        // Falls back to the localized default text when the server sent no
                        // LatestVerContent, or when the version header was absent and updateInfo
                        // was never read.
                        String updateInfo = (String) result.get("updateInfo");
                        if (updateInfo == null || "".equals(updateInfo)) {
                            updateInfo = getText(
                                    CR.getStringsId(context, "mjet_version_alert_dialog")).toString();
                        }
                        // 提示新版本可用，取消则进入主界面
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(CR.getStringsId(context, "mjet_version_alert_title"))
                                .setMessage(updateInfo)
                                .setPositiveButton(CR.getStringsId(context, "mjet_alert_update_ok"),
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 下载新版本APK
                                                if (Commons.getAlertOfNetWork(LoginActivity.this)) {
                                                    // clientMD5 is passed to the downloader only
                                                    // together with valid; without valid the map stays
                                                    // empty.
                                                    HashMap<String, String> map = new HashMap<String, String>();
                                                    if (result.containsKey("valid")) {
                                                        String valid = result.get("valid").toString();
                                                        map.put("valid", valid);
                                                        if (result.containsKey("clientMD5")) {
                                                            map.put("clientMD5", result.get("clientMD5").toString());
                                                        }
                                                    }
                                                    new DownloadAndInstallApk(LoginActivity.this, null, map);
                                                }
                                            }
                                        })
                                .setNegativeButton(CR.getStringsId(context, "mjet_alert_update_cancel"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                goToMain();
                                            }
                                        }).show();
                    }
                } else if (login != null && "failed".equals(login.toString())) {
                    showDialog(3);
                } else {
                    showDialog(6);
                }

            } else {
                // Binding branch: bindDev holds the contact value from requestLogin, or failed
                // when that value was JSON null, and it picks dialog 4 or 5.
                String bindDevResult = ((String) result.get("bindDev")).trim();
                if ("successed".equals(bindDevResult)) {
                    showDialog(4);
                } else {
                    showDialog(5);
                }
            }
        }

        /**
         * Builds and shows the progress dialog, so both callers create the task from click
         * handlers on the UI thread. The dialog's cancel button acts on loginTask, the activity's
         * current task, which is this instance once the caller has assigned it.
         */
        public LoginTask(Context context, boolean autoLogin) {
            new LoginHandler(this);
            this.context = context;
            this.autoLogin = autoLogin;

            if (!((Activity) context).isFinishing()) {

                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                // Back only dismisses the dialog, since no cancel listener is set; the request
                // keeps running and its result is still handled.
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getText(CR.getStringsId(context, "mjet_loading")));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setButton2(
                        getText(CR.getStringsId(context, "mjet_cancel")),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Commons.cancelAsyncTask(loginTask);
                            }
                        });
                progressDialog.show();
            }
        }

        /**
         * Posts requestParams to the first URL and collects string results for onPostExecute. A
         * login yields login and expired, plus versionFlag, updateInfo, valid and clientMD5 when
         * present; binding yields bindDev. It returns an empty map when no URL is given or nothing
         * usable came back, and null when cancelled during the request.
         */
        private Map<String, Object> requestLogin(String... aServerUrls) {
            Map<String, Object> requestResult = new HashMap<String, Object>();
            if (aServerUrls.length == 0) {
                return requestResult;
            }

            Map<String, Object> map = MPHttpRequest.requestPost(LoginActivity.this, aServerUrls[0], requestParams);
            if (isCancelled()) {
                return null;
            }

            // The request helper's map carries the HTTP status under code, the body under result
            // and the response headers under httpRequest_response_key.
            int responseCode = (Integer) map.get("code");
            String responseContent = (String) map.get("result");

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 解析返回的数据
                try {
                    JSONObject jResult = Commons.parseResult(LoginActivity.this, responseContent);
                    // When dealErrorInfo returns true, nothing is added and onPostExecute ignores
                    // the empty map.
                    if (!dealError.dealErrorInfo(jResult)) {
                        if (!autoLogin) {
                            // In org.json a JSON null equals null, so a null contact becomes
                            // failed; a missing contact throws JSONException, which is caught
                            // below with the map still empty.
                            String bindResult = jResult.get("contact").equals(null)
                                    ? "failed"
                                    : jResult.getString("contact");
                            requestResult.put("bindDev", bindResult);
                        } else {
                            requestResult.put("login", jResult.getString("login"));
                            // 密码过期提示
                            String day = "";
                            // Keeps only the text after the last closing parenthesis: for example,
                            // (7)Password expires soon becomes Password expires soon, and text
                            // without a parenthesis is kept whole.
                            if (jResult.has("expired")) {
                                day = jResult.getString("expired");
                                if (day.indexOf(")") != -1){
                                    day = day.substring(day.lastIndexOf(")") + 1);
                                }
                            }
                            requestResult.put("expired", day);

                            // 添加服务器传来AES密钥
                            Map headerFields = (Map) map.get("httpRequest_response_key");
                            // The first ms_login_flag header value is saved as the AES key, so
                            // onPostExecute encrypts the credentials with the key from this
                            // response.
                            List<String> ms_login_flags = (List) headerFields.get("ms_login_flag");
                            if (ms_login_flags != null && ms_login_flags.size() > 0) {
                                String flag = ms_login_flags.get(0);
                                if (flag != null && flag != "") {
                                    Commons.saveAESKey(LoginActivity.this, flag);
                                }
                            }
                            // 判断是否需要升级，1：不需要升级
                            List<String> versionFlag = (List) headerFields.get("ms_latest_version");
                            // updateInfo is read only when the version header is present;
                            // otherwise onPostExecute treats the login as needing no upgrade.
                            if (versionFlag != null && versionFlag.size() > 0) {
                                requestResult.put("versionFlag", versionFlag.get(0));
                                if (jResult.has("LatestVerContent")) {
                                    requestResult.put("updateInfo", jResult.getString("LatestVerContent"));
                                }
                            }
                            if (jResult.has("valid")) {
                                requestResult.put("valid", jResult.getString("valid"));
                            }
                            if (jResult.has("clientMD5")) {
                                requestResult.put("clientMD5", jResult.getString("clientMD5"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error returns whatever was put before it; a failure after login was
                    // stored leaves a map without expired.
                    return requestResult;
                }

            } else {
                // Non-200 responses go to dealErrorCode, and the returned map stays empty.
                dealError.dealErrorCode(responseCode,responseContent);
            }

            return requestResult;
        }

        /**
         * Called after a successful login, from onPostExecute or from a dialog button. When
         * logoutFlag is set, it first starts an implicit MAIN/LAUNCHER intent with CLEAR_TOP and
         * is_login=true. It then sets the cookie time-out flag on the starting activity and
         * finishes this screen.
         */
        void goToMain() {
            // 登录成功跳转到主界面
            Intent intent;
            if (logoutFlag) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_login", true);
                startActivity(intent);
            }
            if (context instanceof MPActivity) {
                ((MPActivity)context).setCookieTimeOut(true);
            }
            LoginActivity.this.finish();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Passes the current task, which is null if no request was ever started, to
        // Commons.cancelAsyncTask.
        Commons.cancelAsyncTask(loginTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back key-down is handled here, and true is returned in both branches.
        // With loginNotForce the default handling runs; otherwise the exit dialog opens. Repeats
        // and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (loginNotForce) {
                super.onKeyDown(keyCode, event);
            } else {
                showDialog(2);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设备绑定
     */
    public void bindDev() {

        if (loginTask != null) {
            loginTask.cancel(true);
        }
        if (requestParams != null && !requestParams.isEmpty()) {
            requestParams.remove("need");
        }
        loginTask = new LoginTask(this, false);
        loginTask.execute(new String[]{ServiceUrl.getBindDivUrl(this)});
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the language from Commons after every configuration change this activity
        // receives.
        MPUtility.changeSystemLanguage(this, Commons.getLanguage(this));
    }
}
