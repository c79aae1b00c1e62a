/*
 * Downloads an app update package chosen from the params map and then installs it. The constructor
 * picks the W3 update URL or the app URL, strips an optional "#appType=" suffix to choose between
 * .zip and .apk, builds the save path and starts a DownloadTask at once. The task shows a progress
 * dialog with a cancel button and fetches the file in the background. When it ends, it either
 * reports an error through the ErrorInterface or checks the file length and then installs the apk,
 * or unzips the archive and installs the apks it finds. The context must be an Activity, because
 * the task casts it to check isFinishing.
 */
package com.huawei.mjet.request.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.common.PackageUtils;
import com.huawei.mjet.datastorage.MPFile;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;
import com.huawei.mjet.request.MPHttpRequest;
import com.huawei.mjet.zip.MPZip;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

import org.json.JSONObject;

public class DownloadAndInstallApk {
	private Context context;
	/**
	 * Receives error codes and JSON error info from onPostExecute; the three-argument constructor
	 * passes an MPDealError.
	 */
	private ErrorInterface errorCallback;
	
	private HashMap<String, String> params;
	/**
	 * Both are set only when a URL was found; the task joins them to form the target file path.
	 */
	private String saveDir = "";
	private String fileName = "";

	private DownloadTask downloadTask;

	public DownloadAndInstallApk(Context context, Handler handler, HashMap<String, String> params,ErrorInterface errorCallback) {
		this.context = context;
		if (errorCallback != null) {
			this.errorCallback = errorCallback;
		}
		this.params = params;
		String name = "";
		
		// 获取文件下载地址
		String url = "";
		// Null params leave url empty, which leads to the toast branch; isW3 must equal "1" to
		// select the W3 address.
		if (this.params != null) {
			if (this.params.get("isW3") != null && "1".equals(this.params.get("isW3"))) {
				url = Commons.getW3updateUrl(context);//获取W3地址
			} else {
				url = Commons.getAppUrl(context);//获取APP文件地址
			}
		}
		if (!url.equals("")) {
			String appType = "";
			// For a URL ending in "#appType=zip" the marker and all text after it are cut off and
			// the file gets ".zip"; any other appType value, or no marker, gives ".apk".
			int i = url.indexOf("#appType=");
			if (i != -1) {
				appType = url.substring(i + "#appType=".length());
				url = url.substring(0, i);
				if (appType.equalsIgnoreCase("zip")) {
					name = ".zip";
				} else {
					name = ".apk";
				}
			} else {
				name = ".apk";
			}
			// The file becomes <dataDir>/files/<packageName>_download plus the extension, so every
			// download reuses the same name.
			saveDir = context.getApplicationInfo().dataDir + File.separator+"files"+File.separator;
			fileName = context.getPackageName()+"_download" + name;
			LogTools.d("--DownloadAndInstallApk--", "downloadUrl:" + url + ",file_name:" + fileName );
			downloadTask = new DownloadTask(this.context, handler);
			// The download starts from the constructor, so creating the object begins the
			// transfer.
			downloadTask.execute(new String[] { url });
		} else {
			Toast.makeText(context, context.getResources().getString(CR.getStringsId(context, "mjet_update_url_null")), Toast.LENGTH_SHORT).show();
		}

	}

	public DownloadAndInstallApk(Context context, Handler handler, HashMap<String, String> params) {
		this(context, handler, params, new MPDealError(context));
	}

	/**
	 * Raw AsyncTask: the argument is a String array holding the URL, progress arrives as Integer
	 * arrays of percent, and the result is the saved file's path, a "code:result" string, or null.
	 */
	final class DownloadTask extends AsyncTask {
		private Context context;
		private ProgressDialog progressDialog;
		/**
		 * Size reported by a 200 reply; onPostExecute compares it with the file length. It stays 0
		 * when no size is reported.
		 */
		private int fileSize = 0;

		public DownloadTask(final Context context, final Handler handler) {
			this.context = context;

			// When the Activity is finishing no dialog is built, and progressDialog stays null.
			if (!((Activity) this.context).isFinishing()) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setMessage(context.getText(CR.getStringsId(context, "mjet_version_download")));
				// Cancel stops the task and sends what=1 to the caller's handler so it can react.
				progressDialog.setButton2(context.getText(CR.getStringsId(context, "mjet_cancel")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (downloadTask != null) {
							downloadTask.cancel(true);
						}
						if (handler != null) {
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
				});
				progressDialog.show();
				// With cancelable false the back key does not close the dialog; only the cancel
				// button or onPostExecute does.
				progressDialog.setCancelable(false);
			}

		}

		@Override
		protected Object doInBackground(Object[] url) {
			Object result = null;

			// A null file skips the request, and the task returns null, which onPostExecute
			// ignores.
			File saveFile = MPFile.createFile(saveDir + fileName);
			if (saveFile != null) {
				HashMap<String, Object> resResult = MPHttpRequest.requestAttachment(this.context, ((String[]) url)[0], null,
						saveFile, new MPHttpRequest.FileDownloadDelegate() {
							public void downloadProgressed(int i) {
								// Progress is forwarded only until the task is cancelled.
								if (!DownloadTask.this.isCancelled()) {
									DownloadTask.this.publishProgress(new Integer[] { i });
								}
							}
						}, this);
				if (resResult != null) {
					// Any code other than 200 yields a string such as "404:" followed by the
					// result text, which onPostExecute splits on ':'.
					int code = ((Integer) resResult.get("code")).intValue();
					if (code == 200) {
						if (resResult.containsKey("fileSize")) {
							fileSize = (Integer) resResult.get("fileSize");
						}
						result = saveFile.getAbsolutePath();
					} else {
						result = code + ":" + resResult.get("result");
					}
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			super.onProgressUpdate(progress);
			if (!((Activity) context).isFinishing()) {
				if (this.isCancelled())
					return;
				progressDialog.setProgress(((Integer[]) progress)[0].intValue());
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Nothing is shown or installed once the Activity is finishing.
			if (!(this.context == null || ((Activity) this.context).isFinishing())) {
				progressDialog.dismiss();
				if (result != null) {
					try {
						// A result containing "4936" is read as "code:message". A message equal to
						// the timeout string goes to dealErrorCode; any other message becomes
						// {"errorInfo": "(code)" + error text} for dealErrorInfo.
						if (-1 != ((String) result).indexOf("4936")) {
							String[] resultArray = ((String) result).split(":");
							String res = resultArray[1];
							if (res.equalsIgnoreCase(this.context.getString(CR.getStringsId(this.context, "mjet_timeout")))) {
								errorCallback.dealErrorCode(Integer.parseInt(resultArray[0]), res);
							} else {
								String error_text = this.context.getString(CR.getStringsId(this.context, "mjet_update_system_error"));
								JSONObject json = new JSONObject();
								json.put("errorInfo", "(" + Integer.parseInt(resultArray[0]) + ")" + error_text);
								errorCallback.dealErrorInfo(json);
							}

						} else {
							// A result without "code" is taken as the saved file's path.
							if (-1 == ((String) result).indexOf("code")) {
								File f;
								// With external storage mounted, the returned path is used;
								// otherwise the file is looked up by fileName in the app's private
								// files directory.
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(((String) result));
								} else {
									f = DownloadAndInstallApk.this.context.getFileStreamPath(fileName);
								}
								// Install only when the file length equals the size from the
								// server; a mismatch shows the download alert instead.
								if (f.length() == fileSize) {

									try {
										if (f.isFile()) {
											String fileName = f.getName();
											if (fileName.endsWith(".apk")) {
												PackageUtils.installPackage(context, f);
											} else if (fileName.endsWith(".zip")) {
												// The archive is unpacked into the save directory,
												// with a trailing separator added if needed.
												String unzipDir = saveDir;
												if (!unzipDir.endsWith(File.separator)) {
													unzipDir = unzipDir + File.separator;
												}
												MPZip.unZipFile(f.getAbsolutePath(), unzipDir);
												// The zip is deleted after unpacking, so the scan
												// below sees only the extracted files.
												f.delete();
												File zipFile;
												zipFile = new File(unzipDir);
												File[] apkFiles = null;
												// Every .apk directly inside the save directory is
												// picked, including one left by an earlier download.
												if (zipFile.exists() && zipFile.isDirectory()) {
													apkFiles = zipFile.listFiles(new FileFilter() {
														public boolean accept(File pathname) {
															return pathname.getName().endsWith(".apk");
														}
													});

												}
												if (apkFiles.length <= 0) {
													apkFiles = null;
												}
												for (File apkFile : apkFiles) {
													PackageUtils.installPackage(context, apkFile);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(context, CR.getStringsId(this.context, "mjet_download_alert"), Toast.LENGTH_LONG)
											.show();
								}

							} else {
								// A result containing "code" is split on '='; the text after the
								// first '=' is parsed as the error code, e.g. "code=500" gives
								// 500.
								String rescode = ((String) result).split("=")[1];
								errorCallback.dealErrorCode(Integer.parseInt(rescode), "");
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
