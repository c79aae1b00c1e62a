/*
 * OK-button listener of MPDealError.showErrorDialog; it only dismisses the dialog and ignores the
 * MPDealError passed to its constructor.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

final class MPDealError$2 implements DialogInterface.OnClickListener {
    
        MPDealError$2(MPDealError dealError)
        {
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    }
