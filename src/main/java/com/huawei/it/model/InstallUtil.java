/*
 * Helps with an add-on package: it checks whether a package is on the device and can install a
 * copy bundled in the assets. installApk copies the asset into the app's files directory, then
 * opens that file with an ACTION_VIEW intent of the package-archive type, which starts the system
 * installer.
 */
package com.huawei.it.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class InstallUtil {
	Context context;

	public InstallUtil(Context context) {

		this.context = context;
	}

	public boolean checkInstallApk(String packageName) {
		try {
			// GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled but kept their
			// data, so those count as installed.
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			if (applicationInfo != null) {
				Log.e("checkInstallApk", "apk已经安装........" + packageName);
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("checkInstallApk", "apk未安装........" + packageName);
			return false;
		}
		return false;
	}

	public void installApk() {
		AssetManager assetsManager = context.getResources().getAssets();
		String apkName = "smartshell-bt.apk";
		// openFileOutput writes into getFilesDir(), so this path points at the copy made below.
		String inPath = context.getFilesDir().getPath() + "/" + apkName;

		try {

			// copy the bundled apk from assets into the app's files directory
			InputStream inputStream = assetsManager.open(apkName);
			FileOutputStream outputStream = context.openFileOutput(apkName, Context.MODE_WORLD_READABLE);
			int len = 0;
			byte[] buf = new byte[1024];
			while (true) {
				// read returns -1 at the end of the asset; each pass copies up to 1024 bytes.
				len = inputStream.read(buf);
				if (len == -1) {
					break;
				}
				Log.e("Write", len + "");
				outputStream.write(buf, 0, len);
			}
			outputStream.flush();
			inputStream.close();
			outputStream.close();

			File ff = new File(inPath);
			Log.i("installApk", "file-------True---" + ff.getAbsolutePath());


			Uri data = Uri.fromFile(ff);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required when the context is not an Activity, for example the
			// Application.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(data, "application/vnd.android.package-archive");
			context.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
