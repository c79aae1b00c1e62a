/*
 * Runs callback scripts on the main thread: each message carries a finished JavaScript string from
 * JsDownloadDelegate, which handleMessage passes to the bridge's executeJs.
 */
package com.huawei.mjet.request.bktransmission;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.mjet.common.LogTools;

final class JsMessageHandler extends Handler {
	private BkDownloadJavascript.JsDownloadDelegate delegate;

	JsMessageHandler(BkDownloadJavascript.JsDownloadDelegate delegate) {
		// initBkDownloader runs on the page's JavaScript thread, which has no looper.
		super(Looper.getMainLooper());
		this.delegate = delegate;
	}

	@Override
	public final void handleMessage(Message message) {
		LogTools.d("--BkDownloadDelegate--", (String) message.obj);
		delegate.outer.executeJs((String) message.obj);
	}

}
