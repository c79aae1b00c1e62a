package com.huawei.mjet.request.upload.bktransmission;

import android.content.DialogInterface;

/**
 * Closes the dialog and selects upload mode FILE_UPLOAD_MODE for the current document.
 */

final class FirstModeClickListener implements DialogInterface.OnClickListener {
    
    /**
     * Keeps the uploader so that currentDoc is read at click time, not at construction.
     */
    FirstModeClickListener(BkFileUploader uploader) {
        this.uploader = uploader;
    }
    
    private BkFileUploader   uploader;
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses before selecting the mode, so the dialog closes even if selection throws.
        dialog.dismiss();
        uploader.selectUploadMode(AbstractBkUploader.FILE_UPLOAD_MODE, uploader.currentDoc);
    }
}
