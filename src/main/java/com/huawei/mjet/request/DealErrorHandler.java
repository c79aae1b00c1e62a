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
        switch (msg.what)
        {
            case 0:
                MPDealError.access$1200(this.dealError, (String) msg.obj);
                break;

            case 1:
                MPDealError.access$1300(this.dealError, (String) msg.obj);
                break;

            case 1091:
                MPDealError.access$1500(this.dealError, (String) msg.obj);
                break;

            case 2:
                MPDealError.access$1400(this.dealError, (String) msg.obj);
                break;

            case 1003:
                MPDealError.access$1600(this.dealError, (String) msg.obj);
                break;

            case 9:
                String str = "No data found.";
                String s = (String) msg.obj;
                if (str.trim().equals(s.trim()))
                    s = "No Data Found";
                Toast.makeText(this.dealError.context, s, 0).show();
                break;

            case 7:
                MPDealError.access$1700(this.dealError, (String) msg.obj);
                break;


            case 8:
                MPDealError.access$1800(this.dealError, (String) msg.obj);
        }
    }
}
