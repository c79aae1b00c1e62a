/*
 * Downloads one file on a background thread, shows its progress in a status-bar notification and,
 * optionally, in a progress dialog. Each instance registers itself in the static downloadMap under
 * its URL, so cancelDownload can find it by URL, delete the partial file and interrupt the thread.
 * DownloadThread posts numbered messages to a FileDownloadHandler: 1 sets up the notification and
 * dialog, 2 updates progress and 3 marks completion. The optional callbackHandler gets the public
 * progress, failure and completion codes. The constructor starts the download and creates a
 * Handler, so it needs a thread that has a Looper.
 */
package com.huawei.mjet.request.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.datastorage.MPFile;
import com.huawei.mjet.request.MPHttpRequest;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import md5.MD5;

public class FileDownload {
	/**
	 * Codes sent to callbackHandler: progress carries the percent in obj; failed and over carry no
	 * data.
	 */
	public static final int FILEDOWNLOADPROGRESS = 0x100012;
	public static final int FLIEDOWNLOADFAILED = 0x100010;
	public static final int FLIEDOWNLOADOVER = 0x100011;
	/**
	 * 在通知栏中点击通知的action值
	 */
	public static final String NOTIFICATION_ACTION_NAME = "com.huawei.mjet.NOTI_FILEDOWNLOAD_UNFINISHED_CLICKED";

	/**
	 * Keyed by URL, so a second download of the same URL replaces the earlier entry; entries are
	 * removed on cancel and on completion.
	 */
	static HashMap<String, Object> downloadMap = new HashMap<String, Object>();
	boolean showProgressDialog = false;
	ProgressDialog progressDialog;
	Context context;
	private String fileName;
	private File file;
	String url;
	private DownloadThread downloadThread;
	private Handler callbackHandler;

	private Handler handler = new FileDownloadHandler(this);
	Notification notification = null;
	/**
	 * Derived from the creation time; it keeps each download's notification separate from others
	 * made at another moment.
	 */
	private int notificationId = new Date().hashCode();

	public FileDownload(Context context, String url, File file, Handler callbackHandler, boolean showProgressDialog) {
		this.context = context;
		
		this.url = url;
		
		this.file = file;

		this.callbackHandler = callbackHandler;
		// The MD5 name plus the URL's extension is used only when no file is passed in.
		this.fileName = MD5.ToMD5(url) + Commons.getExtension(url);
		this.showProgressDialog = showProgressDialog;
		
		if (this.file == null) {
			File Path = Commons.getAppAttachmentPath(this.context);
			this.file = new File(Path, fileName);
		}
		
		// The instance is registered before the thread starts, so cancelDownload can already find
		// it while the download runs.
		downloadThread = new DownloadThread(this.context, this.url, this.file);
		FileDownload.downloadMap.put(this.url, this);
		downloadThread.start();
	}

	public FileDownload(Context context, String url, File file) {
		this(context, url, file, null, false);
	}

	public FileDownload(Context context, String url, File file, Handler callbackHandler) {
		this(context, url, file, callbackHandler, false);
	}

	public static void cancelDownload(String url) {
		FileDownload download = (FileDownload) downloadMap.get(url);		
		// An unknown URL does nothing. Queued progress messages are removed so that they cannot
		// post the notification again after it is cancelled.
		if (download != null && downloadMap != null) {
			download.handler.removeMessages(2);
			download.cancelNotification();
			if (download.file!=null && download.file.exists()) {
				download.file.delete();
			}
			downloadMap.remove(download.url);
			// Sets the interrupt flag that downloadProgressed checks before it posts progress.
			download.downloadThread.interrupt();
		}

	}

	/**
	 * 更新进度条
	 * 
	 * @param i
	 */
	public void updateNotifiProgress(int i) {
		// Needs the notification built by message 1; i is a percent out of 100.
		notification.contentView.setProgressBar(CR.getIdId(this.context, "filedown_progress"), 100, i, false);
		notification.tickerText = "";
		updateNotification();

	}

	final void updateNotification() {
		NotificationManager not = (NotificationManager) context.getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Does nothing until message 1 has created the notification.
		if (notification != null) {
			not.notify(notificationId, notification);
		}
	}

	/**
	 * 取消通知
	 */
	public void cancelNotification() {
		NotificationManager not = (NotificationManager) context.getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (notification != null) {
			not.cancel(notificationId);
		}
	}

	private final class DownloadThread extends Thread implements MPHttpRequest.FileDownloadDelegate {
		private int fileSize;
		private Context context;
		private String url;
		private File file;

		DownloadThread(Context context, String url, File file) {
			// Queued while the object is being built, so the notification and dialog are set up on
			// the handler's thread ahead of any progress messages the thread sends later.
			handler.sendEmptyMessage(1);
			this.url = url;
			this.file = file;
			this.context = context;
		}

		/*
		 * 实现文件下载
		 */
		@Override
		public void run() {
			try {
				HashMap<String, Object> downStatus = MPHttpRequest.requestAttachment(context, url, null, file, this, this);
				if (downStatus != null) {
					int status = (Integer) downStatus.get("code");
					if (status == 200) {
						if (downStatus.containsKey("fileSize")) {
							fileSize = (Integer) (downStatus.get("fileSize"));
							// Success needs the file length to match the reported size, or a size
							// of -1; otherwise neither handler is told and the file stays.
							if (file.length() == fileSize || fileSize == -1) {
								// Makes the finished file readable and writable by all users.
								MPFile.chmodFile(file.getAbsolutePath(), "666");
								if (callbackHandler != null) {
									callbackHandler.sendEmptyMessage(FLIEDOWNLOADOVER);
								}
								handler.sendEmptyMessage(3);
							}
						}
					} else {
						if (callbackHandler != null) {
							callbackHandler.sendEmptyMessage(FLIEDOWNLOADFAILED);
						}
						// delete
						cancelDownload(url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				cancelDownload(url);
			}
		}

		/*
		 * down long 100,value 10,down 10%
		 */
		public void downloadProgressed(int progress) {
			if (!this.isInterrupted()) {
				int i = progress;
				// Only multiples of 10 are posted: 37 is dropped and 40 is sent, which keeps
				// updates to the notification and callback few.
				if (i % 10 == 0) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = i;
					handler.sendMessage(msg);
					LogTools.i("--FileDownload--","==========progress:" + i);
					if (callbackHandler != null) {
						Message msg1 = new Message();
						msg1.obj = i;
						msg1.what = FILEDOWNLOADPROGRESS;
						callbackHandler.sendMessage(msg1);
					}
				}

			}

		}
	}

}
