/*
 * Thread with a pause flag that subclasses read before doing work.
 */
package com.huawei.mjet.request.upload;

public class BaseThread extends Thread {
    private boolean isPause = false;
    public final void pause(){
        isPause = true;
    }
    public final boolean isPause(){
        return isPause;
    }
}
