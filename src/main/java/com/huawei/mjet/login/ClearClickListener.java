/*
 * Clears the username or password field when its clear icon is tapped, matching the clicked view's
 * id against ids that CR resolves by name on every click.
 */
package com.huawei.mjet.login;

import android.view.View;

import com.huawei.mjet.common.CR;

final class ClearClickListener implements View.OnClickListener {
    private LoginActivity activity;

    ClearClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (v.getId() == CR.getIdId(activity, "mjet_user_cancel")) {
            activity.usernameEdit.setText("");
        } else if (v.getId() == CR.getIdId(activity, "mjet_password_cancel")) {
            activity.passwordEdit.setText("");
        }
    }
}
