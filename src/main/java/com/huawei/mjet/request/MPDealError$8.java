/*
 * OK-button listener of MPDealError.showForceUpdateDialog. It keeps the owning MPDealError and, on
 * click, calls Commons.getAlertOfNetWork with that instance's context as read at click time.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

import com.huawei.mjet.common.Commons;

final class MPDealError$8 implements DialogInterface.OnClickListener {
    
        MPDealError$8(MPDealError dealError)
        {
            this.dealError = dealError;
        }
        
        private MPDealError dealError;
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            if (!Commons.getAlertOfNetWork(this.dealError.context))
            {
            }
        }
        
    }
