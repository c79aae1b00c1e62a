/*
 * Handles the login button. It checks the typed credentials, RSA-encrypts them, stores the request
 * parameters on the activity and starts a new login LoginTask. Values pass through the activity's
 * package-private fields, and the requestParams built here are reused later by bindDev.
 */
package com.huawei.mjet.login;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.encode.MPEncode;

import java.util.HashMap;

final class LoginClickListener implements View.OnClickListener {

    private LoginActivity activity;

    LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // 隐藏键盘
        activity.inputMethodManager.hideSoftInputFromWindow(
                activity.loginButton.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        activity.username = activity.usernameEdit.getText().toString().trim();
        activity.password = activity.passwordEdit.getText().toString().trim();
        // 空值验证
        if ("".equals(activity.username) || "".equals(activity.password)) {
            Toast.makeText(activity,
                    activity.getString(CR.getStringsId(activity,"mjet_login_toast_text")),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (Commons.getAlertOfNetWork(activity)) {
                String encryptUsername = null;
                String encryptPassword = null;
                try {
                    // The RSA key comes from a string resource with its first three characters
                    // dropped, passed through Commons.getKnow, and the same key encrypts both
                    // values.
                    String knows = activity.getString(CR.getStringsId(activity, "mjet_login_key")).substring(3);
                    encryptUsername = MPEncode.getRSAEncrypt(Commons.getKnow(knows), activity.username);
                    encryptPassword = MPEncode.getRSAEncrypt(Commons.getKnow(knows), activity.password);

                } catch (Exception e) {
                }

                activity.requestParams = new HashMap<String, String>();
                activity.requestParams.put("uid", encryptUsername);
                activity.requestParams.put("password", encryptPassword);
                activity.requestParams.put("lang", Commons.getLanguage(activity));
                // For example, a device model X1 on release 10 gives android_X1_10.
                activity.requestParams.put("device_name", "android_"
                        + android.os.Build.MODEL + "_"
                        + android.os.Build.VERSION.RELEASE);
                // need=1 is sent when the typed name differs from the last successful user or no
                // AES key is stored; bindDev removes it again.
                if (!activity.currentLoginUser.equals(activity.username) || "".equals(Commons.getAESKey(activity))) {
                    activity.requestParams.put("need", "1");
                }
                // A previous task is cancelled so that its result, which onPostExecute would
                // ignore as cancelled, cannot replace this one.
                if (activity.loginTask != null) {
                    activity.loginTask.cancel(true);
                }
                activity.loginTask = activity.new LoginTask(activity, true);
                activity.loginTask.execute(new String[]{ServiceUrl.getLoginUrl(activity)});
            }
        }
    }
}
