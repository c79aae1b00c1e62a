/*
 * OK-button listener of MPDealError.showNoticeDialog; it adds no action, and AlertDialog closes
 * itself after any button click.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

final class MPDealError$1 implements DialogInterface.OnClickListener {
    
        MPDealError$1(MPDealError dealError)
        {
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            
        }
    }
