/*
 * Cancel-button listener of MPDealError.showChangePasswordDialog; it dismisses the dialog without
 * opening the change-password page.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

final class MPDealError$7 implements DialogInterface.OnClickListener {
    
        MPDealError$7(MPDealError dealError)
        {
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    }
