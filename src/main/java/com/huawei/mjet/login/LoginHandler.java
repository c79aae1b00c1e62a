/*
 * Message handler that calls the given task's goToMain when a message with what equal to 1
 * arrives.
 */
package com.huawei.mjet.login;

import android.os.Handler;
import android.os.Message;

final class LoginHandler extends Handler {
    private LoginActivity.LoginTask loginTask;

    LoginHandler(LoginActivity.LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    public void handleMessage(Message msg) {
        if (msg.what == 1)
            loginTask.goToMain();
    }
}
