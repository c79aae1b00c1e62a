/*
 * Exposes resumable downloading to page JavaScript through @JavascriptInterface methods that drive
 * the shared BkDownloadManager. The page must call initBkDownloader first: it stores the names of
 * three JavaScript callback functions, gets the manager and sets a JsDownloadDelegate on it. Until
 * then the start, pause, resume, delete and list calls do nothing. Results go back to the page as
 * script text of the form callbackName(json), which executeJs loads into the WebView on the main
 * thread. Progress, success and failure from download threads pass through JsDownloadDelegate and
 * a JsMessageHandler to executeJs, while errors thrown while starting or resuming go straight to
 * the error callback.
 */
package com.huawei.mjet.request.bktransmission;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import md5.MD5;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BkDownloadJavascript {
private Context context;
	private WebView webView;
	/**
	 * Names of page functions set by initBkDownloader; every event is sent as name(json), so each
	 * must be a function the page can reach from top-level script.
	 */
	private String successCallback;
	private String errorCallback;
	private String progressCallback;

	public static final String INTERFACE_NAME = "MEAPDownloader";

	// 下载管理器
	private BkDownloadManager downloadManager;

	/**
	 * context supplies the app data directory and the manager singleton; webView receives every
	 * callback script.
	 */
	public BkDownloadJavascript(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	/**
	 * 根据下载地址生成本地保存路径
	 */
	protected String getDownloadSavePath(String savePath) {
		// The extension is read from the URL before the variable is overwritten, so the local file
		// keeps the URL's file type.
		String extension = Commons.getExtension(savePath);
		// The name is built from MD5.ToMD5 of the URL plus that extension, inside the app's data
		// directory.
		savePath = context.getApplicationInfo().dataDir + File.separator + "w3_download_attachments" + MD5.ToMD5(savePath) + extension;
		return savePath;
	}

	/**
	 * 初始化断点下载控制器
	 * 
	 * @param downloadThreadNum
	 *            下载线程个数
	 * @param threadWorkerNum
	 *            下载线程池大小
	 * @param successCallback
	 *            下载成功回调
	 * @param errorCallback
	 *            下载错误回调
	 * @param progressCallback
	 *            进度回调
	 */
	@JavascriptInterface
	public void initBkDownloader(int downloadThreadNum, int threadWorkerNum, String successCallback, String errorCallback, String progressCallback) {
		// Callback names are stored before the delegate is set, because delegate events read them
		// each time they fire.
		this.successCallback = successCallback;
		this.errorCallback = errorCallback;
		this.progressCallback = progressCallback;
		// The manager is one shared instance. The thread counts below only affect Downloaders
		// created later, but the delegate is read on every event, so it also takes over downloads
		// that are already running.
		downloadManager = BkDownloadManager.getInstance(context);
		downloadManager.setThreadCount(downloadThreadNum);
		downloadManager.setThreadWorkerCount(threadWorkerNum);
		downloadManager.setDownloadDelegate(new JsDownloadDelegate());
	}

	/**
	 * 初始化断点下载控制器
	 * 
	 * @param successCallback
	 *            下载成功回调
	 * @param errorCallback
	 *            下载错误回调
	 * @param progressCallback
	 *            进度回调
	 */
	@JavascriptInterface
	public void initBkDownloader(String successCallback, String errorCallback, String progressCallback) {
		// Defaults: each file is split into 2 ranges, and the pool gets 1 worker if no pool exists
		// yet.
		initBkDownloader(2, 1, successCallback, errorCallback, progressCallback);
	}

	/**
	 * 启动下载
	 * 
	 * @param urlstring
	 */
	@JavascriptInterface
	public void startBkDownload(String urlstring) {
		// A URL that is already downloading is ignored with no callback, and so is every call made
		// before initBkDownloader.
		if (downloadManager != null && !downloadManager.isDownloading(urlstring)) {
			try {
				// Only errors from the size probe in getDownloaderInfors surface here; errors
				// during the transfer arrive later through the delegate.
				downloadManager.startDownload(urlstring, getDownloadSavePath(urlstring));
			}catch (SocketTimeoutException e) {
				// JSONObject.quote turns the text into a quoted, escaped string, so the call is
				// valid script.
				executeJs(String.format(errorCallback+"(%s);", JSONObject.quote("Socket is timeout")));
				LogTools.d("--BkDownloadJavascript--", e);
			} catch (IOException e) {
				executeJs(String.format(errorCallback+"(%s);", JSONObject.quote(e.getClass()+":"+e.getMessage())));
				LogTools.d("--BkDownloadJavascript--", e);
			}
		}
	}

	/**
	 * 暂停下载
	 * 
	 * @param urlstring
	 */
	@JavascriptInterface
	public void pauseBkDownload(String urlstring) {
		if (downloadManager != null) {
			// Only sets a flag. Each running range task sees it after its next read, saves its
			// progress and stops.
			downloadManager.pauseDownload(urlstring);
		}
	}

	/**
	 * 续传下载
	 * 
	 * @param urlstring
	 */
	@JavascriptInterface
	public void resumeBkDownload(String urlstring) {
		if (downloadManager != null) {
			try {
				// Goes through startDownload with an empty save path; for a URL with stored
				// ranges, the tasks take the path from each stored record.
				downloadManager.resumeDownload(urlstring);
			}catch (SocketTimeoutException e) {
				executeJs(String.format(errorCallback+"(%s);", JSONObject.quote("Socket is timeout")));
			} catch (IOException e) {
				executeJs(String.format(errorCallback+"(%s);", JSONObject.quote(e.getClass()+":"+e.getMessage())));
			}
		}
	}

	/**
	 * 删除下载
	 * 
	 * @param urlstring
	 *            下载地址
	 */
	@JavascriptInterface
	public void deleteBkDownload(String urlstring) {
		if (downloadManager != null) {
			// Removes the manager's entry and the stored range records for the URL through
			// Downloader.delete.
			downloadManager.deleteDownload(urlstring);
		}
	}

	/**
	 * 获取下载列表
	 */
	@JavascriptInterface
	public void getBkDownloadList(String successCallback, String errorCallback) {
		if (downloadManager != null) {
			// Answers to the callback names passed in this call, not to the ones from
			// initBkDownloader.
			List<LoadInfo> list = downloadManager.getDownloadList();
			try {
				if (list.size() > 0) {
					// Each LoadInfo becomes an object of its public fields: fileSize,
					// completeSize, urlstring, savePath and downloadStatus.
					JSONArray jsonArray = listToJson(list);
					executeJs(String.format(successCallback+"(%s);", jsonArray.toString()));
				} else {
					executeJs(String.format(successCallback+"(%s);", "[]"));
				}

			} catch (Exception e) {
				// Reflection and JSON errors reach the page as class:message.
				executeJs(String.format(errorCallback+"(%s);", JSONObject.quote(e.getClass()+":"+e.getMessage())));
				LogTools.d("--BkDownloadJavascript--", e);
			}
		}
	}

	/**
	 * 下载回调处理
	 */
	final class JsDownloadDelegate implements IDownloadDelegate {
		/**
		 * Lets JsMessageHandler get back to executeJs on the enclosing bridge.
		 */
		BkDownloadJavascript outer = BkDownloadJavascript.this;
		/**
		 * Bound to the main looper; download threads post finished script strings to it.
		 */
		private Handler handler = new JsMessageHandler(this);
		private JSONObject json = new JSONObject();

		@Override
		public final void downloadProgress(String urlstring, int progress) {
			Message message = Message.obtain();
			try {
				json.put("url", urlstring);
				json.put("progress", progress);
				json.put("status", "progress");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String s = json.toString();
			// Example: callback onP, URL u at 42% gives
			// onP({"url":"u","progress":42,"status":"progress"});.
			message.obj = String.format(progressCallback+"(%s);", s);
			handler.sendMessage(message);
		}

		@Override
		public final void downloadSuccess(String urlstring) {
			Message message = Message.obtain();
			try {
				json.put("url", urlstring);
				json.put("status", "success");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String s = json.toString();
			message.obj = String.format(successCallback+"(%s);", s);
			handler.sendMessage(message);
		}

		@Override
		public final void downloadFailure(String urlstring, String message) {
			Message dmessage = Message.obtain();
			try {
				json.put("url", urlstring);
				json.put("status", "failure");
				// The message is either an HTTP status code as text or the exception class and
				// message from Downloader.
				json.put("errorMessage", message);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String s = json.toString();
			dmessage.obj = String.format(errorCallback+"(%s);", s);
			handler.sendMessage(dmessage);
		}			
	}

	/**
	 * Logs the script and, when a WebView is set, posts it to the main thread.
	 */
	final void executeJs(final String js) {
		LogTools.d("--BkDownloadDelegate--", js);
		if(webView != null) {
			// The page calls this bridge on its JavaScript thread, and the WebView takes calls on the
			// main thread only.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// A javascript: URL evaluates the text in the page that is currently loaded.
					webView.loadUrl("javascript:" + js);
				}
			});
		}
	}

	/**
	 * Copies each public field, including inherited public ones, by reflection; private fields are
	 * skipped, and a null value leaves its key out, because JSONObject.put removes the key on
	 * null.
	 */
	public JSONObject objcetToJson(Object object) throws IllegalArgumentException, JSONException, IllegalAccessException {
		JSONObject jsonObject = new JSONObject();
		Field[] f = object.getClass().getFields();
		for (Field field : f) {
			jsonObject.put(field.getName(), field.get(object));
		}
		return jsonObject;
	}

	/**
	 * Boxed primitives are added as they are; any other element becomes an object built from its
	 * public fields by objcetToJson.
	 */
	public JSONArray listToJson(List<?> list) throws IllegalArgumentException, JSONException, IllegalAccessException {
		JSONArray jsonArray = new JSONArray();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Object objValue = iterator.next();
			if (objValue instanceof Byte || objValue instanceof Short || objValue instanceof Character || 
					objValue instanceof Integer || objValue instanceof Long || objValue instanceof Float || 
					objValue instanceof Double || objValue instanceof Boolean ) {
				jsonArray.put(objValue);
			} else {
				jsonArray.put(this.objcetToJson(objValue));
			}
		}
		return jsonArray;
	}
}
