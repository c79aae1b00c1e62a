/*
 * OK-button listener of MPDealError.showBindDeviceDialog. It keeps the MPDealError it is built
 * with, and after dismissing the dialog it starts device binding only when that instance's context
 * is a LoginActivity.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;

import com.huawei.mjet.login.LoginActivity;

final class MPDealError$4 implements DialogInterface.OnClickListener {
    
        MPDealError$4(MPDealError dealError)
        {
            this.dealError = dealError;
        }
        
        private MPDealError dealError;
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            if (this.dealError.context instanceof LoginActivity)
            {
                ((LoginActivity)this.dealError.context).bindDev();
            }
			
        }
        
    }
