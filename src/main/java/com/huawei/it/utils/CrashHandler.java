/*
 * Installed by init as the process-wide default uncaught-exception handler. On a crash it writes
 * the exception, its stack trace and a logcat dump to a per-day log file on a background thread,
 * waits two seconds and kills the process. saveErrorFile appends entries framed by START and END
 * markers, with the version code and name captured in init. It clears the Log directory when that
 * holds more than ten files. getLogCat dumps the logcat buffer and then clears it, and
 * getCurrentFile reads a .txt or .log file back as text.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.huawei.it.model.AppConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	/**
	 * Created eagerly at class load; nothing is handled until init installs it.
	 */
	public static CrashHandler crashHandler = new CrashHandler(); // CrashHandler实例
	// 系统默认的UncaughtException处理类
	Thread.UncaughtExceptionHandler mDefaultHandler;
	Context context;
	private static String versionName = "";
	/**
	 * Static so the static saveErrorFile can write them; they stay 0 and empty until init reads
	 * the package info.
	 */
	private static int versionCode;

	public static CrashHandler getInstance() {
		return crashHandler;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		// Installed before the version lookup, so a failed lookup leaves the handler active with
		// default version values.
		Thread.setDefaultUncaughtExceptionHandler(this); // 设置为默认的UncaughtException处理器
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		ex.printStackTrace();
		// handleException returns true for every input, so control reaches the else branch, which
		// sleeps and then kills the process.
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// Sleep一会后结束程序
			try {
				// The pause gives the writer thread started by handleException time to finish; the
				// kill does not wait for it.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息并保存到日志文件.
	 * 
	 * @param ex
	 * @return 始终返回true
	 */
	private boolean handleException(final Throwable ex) {
		if (ex == null)
			return true;
		new Thread() {
			public void run() {
				// prepare and loop give the writer thread a message loop; loop does not return
				// here, so the thread lives until the process is killed.
				Looper.prepare();
				String msg = ex.getLocalizedMessage() + "----------------\n" + Log.getStackTraceString(ex);
				String logcat = getLogCat();
				msg = msg + "\r\n" + logcat;
				saveErrorFile(msg);

				Looper.loop();
			};
		}.start();
		return true;
	}

	/**
	 * Synchronized so two callers in this process cannot interleave their entries in the same
	 * file.
	 */
	public synchronized static void saveErrorFile(String error) {
		FileWriter fileWriter = null;
		BufferedWriter Writer = null;
		try {
			// One file per calendar day; every write on the same day appends to it.
			String time = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
			String fileName = time + ".log";
			String path = AppConfig.FILEPATH + File.separator + "Log";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

			// With eleven or more files present, every file is deleted first, so the log history
			// restarts from this entry.
			if (file.listFiles().length > 10) {
				File[] fs = file.listFiles();
				for (File f : fs) {
					f.delete();
				}
				file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}

			}

			path = path + File.separator + fileName;
			file = new File(path);
			LogUtil.d(TAG, "Log_path: " + path);
			// The second argument opens the file in append mode, keeping earlier entries from the
			// same day.
			fileWriter = new FileWriter(file, true);
			Writer = new BufferedWriter(fileWriter);

			String buffer = "\r\n/*********START******************************************************/\r\n" + "Time:"
					+ new SimpleDateFormat("yyyy_MM_dd HH:mm:ss").format(new Date()) + "\r\n" + "VersionCode:"
					+ versionCode + "\r\n" + "VersionName:" + versionName + "\r\n\r\n";
			Writer.write(buffer);
			Writer.flush();
			Writer.write(error + "\r\n");
			Writer.flush();
			buffer = "\r\n/*********END******************************************************/\r\n\r\n";
			Writer.write(buffer);
			Writer.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (Writer != null) {
				try {
					Writer.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}

	}

	/**
	 * Reads only regular files ending in .txt or .log; anything else gives an empty string, and a
	 * read error returns whatever was read so far.
	 */
	public static String getCurrentFile(File pFile) {
		StringBuffer sfile = new StringBuffer();
		FileInputStream in = null;
		try {
			// 如果是文本形式的文件
			if (!pFile.isDirectory()
					&& (pFile.getName().endsWith(".txt") || pFile.getName().endsWith(".log"))) {
				in = new FileInputStream(pFile);
				byte[] b = new byte[1024];
				int a = -1;
				while ((a = in.read(b, 0, b.length)) != -1) {
					sfile.append(new String(b, 0, a));
				}
			}

		} catch (Exception e) {
			LogUtil.d(TAG, "getCurrentFile close error", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.d(TAG, "input close error", e);
				}
			}
		}
		return sfile.toString();
	}

	public static String getLogCat() {
		StringBuffer log = new StringBuffer();
		String CMD_LOGCAT = "logcat";
		// -d dumps the current buffer and exits instead of following it, and -v time prefixes each
		// line with a timestamp.
		String[] commandArray = { CMD_LOGCAT, "-v", "time", "-d" };
		InputStreamReader input = null;
		try {
			Process process = Runtime.getRuntime().exec(commandArray);
			input = new InputStreamReader(process.getInputStream());

			BufferedReader bufferedReader = new BufferedReader(input);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line + "\r\n");

			}
			bufferedReader.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Failures are appended to the returned text instead of thrown, so the crash log still
			// records them.
			log.append("获取logcat信息Error" + e.getMessage() + "\r\n");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					LogUtil.d(TAG, "input close error", e);
				}
			}
			// Clearing the buffer after the dump means the next dump holds only lines logged since
			// this one.
			try {
				String CMD_CLEAR = "logcat";
				String[] commandArrayClear = { CMD_CLEAR, "-c" };
				Runtime.getRuntime().exec(commandArrayClear);
			} catch (Exception e) {
				LogUtil.d(TAG, "Runtime error", e);
			}

		}

		return log.toString();
	}

}
