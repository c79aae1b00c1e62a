package com.huawei.mjet.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Contract for reporting request failures. Implementations return true once they have reported a
 * problem, so the caller can stop processing.
 */
public interface ErrorInterface
{
    
    public abstract void setContext(Context context);
    
    public abstract boolean checkHasData(JSONObject jsonObject);
    
    /*
     * method deal with error info client and server cookie & user info
     * validate error cookie has expire alert relogin dialog user info check
     */
    public abstract boolean dealErrorInfo(JSONObject jsonObject);
    
    /*
     * method deal with server return exception error code, e.g. when the
     * client cannot contact the server
     */
    public abstract void dealErrorCode(int errorCode, String message);
}
