/*
 * Prompts the user to update the W3 client and, if they confirm, starts a download-and-install
 * with fixed headers. getInstance returns a new object on each call. showUpdateDialog stores the
 * context on that instance so the OK listener can pass it to updateW3. updateW3 can also be called
 * directly to skip the prompt.
 */
package com.huawei.mjet.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.request.download.DownloadAndInstallApk;

import java.util.HashMap;

/**
 *
 * 功能摘要：W3升级提醒 <br/>
 *
 */
public class MPW3UpgradeDeal {
    
    private Context context;
    
    /**
     * 构造函数<br/>
     */
    private MPW3UpgradeDeal() {
        
    }
    
    /**
     * 方法摘要：获取实例 <br/>
     * 
     * @return MPW3UpgradeDeal
     */
    public static MPW3UpgradeDeal getInstance() {
        
        // A new instance on every call, so the stored context belongs to that instance and its
        // dialog only.
        return new MPW3UpgradeDeal();
    }
    
    /**
     * 方法摘要：展示升级提醒 <br/>
     * 
     * @param context
     */
    public void showUpdateDialog(Context context) {
        // Kept in a field because the OK listener reads it through MPW3UpgradeDeal.this.
        this.context =  context;
        new AlertDialog.Builder(context)
                .setTitle(CR.getStringsId(context, "mjet_alert_dialog_title_warn_error"))
                .setMessage(
                        CR.getStringsId(context, "mjet_w3update_message"))
                .setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateW3(MPW3UpgradeDeal.this.context);
                    }
                })
                .setNegativeButton(CR.getStringsId(context, "mjet_cancel"),
                        new DialogInterface.OnClickListener() {
                            // Cancel adds no action beyond the dialog closing.
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }
    
    /**
     * 方法摘要：下载并安装W3升级包 <br/>
     * 
     * @param context
     */
    public void updateW3(Context context) {
        HashMap<String,String> headers = new HashMap<String,String>();
        // Unlike MPUpgradeTask, these header values are fixed here rather than read from a server
        // reply.
        headers.put("isW3", "1");
        headers.put("valid", "0");
        headers.put("clientMD5","");
        new DownloadAndInstallApk(context,null,headers);
    }
}
