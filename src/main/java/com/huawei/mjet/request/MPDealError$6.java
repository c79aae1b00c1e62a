/*
 * OK-button listener of MPDealError.showChangePasswordDialog. After dismissing the dialog, it asks
 * Commons for the change-password URL of the owning MPDealError's context and starts a VIEW intent
 * on it with that same context.
 */
package com.huawei.mjet.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.huawei.mjet.common.Commons;

final class MPDealError$6 implements DialogInterface.OnClickListener {
    
        MPDealError$6(MPDealError dealError)
        {
            this.dealError = dealError;
        }
        
        private MPDealError dealError;
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {   
            dialog.dismiss();
            Intent it = new Intent("android.intent.action.VIEW", Uri.parse(Commons.getChangePwdrUrl(this.dealError.context)));
            this.dealError.context.startActivity(it);
        }
    }
