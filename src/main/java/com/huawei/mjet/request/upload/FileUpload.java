/*
 * Starts one MPUploadTask per call, which posts the form to serviceUrl and reports through the
 * handler.
 */
package com.huawei.mjet.request.upload;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class FileUpload {
    private Context context;
    public FileUpload(Context context) {
        this.context = context;
    }
    
    public void upload(String serviceUrl, HashMap<String,Object> params,Handler handler) {
        MPUploadTask task = new MPUploadTask(context,params,handler);
        task.execute(serviceUrl);
    }
}
