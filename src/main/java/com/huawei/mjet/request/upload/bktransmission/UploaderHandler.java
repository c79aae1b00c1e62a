/*
 * Passes each message to BkFileUploader: it stores the message's DocVO as the uploader's current
 * document, logs its name, and then handles the result code in msg.what.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.LogTools;

/**把收到的消息交给BkFileUploader处理*/
final class UploaderHandler extends Handler {
	
	private BkFileUploader uploader;
	
	UploaderHandler(BkFileUploader uploader){
		this.uploader = uploader;
	}
	
	@Override
	public void handleMessage(Message msg) {
		uploader.currentDoc = msg.obj == null ? null : (DocVO)msg.obj; //获取上传任务信息
		LogTools.d(uploader.tag, uploader.currentDoc.getHw_doc_name());
		uploader.handleUploadResult(msg.what);
	}
}
