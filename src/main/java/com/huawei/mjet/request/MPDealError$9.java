/*
 * OK-button listener of MPDealError.showWarningDialog; it adds no action and leaves AlertDialog to
 * close itself after the click.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

final class MPDealError$9 implements DialogInterface.OnClickListener {
    
        MPDealError$9(MPDealError dealError)
        {
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {   
            
        }
    }
