/*
 * Dialog button listener that closes the dialog and asks the uploader to choose an upload mode
 * again for its current document, using a fixed mode code.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.DialogInterface;

final class UploadModeListener implements DialogInterface.OnClickListener {
	
	private BkFileUploader uploader;

	UploadModeListener(BkFileUploader uploader){
		this.uploader = uploader;
	}
	
	/**关闭对话框并重新选择上传模式*/
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		uploader.selectUploadMode(16777239 , uploader.currentDoc);
	}


}
