/*
 * Starts an upload in two steps. First it asks RequestTokenThread for a user token. Only when a
 * success message arrives does it build a BkFileUploader, hand it the caller's Handler and start
 * it on the file. A failed token request, or a failure while starting, is sent to that Handler as
 * a DocVO tagged UPLOAD_AS_RESULT_FAILED, carrying the message text and msg.arg1. selectUploadMode
 * and cancelUploadFile forward to the current BkFileUploader and do nothing while none exists yet.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.upload.RequestTokenThread;

import java.io.File;
import java.net.URLEncoder;

public class EDMBkFileUploader {
	/**
	 * Static, so an ErrorInterface given to any instance is also used by later instances built
	 * without one.
	 */
	private static ErrorInterface errorCallback;
	private Context context;
	private BkFileUploader fileUploader;
	private Handler uploadModeHandler;
	public EDMBkFileUploader(Context context){
		this.context = context;
	}
	
	public EDMBkFileUploader(Context context, ErrorInterface errorInterface){
		this.context = context;
		if (errorInterface != null) {
			errorCallback = errorInterface;
		}
	}
	
	public void setUploadModeCallback(Handler uploadModeHandler){
		if (uploadModeHandler != null) {
			this.uploadModeHandler = uploadModeHandler;
		}
	}
	
	/**
	 * 设置上传模式。
	 * */
	public void selectUploadMode(int uploadMode,DocVO docVO){
		if (fileUploader != null) {
			fileUploader.selectUploadMode(uploadMode,docVO);
		}else{
			LogTools.e("--EDMBkFileUploader--", "fileUploader is null!!!!");
		}
	}
	
	/**
	 * 上传指定路径的文件
	 * @param filePath - 指定的源文件路径
	 */
	public void upload(String filePath,Handler handler){
		upload(filePath, false,handler);
	}
	
	public void upload(String filePath,boolean isMultiThread,Handler handler){
		// Uses the fixed doctype "HTM" and bizkey "hw_isc_logistics".
		startUpload(filePath,"HTM","hw_isc_logistics",isMultiThread,handler);
	}
	
	public void upload(String filePath,String doctype,String bizkey,Handler handler){
		startUpload(filePath,doctype,bizkey,false,handler);
	}
	
	private void startUpload(final String filePath,final String doctype,final String bizkey,final boolean isMultiThread,final Handler handler){
		final File file = new File(filePath);
		// A path that does not exist is dropped silently; no message reaches handler.
		if(file.exists()){
			// The no-argument Handler binds to the calling thread's Looper, so startUpload must
			// run on a thread that has one.
			getUserToken(new Handler(){
				
				public void handleMessage(Message msg){
					String tokenStr =(String)msg.obj;
					// token request succeeded
					if (msg.what == RequestTokenThread.SUCCESS_GET_TOKEN) {
						try {
							// The encoded value is discarded, so this acts only as a check: a null
							// token throws and is reported below as a failure.
							URLEncoder.encode(tokenStr,"UTF-8");
							LogTools.d("---EDMBkFileUploader----", "isMultiThread:" + isMultiThread);
							fileUploader = new BkFileUploader(context,isMultiThread,handler);
							if (uploadModeHandler != null) {
								fileUploader.setUploadModeCallback(uploadModeHandler);
							}
							fileUploader.upload(filePath,doctype,bizkey);
							// Returning skips the failure report. A caught exception falls through
							// to it with the exception class and message as the text.
							return;
						} catch (Exception e) {
							e.printStackTrace();
							tokenStr = e.getClass().getName() + ":" + e.getMessage();
			            	 LogTools.e("--EDMBkFileUploader--", "[getToken]" + Log.getStackTraceString(e));
						}
					}
					if (handler != null) {
						DocVO vo = new DocVO();
						vo.setFilePath(filePath);
						vo.setHw_doc_name(file.getName());
						vo.setError_message(tokenStr);
						vo.setError_code(msg.arg1);
						Message message = new Message();
						// upload failed
						message.what = AbstractBkUploader.UPLOAD_AS_RESULT_FAILED;
						message.obj = vo;
						handler.sendMessage(message);
					}
					super.handleMessage(msg);
				}
				
			});
			
		}
	}
	
	public void cancelUploadFile(Context context, String filePath) {
		if (fileUploader != null) {
			fileUploader.cancelUpload(context, filePath);
		}
	}
	
	/**
	 * Passes the static errorCallback to the thread whenever one has been set by any instance.
	 */
	public void getUserToken(Handler handler){
    	RequestTokenThread requestThread;
    	if(null != errorCallback){
    		requestThread = new RequestTokenThread(context, handler,errorCallback);
    	}else{
    		requestThread = new RequestTokenThread(context, handler);
    	}
    	requestThread.start();
	}
}
