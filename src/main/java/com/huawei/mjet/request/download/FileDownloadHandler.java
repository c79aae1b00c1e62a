/*
 * Runs a FileDownload's internal messages on the thread that created it and writes directly to the
 * owner's dialog and notification fields. Message 1 builds the optional progress dialog and a
 * notification with an indeterminate bar. Message 2 moves both to the percent in obj. Message 3
 * dismisses the dialog, fills the bar, sets the default sound and removes the owner from
 * downloadMap; other what values are ignored.
 */
package com.huawei.mjet.request.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;

final class FileDownloadHandler extends Handler {
	private FileDownload owner;	

	FileDownloadHandler(FileDownload owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			if (owner.showProgressDialog) {
				owner.progressDialog = new ProgressDialog(owner.context);
				owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				owner.progressDialog.setMax(100);
				owner.progressDialog.setMessage(owner.context.getText(CR.getStringsId(owner.context, "mjet_version_download")));
				owner.progressDialog.setButton2(owner.context.getText(CR.getStringsId(owner.context, "mjet_cancel")),
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Cancel goes through the static method, which deletes the partial
								// file, cancels the notification and interrupts the thread.
								FileDownload.cancelDownload(owner.url);
							}
						});
				owner.progressDialog.show();
			}

			Intent intent = new Intent(FileDownload.NOTIFICATION_ACTION_NAME);
			// Tapping the notification broadcasts NOTIFICATION_ACTION_NAME; the intent carries no
			// extras.
			PendingIntent contentIntent = PendingIntent.getBroadcast(owner.context.getApplicationContext(), 0, intent, 0);
			owner.notification = new Notification();
			owner.notification.contentView = new RemoteViews(owner.context.getPackageName(), CR.getLayoutId(
					owner.context, "mjet_filedown_notification"));
			// The label shown in the notification comes from the URL's showName parameter.
			String showName=Commons.getParamValueOfUrl(owner.url, "showName");
			owner.notification.contentView.setTextViewText(CR.getIdId( owner.context, "filename"), showName);
			owner.notification.contentIntent = contentIntent;
			owner.notification.icon = CR.getDrawableId(owner.context, "ic_launcher");
			owner.notification.tickerText = owner.context.getString(CR.getStringsId(owner.context, "mjet_filedownload_begin"));
			// The bar stays indeterminate until the first progress message arrives.
			owner.notification.contentView.setProgressBar(CR.getIdId(owner.context, "filedown_progress"), 100, 0, true);

			owner.updateNotification();
			break;
		case 2:

			int flag = (Integer) msg.obj;
			if (owner.progressDialog != null) {
				owner.progressDialog.setProgress(flag);
			}
			// Message 2 needs the notification from message 1, which the download thread queues
			// first.
			owner.updateNotifiProgress(flag);
			break;

		case 3:
			if (owner.progressDialog != null) {
				owner.progressDialog.dismiss();
			}
			// The finish state keeps the notification on screen with a full bar and a "load over"
			// ticker.
			owner.notification.defaults = Notification.DEFAULT_SOUND;
			owner.notification.contentView.setProgressBar(CR.getIdId(owner.context, "filedown_progress"), 100, 100, false);
			owner.notification.tickerText = owner.context.getString(CR.getStringsId(owner.context, "mjet_filedownload_loadover"));

			owner.updateNotification();
			// Removing the entry means a later cancelDownload for this URL finds nothing and
			// leaves the finished file alone.
			if (FileDownload.downloadMap.get(owner.url) != null) {
				FileDownload.downloadMap.remove(owner.url);
			}
			break;
		}
	}
}
