/*
 * Dialog button handler that only dismisses the dialog. It ignores the uploader passed to its
 * constructor and reports nothing back.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.DialogInterface;

/**
 * Closes the dialog without further action.
 */
final class DismissListener implements DialogInterface.OnClickListener {
    DismissListener(BkFileUploader uploader) {
        
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        
    }
    
}
