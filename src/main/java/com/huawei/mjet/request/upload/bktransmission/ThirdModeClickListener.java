package com.huawei.mjet.request.upload.bktransmission;

import android.content.DialogInterface;

/**
 * Closes the dialog and selects upload mode 16777237 for the current document.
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
        uploader.selectUploadMode(16777237, uploader.currentDoc);
    }
    
}
