package com.huawei.mjet.request.upload.bktransmission;

import android.content.DialogInterface;

/**
 * Closes the dialog and selects upload mode FILE_RESUME_UPLOAD_MODE for the current document.
 */
final class ThirdModeClickListener implements DialogInterface.OnClickListener {
    
    /**
     * Keeps the uploader so that currentDoc is read at click time, not at construction.
     */
    ThirdModeClickListener(BkFileUploader uploader) {
        this.uploader = uploader;
    }
    
    private BkFileUploader   uploader;
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses before selecting the mode, so the dialog closes even if selection throws.
        dialog.dismiss();
        uploader.selectUploadMode(AbstractBkUploader.FILE_RESUME_UPLOAD_MODE, uploader.currentDoc);
    }
    
}
