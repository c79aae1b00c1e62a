/*
 * Uploads queued insight items to the server. checkAndStartSync starts the service only when the
 * queue is non-empty, and onStartCommand then reads a batch of 50 on a worker thread. Each item is
 * sent as one GET request and deleted after a 200 reply or when its content is empty. The service
 * stops itself with its start id once the batch is done, even after an exception.
 */
package com.huawei.mjet.insight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.utility.MPUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class InsightSyncService extends Service {
	public static final String TAG = "InsightSyncService";
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		LogTools.d("onStartCommand", "start");
        final InsightSyncService service = this;
		Thread thread = new Thread() {
		    @Override
		    public final void run() {
		            try {
						ArrayList<InsightItem> insightItemList = InsightManager.getInstance(service).selectPatchItems(50);
						int len = insightItemList.size(); 
						for (int i = 0; i < len; i++) { 
							InsightItem item = insightItemList.get(i);
                            // sendInsightItem returns false when the server did not answer 200,
                            // so that item stays for a later sync; empty items are deleted.
                            if (sendInsightItem(item))
                            	InsightManager.getInstance(service).deleteItem(item.getC_id());
						}
		            } catch(Exception ex) {
		            	ex.printStackTrace();
		            }
		            // This runs after the try block, so a failed send still ends this start
		            // request. START_NOT_STICKY below keeps the system from restarting the service
		            // if it is killed.
		            service.stopSelf(startId);
		    }
		};
		
		thread.start();
		return START_NOT_STICKY;
	}

	private boolean sendInsightItem(InsightItem item) {
		String content = item.getContent();
		if (content.length() > 0) { // just safety
			StringBuilder url = new StringBuilder(ServiceUrl.getInsightUrl(this));
			url.append("&muid=").append(MPUtility.getCurrentUser(this));
			url.append("&section=");

			// Run-time items are comma separated. For example, insight_run_time,1000,25 gives
			// section=///&starttime=1000&time=25, and any other part count leaves only the three
			// slashes.
			if (-1 != content.indexOf("insight_run_time")) {
		    	String[] paras = content.split(",");
		    	url.append("///");
		    	if (paras.length == 3) {
			   	    url.append("&starttime=").append(paras[1] + "");
			   	    url.append("&time=").append(paras[2] + "");
		    	}
    		} else {
				   // Other content is URL-encoded as UTF-8; if encoding fails the section value
				   // stays empty.
				   try {
						url.append(URLEncoder.encode(content, "utf-8"));
				   } catch (UnsupportedEncodingException e) {
						e.printStackTrace();
				   }		
    		}

	    	// The current time in milliseconds makes each request URL distinct.
	    	url.append("&cb=").append((new Date()).getTime() + "");
	    	LogTools.d("insight send", url.toString());
			// Send the insight data to the server.
			Map<String, Object> response = MPHttpRequest.requestGet(this, url.toString(), null);
			// The reply code is unboxed from the response map, so a missing code throws, and the
			// caller's catch stops the rest of the batch.
			int statusCode = (Integer)response.get("code");
			LogTools.d("insight", "================" + statusCode);
			return statusCode == 200;
		}
        return true;
	}
	
	public static void checkAndStartSync(Context context) {
		if (InsightManager.getInstance(context).countForItems() > 0) {
			Intent intent = new Intent(context, InsightSyncService.class);
        	context.startService(intent);
		}
	}
}
