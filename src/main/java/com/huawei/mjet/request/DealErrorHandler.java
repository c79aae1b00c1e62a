/*
 * Android Handler that turns a message's what code into a call on the wrapped MPDealError, passing
 * msg.obj as the text. Codes 0, 1, 2, 7, 8, 1003 and 1091 each open their own dialog, and code 9
 * shows a short toast instead. Any other code is ignored. The handler runs on the thread whose
 * Looper it was built with.
 */
package com.huawei.mjet.request;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class DealErrorHandler extends Handler
{
    private MPDealError dealError;

    DealErrorHandler(MPDealError error)
    {
        this.dealError = error;
    }

    public final void handleMessage(Message msg)
    {
        // Every case except 9 casts msg.obj to String and passes it through unchanged.
        switch (msg.what)
        {
            case 0:
                this.dealError.showErrorDialog((String) msg.obj);
                break;

            case 1:
                this.dealError.showNetworkErrorDialog((String) msg.obj);
                break;

            case 1091:
                this.dealError.showChangePasswordDialog((String) msg.obj);
                break;

            case 2:
                this.dealError.showBindDeviceDialog((String) msg.obj);
                break;

            case 1003:
                this.dealError.showForceUpdateDialog((String) msg.obj);
                break;

            case 9:
                String str = "No data found.";
                String s = (String) msg.obj;
                // The server's "No data found." text is swapped for "No Data Found" when it
                // matches after trimming. Any other text is shown as sent, and a duration of 0 is
                // Toast.LENGTH_SHORT.
                if (str.trim().equals(s.trim()))
                    s = "No Data Found";
                Toast.makeText(this.dealError.context, s, 0).show();
                break;

            case 7:
                this.dealError.showWarningDialog((String) msg.obj);
                break;


            case 8:
                this.dealError.showNoticeDialog((String) msg.obj);
        }
    }
}
