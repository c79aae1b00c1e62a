/*
 * Cancel-button listener of MPDealError.showBindDeviceDialog; it just dismisses the dialog, so
 * binding never starts on this path.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

final class MPDealError$5 implements DialogInterface.OnClickListener {
    
        MPDealError$5(MPDealError dealError)
        {
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {   
            dialog.dismiss();
        }
    }
