/*
 * Checks the server for a newer client and, when one exists, lets the user download and install
 * it. The constructor shows a spinner dialog. doInBackground sends a GET to params[0] and reads
 * the first value of the "ms_latest_version" response header as "flag". It adds "updateInfo",
 * "valid" and "clientMD5" when the JSON body has them. onPostExecute closes the spinner and acts
 * on the flag. Flag 0 opens a confirm dialog whose OK button passes "valid" and "clientMD5" as
 * headers to DownloadAndInstallApk. Flag 1 shows a toast. The context must be an Activity, since
 * it is cast for isFinishing.
 */
package com.huawei.mjet.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.request.download.DownloadAndInstallApk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级功能
 *
 */
public class MPUpgradeTask extends AsyncTask<String, Integer, Map<String, Object>> {

    /**
     * Simple class name, used as the log tag for the parsed server reply.
     */
    private final String tag = getClass().getSimpleName();

    private Context context;

    private ProgressDialog progressDialog;

    private ErrorInterface dealError = null;

    /**
     * 升级
     * @param context
     */
    public MPUpgradeTask(Context context) {
        this(context, new MPDealError(context));
    }

    public MPUpgradeTask(Context context, ErrorInterface dealError) {
        this.context = context;
        this.dealError = dealError;
        // progressDialog stays null when the Activity is already finishing.
        if (!((Activity) context).isFinishing()) {
            // 进度条的对话框
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(this.context.getText(CR.getStringsId(context, "mjet_upgrade_alert")));
            // 设置对话框显示值
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 设置对话框取消按钮
            progressDialog.setButton2(this.context.getText(CR.getStringsId(context, "mjet_cancel")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) may interrupt the worker while it is blocked in the
                            // request. The result is then discarded.
                            MPUpgradeTask.this.cancel(true);
                        }
                    });
            progressDialog.show();
        }
    }

    /**
     * @param dealError
     *         the dealError to set
     */
    public void setDealError(ErrorInterface dealError) {
        this.dealError = dealError;
    }

    /**
     * 查询服务器版本信息，返回包含flag等字段的Map，无结果时返回null
     */
    @Override
    protected Map<String, Object> doInBackground(String... params) {

        // Without a URL nothing is requested, and onPostExecute only closes the spinner.
        if (params.length == 0) {
            return null;
        }

        // 发送版本查询请求, 获取网络连接状态和返回值
        Map<String, Object> requestMap = MPHttpRequest.requestGet(context, params[0], null);
        // 查询是否取消了异步任务,再决定是否执行下面的代码段
        if (this.isCancelled()) {
            // A task cancelled during the request returns null, so no upgrade prompt appears.
            return null;
        }

        int code = (Integer) requestMap.get("code");
        String result = (String) requestMap.get("result");
        if (200 == code) {

            // An empty 200 body is treated as no version information before any parsing.
            if ("".equals(result)) {
                return null;
            }

            JSONObject mb = Commons.parseResult(context, result);

            LogTools.d(tag, "[upgrade]result:" + mb.toString());
            // A body that dealErrorInfo reports as an error ends with null, as does any path that
            // does not reach the return below.
            if (!dealError.dealErrorInfo(mb)) {
                // The response headers sit in the request map under "httpRequest_response_key".
                // Each header maps to a list of values.
                Map<String, ?> headerMap = (Map<String, ?>) requestMap.get("httpRequest_response_key");
                List<String> header = (List<String>) headerMap.get("ms_latest_version");

                // 成功获取服务器版本信息
                Map<String, Object> version = new HashMap<String, Object>();
                // A missing or empty version header gives null even when the body parsed fine, so
                // no dialog is shown.
                if (null != header && header.size() > 0 ) {
                    version.put("flag", header.get(0));
                    // Each body field is optional. If getString throws, the map is still returned
                    // with the fields added before the failure.
                    try {
                        if (mb.has("LatestVerContent")) {
                            version.put("updateInfo", mb.getString("LatestVerContent"));
                        }
                        if (mb.has("valid")) {
                            version.put("valid", mb.getString("valid"));
                        }
                        if (mb.has("clientMD5")) {
                            version.put("clientMD5",mb.getString("clientMD5"));
                        }
                    } catch (JSONException e) {
                    	e.printStackTrace();
                    }
                    return version;
                }
            }

        } else {
            // A non-200 status goes to the error handler, and the task ends with null.
            dealError.dealErrorCode(code, result);
        }
        return null;
    }

    /**
     * 异步任务执行结果
     */
    @Override
    protected void onPostExecute(final Map<String, Object> version) {

        if (!((Activity) context).isFinishing()) {
            progressDialog.dismiss();
            // A null map covers every failure and empty case above, so only the spinner is closed.
            if (version == null) {
                return;
            }

            // 查询是否取消了异步任务,再决定是否执行下面的代码段
            if (this.isCancelled()) {
                return;
            }

            String flag = (String) version.get("flag");
            // The flag must be a numeric string. 0 opens the upgrade prompt, 1 shows a toast, and
            // any other number does nothing.
            if (Integer.parseInt(flag) == 0) {
                // 升级
                new AlertDialog.Builder(context)
                        .setTitle(CR.getStringsId(context, "mjet_version_alert_title"))
                        .setMessage(CR.getStringsId(context, "mjet_version_alert_dialog"))
                        .setPositiveButton(CR.getStringsId(context, "mjet_alert_update_ok"), new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The download starts only when Commons.getAlertOfNetWork returns
                                // true for the current network.
                                if (Commons.getAlertOfNetWork(MPUpgradeTask.this.context)) { // 有网络提示
                                    HashMap<String,String> headers = new HashMap<String,String>();
                                    // "clientMD5" is forwarded only together with "valid". For
                                    // example, {valid:"1", clientMD5:"x"} sends both headers, but
                                    // {clientMD5:"x"} alone sends none.
                                    if(version.containsKey("valid")){
                                    	headers.put("valid", version.get("valid").toString());
                                    	if (version.containsKey("clientMD5")) {
                                    		headers.put("clientMD5", version.get("clientMD5").toString());
                                    	}
                                    }
                                    // The instance is not kept. Constructing it is the only call
                                    // this code makes to start the download.
                                    new DownloadAndInstallApk(MPUpgradeTask.this.context, null,headers);

                                }
                            }
                        }).setNegativeButton(CR.getStringsId(context, "mjet_alert_update_cancel"), new
                        DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                }).show();
            } else if (Integer.parseInt(flag) == 1) {
            	// Flag 1 shows the "mjet_renew_download_alert" text instead of a prompt.
            	Toast.makeText(context, CR.getStringsId(context, "mjet_renew_download_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
