/*
 * OK-button listener of MPDealError.showNetworkErrorDialog; it dismisses the dialog and keeps no
 * reference to the MPDealError it is built with.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

final class MPDealError$3 implements DialogInterface.OnClickListener {
    
        MPDealError$3(MPDealError dealError)
        {
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    }
