/*
 * Shows a field's clear icon only while that field has focus and holds text, and hides it
 * otherwise, for LoginActivity's username and password fields.
 */
package com.huawei.mjet.login;

import android.view.View;

import com.huawei.mjet.common.CR;

final class FocusChangeListener implements View.OnFocusChangeListener {
    private LoginActivity activity;

    FocusChangeListener(LoginActivity activity) {
        this.activity = activity;
    }


    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == ((Integer) CR.getIdId(activity, "username")).intValue()) {
            // This covers focus changes, while the text watchers in onCreate cover typing; losing
            // focus hides the icon even when the field still holds text.
            if (hasFocus
                    && !activity.usernameEdit.getText().toString().equals(""))
                activity.usernameCancel.setVisibility(View.VISIBLE);
            else {
                activity.usernameCancel.setVisibility(View.INVISIBLE);
            }
        } else if (v.getId() == ((Integer) CR.getIdId(activity, "password"))
                .intValue()) {
            if (hasFocus
                    && !activity.passwordEdit.getText().toString().equals(""))
                activity.passwordCancel.setVisibility(View.VISIBLE);
            else
                activity.passwordCancel.setVisibility(View.INVISIBLE);
        }
    }
}
