/*
 * Passes results from upload threads back to the uploader: what 1 calls the success callback, what
 * 0 calls the failure callback, and any other value is ignored.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.os.Handler;
import android.os.Message;

final class UploadHandler extends Handler {
	private AbstractBkUploader uploader;

	UploadHandler(AbstractBkUploader uploader){
		this.uploader = uploader;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			uploader.threadSuccessedCallback(msg);
			break;
		case 0:
			uploader.threadFailedCallback(msg);
			break;

		default:
			break;
		}
		
	}
	

}
