/*
 * Fetches an upload token on a background thread with a GET to the service's token URL and reports
 * to a Handler. A 200 reply that is not valid JSON is taken as the token: it is stored with
 * BkHttpRequest.setUploadToken and sent as SUCCESS_GET_TOKEN. A JSON reply goes to the error
 * handler, and no message is sent.
 */
package com.huawei.mjet.request.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.request.upload.bktransmission.BkHttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTokenThread extends BaseThread {
    private Context context;
    private Handler handler;
    private ErrorInterface errorHandler;

    public static final int SUCCESS_GET_TOKEN = 0x10000310;
    public static final int FAILED_GET_TOKEN = 0x10000311;

    public RequestTokenThread(Context context,Handler handler) {
            this(context,handler,new MPDealError(context));
    }
    public RequestTokenThread(Context context,Handler handler,ErrorInterface errorHandler) {
        this.context = context;
        this.handler = handler;
        this.errorHandler = errorHandler;
    }

    public void run() {
        // Pausing only matters before run starts. Once past this check, the request runs to the
        // end.
        if (!isPause()) {
            String requestUrl = ServiceUrl.getUploadTokenUrl(context);
            HashMap<String, Object> resultMap = MPHttpRequest.requestGet(context, requestUrl, null);
            int code = (Integer) resultMap.get("code");

            String strResult = (String) resultMap.get("result");

            if (code == 200) {
                try {
                    JSONObject jsonObj = new JSONObject(strResult);
                    errorHandler.dealErrorInfo(jsonObj);
                } catch (JSONException e) {
                    BkHttpRequest.setUploadToken(strResult);
                    // arg1 is -1 because success carries no status code.
                    postResult(SUCCESS_GET_TOKEN, -1, strResult);
                }
            } else {
                // Non-200 codes go out in arg1 with the raw result, which EDMFileUpload turns into
                // UPLOAD_FAILURE.
                postResult(FAILED_GET_TOKEN, code, strResult);
            }

        }
        super.run();
    }

    /**
     * 将获取到的结果发送到handler
     */
    private void postResult(int msgWhat, int code, Object result) {
        // With a null handler, results are neither logged nor delivered, but the token is still
        // stored.
        if (handler != null) {
            LogTools.d("==RequestTokenThread==", "strResult:" + result);
            Message msg = new Message();
            msg.what = msgWhat;
            msg.obj = result;
            msg.arg1 = code;
            handler.sendMessage(msg);
        }
    }
}
