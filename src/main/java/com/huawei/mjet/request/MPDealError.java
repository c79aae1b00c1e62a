/*
 * Converts empty server responses, error responses and transport error codes into alerts for the
 * current context. checkHasData, dealErrorInfo and dealErrorCode each inspect their input and,
 * when they find a case to report, post a Message to the shared DealErrorHandler carrying a what
 * code and the text to show. dealErrorInfo hands parsed errorInfo strings to
 * dealErrorByStatusCode, which also handles session expiry directly by opening the login screen.
 * The show*Dialog methods build AlertDialogs with localized titles looked up through CR and wire
 * the MPDealError$1 to $9 listeners to their buttons. Every method works on the one context field,
 * set at construction or replaced by setContext.
 */
package com.huawei.mjet.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.activity.MPActivity;
import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.utility.MPUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPDealError implements ErrorInterface
{
    
    /**
     * Holds the simple name of the runtime class, so a subclass logs under its own name;
     * showErrorDialog logs under a fixed tag instead.
     */
    final String tag = getClass().getSimpleName();
    
    /**
     * Package-private so that the $4, $6 and $8 listeners can read it; they read it at click time,
     * so a setContext call made while a dialog is open changes what they use.
     */
    Context context;
    
    /**
     * Every reported case except status 1000 goes through this handler as a Message; the what code
     * names the case and obj holds the text.
     */
    private Handler handler = new DealErrorHandler(this);
    
    @Override
    public void setContext(Context context)
    {
        // Only later dialogs, string lookups and listener clicks see the new context; dialogs
        // already shown keep their own.
        this.context = context;
    }
    
    public MPDealError(Context context)
    {
        this.context = context;
    }
    
    // error dialog, attached to the parent activity when there is one
    void showErrorDialog(String message)
    {
        AlertDialog.Builder builder;
        // The casts need context to be an Activity; for an activity embedded in a parent, the
        // dialog is built on that parent instead.
        if (((Activity) context).getParent() != null)
        {
            builder = new AlertDialog.Builder(((Activity) context).getParent());
        }
        else
        {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_warn_error"));
        builder.setMessage(message);
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$2(this));
        // show() can throw, for instance when the activity's window is gone; the exception is
        // logged so that reporting an error does not crash the caller.
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e("--MPDealError--", e);
        }
    }
    
    void showNetworkErrorDialog(String message)
    {
        // Unlike showErrorDialog, this always builds the dialog on context itself, even for an
        // embedded activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_network_error"));
        builder.setMessage(message);
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$3(this));
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e(tag, e);
        }
    }
    
    // OK binds the device when shown from the login screen
    void showBindDeviceDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Shares the network-error title with showNetworkErrorDialog; OK and Cancel both dismiss
        // the dialog, but only OK can go on to bind the device.
        builder.setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_network_error"));
        builder.setMessage(message);
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$4(this));
        builder.setNegativeButton(CR.getStringsId(context, "mjet_alert_dialog_cancel"), new MPDealError$5(this));
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e(tag, e);
        }
    }
    
    // OK opens the change password page
    void showChangePasswordDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_warn_error"));
        builder.setMessage(message);
        // The listener gets this instance so that it can resolve the change-password URL from
        // context when clicked.
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$6(this));
        builder.setNegativeButton(CR.getStringsId(context, "mjet_alert_dialog_cancel"), new MPDealError$7(this));
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e(tag, e);
        }
    }
    
    // the message shown is the fixed version resource, not the argument
    void showForceUpdateDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(CR.getStringsId(context, "mjet_version_alert_title"));
        builder.setMessage(CR.getStringsId(context, "mjet_version_force_dialog"));
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$8(this));
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e(tag, e);
        }
    }
    
    void showWarningDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_warn_error"));
        builder.setMessage(message);
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$9(this));
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e(tag, e);
        }
    }
    
    void showNoticeDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_warn_error"));
        builder.setMessage(message);
        builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new MPDealError$1(this));
        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
            LogTools.e(tag, e);
        }
    }
    
    // check data is null or no
    @Override
    public boolean checkHasData(JSONObject json)
    {
        Message msg = null;
        try
        {
            // Returns true after posting what 8 with the no-data text when json is null, has no
            // keys, or holds an empty "list" array; for example {} and {"list":[]} give true,
            // while {"list":[1]} and {"rows":[]} give false.
            if (json != null && json.length() > 0)
            {
                JSONArray array = null;
                // A missing or JSON-null "list" counts as data present, and a "list" that is not
                // an array throws, is logged below, and yields false.
                if (!json.isNull("list"))
                {
                    array = json.getJSONArray("list");
                    
                    if (array.length() <= 0)
                    {
                        msg = handler.obtainMessage();
                        msg.what = 8;
                        msg.obj = context.getString(CR.getStringsId(context, "mjet_nodata"));
                        handler.sendMessage(msg);
                        return true;
                    }
                }
            }
            else
            {
                msg = handler.obtainMessage();
                msg.what = 8;
                msg.obj = context.getString(CR.getStringsId(context, "mjet_nodata"));
                handler.sendMessage(msg);
                return true;
            }
            
        }
        catch (JSONException e)
        {
            LogTools.e(tag, e);
        }
        return false;
    }
    
    @Override
    public boolean dealErrorInfo(JSONObject json)
    {
        // json must not be null, because only JSONException is caught here.
        try
        {
            Message msg = null;
            // A non-null "message" marks a permission error; the posted text joins permission and
            // message with a colon, so permission 2 with "denied" gives "2:denied", and a missing
            // "permission" throws, is caught, and returns false without posting.
            if (!json.isNull("message"))
            {
                msg = handler.obtainMessage();
                msg.what = 7;
                msg.obj = String.valueOf(json.getInt("permission") + ":" + json.getString("message"));
                handler.sendMessage(msg);
                return true;
            }
            
            // The errorInfo form is accepted only when it is the sole key and its text has at
            // least 6 characters, which is the offset dealErrorByStatusCode cuts at.
            if (json.has("errorInfo") && json.length() == 1)
            {
                if (json.getString("errorInfo") != null
                        && json.getString("errorInfo").length() >= 6)
                {
                    String errorInfo = json.getString("errorInfo");
                    LogTools.v("errorInfo", errorInfo);
                    int statusCode = 0;
                    boolean allErrorCode = true;
                    // For example, "[1006]Bad user" yields 1006 from characters 1 to 4 and later
                    // the message "Bad user" from offset 6.
                    try
                    {
                        // status code sits at positions 1..4 of the error info
                        statusCode = Integer.parseInt(errorInfo.substring(1, 5));
                        LogTools.v("statusCode", "statusCode" + statusCode);
                    }
                    catch (Exception e)
                    {
                        // A non-numeric prefix leaves statusCode at 0 and clears allErrorCode,
                        // which sends the full text to the default case.
                        allErrorCode = false;
                    }
                    
                    dealErrorByStatusCode(statusCode, allErrorCode, errorInfo);
                    
                    return true;
                }
            }
            // false tells the caller that the JSON was not recognized as an error response.
            return false;
        }
        catch (JSONException e)
        {
            LogTools.e(tag, e);
        }
        return false;
    }
    
    // the server message text starts at offset 6 of the error info
    public void dealErrorByStatusCode(int statusCode, boolean allErrorCode, String errorInfo)
    {
        // errorInfo must be at least 6 characters long; dealErrorInfo ensures this, other callers
        // must do the same, and exactly 6 characters yields an empty message.
        Message msg = null;
        switch (statusCode)
        {
        case 1000:
            // Session expiry posts no message; an MPActivity is flagged as timed out before the
            // login screen opens.
            if (context instanceof MPActivity)
            {
                ((MPActivity) context).setCookieTimeOut(true);
            }
            MPUtility.openLogin(context, null);
            break;
        // 1003 and 1091 keep their status as the what code, while 1006 maps to 2 and 1008 maps to
        // 9.
        case 1003:
            msg = handler.obtainMessage();
            msg.what = 1003;
            msg.obj = errorInfo.substring(6);
            handler.sendMessage(msg);
            break;
        case 1006:
            msg = handler.obtainMessage();
            msg.what = 2;
            msg.obj = errorInfo.substring(6);
            handler.sendMessage(msg);
            break;
        case 1008:
            msg = handler.obtainMessage();
            msg.what = 9;
            msg.obj = errorInfo.substring(6);
            handler.sendMessage(msg);
            break;
        case 1091:
            msg = handler.obtainMessage();
            msg.what = 1091;
            msg.obj = errorInfo.substring(6);
            handler.sendMessage(msg);
            break;
        default:
            LogTools.v("default", "default" + statusCode);
            msg = handler.obtainMessage();
            msg.what = 0;
            // Any other status, including the 0 left by a failed parse, posts what 0; a parsed
            // code has its prefix cut off, while an unparsed one keeps the whole text because it
            // has no known prefix.
            if (allErrorCode)
            {
                msg.obj = errorInfo.substring(6);
            }
            else
            {
                msg.obj = errorInfo;
            }
            handler.sendMessage(msg);
            break;
        }
    }
    
    // deal with server return exception error code,
    // e.g. when the client cannot contact the server
    @Override
    public void dealErrorCode(int errorCode, String errorInfo)
    {
        // Every transport failure is posted under what code 1, whatever errorCode is.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        if (errorInfo != null && !"".equals(errorInfo))
        {
        }
        // null, empty text and the literal text "null" all fall back to the localized
        // network-alert string.
        if (errorInfo == null || "".equals(errorInfo) || "null".equals(errorInfo))
        {
            errorInfo = context.getText(CR.getStringsId(context, "mjet_network_alert")).toString();
        }
        
        // Code 4936 shows the text alone; any other code is appended in parentheses, so 500 with
        // "Timeout" gives "Timeout(500)", and an empty errorInfo gives the network-alert text
        // followed by "(500)".
        switch (errorCode)
        {
        case 4936:
            msg.obj = errorInfo;
            break;
        default:
            msg.obj = errorInfo + "(" + errorCode + ")";
            break;
        }
        
        handler.sendMessage(msg);
        
    }
    
}
