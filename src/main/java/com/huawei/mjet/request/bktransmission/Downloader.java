/*
 * Downloads one URL in parallel byte ranges and can resume each range where it stopped.
 * getDownloaderInfors must run before download. For a URL the store reports as new, it asks the
 * server for the size, creates the file at full length, splits it into threadCount ranges and
 * stores them; otherwise it rebuilds its totals from the stored ranges. download then submits a
 * DownloadTask for each unfinished range to a thread pool shared by all Downloaders. The tasks
 * write into their own parts of the file, add to downloadedSize under a lock on the Downloader,
 * store progress per range and report to the delegate; pause and failure travel through the shared
 * status field.
 */
package com.huawei.mjet.request.bktransmission;

import android.content.Context;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
	/**
	 * 下载成功
	 */
	public final static int SUCCESS = 1;
	/**
	 * 下载中
	 */
	public final static int DOWNLOADING = 2;
	/**
	 * 下载失败
	 */
	public final static int FAILURE = 3;
	/**
	 * 下载暂定
	 */
	public final static int PAUSE = 4;
	/*
	 * 下载文件的总大小
	 */
	private int fileSize;
	/**
	 * 总下载长度
	 */
	private long downloadedSize = 0;
	/**
	 * 线程数
	 */
	private int threadCount;
	/**
	 * 当前状态
	 */
	private int status = 0;
	/**
	 * 信息存储
	 */
	private DownloadInfoStore dbHelper;
	private final String logTag = this.getClass().getSimpleName();
	/**
	 * 下载线程池
	 */
	private static ThreadPool threadPool;
	/**
	 * 状态回调
	 */
	private IDownloadDelegate delegate;
	/**
	 * Ranges for this URL, filled by getDownloaderInfors; download does nothing while this is
	 * null.
	 */
	private List<DownloadInfo> infos;
	private LoadInfo loadInfo;

	public boolean isdownloading() {
		return this.status == DOWNLOADING;
	}

	/**
	 * @param context
	 *            上下文环境
	 * @param downloadThreadNum
	 *            下载线程数
	 * @param poolSize
	 *            线程池大小
	 * @param callback
	 *            状态回调
	 */
	public Downloader(Context context, int downloadThreadNum, int poolSize, IDownloadDelegate callback) {
		this.delegate = callback;
		dbHelper = DownloadInfoStore.getInstance(context);
		this.threadCount = downloadThreadNum;
		// The pool is static, so poolSize only counts when no pool exists yet; exitDownload clears
		// it.
		if (threadPool == null) {
			threadPool = new ThreadPool(poolSize);
		}
	}

	/**
	 * 根据url获取已下载信息或新建下载信息
	 * 
	 * @param urlstring
	 *            网络标示
	 * @param savePath
	 *            本地文件地址
	 * @return 下载信息
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */
	public LoadInfo getDownloaderInfors(String urlstring, String savePath) throws IOException, SocketTimeoutException {
		// Clearing status to 0 means download will submit tasks again, whatever state the previous
		// run left.
		status = 0;
		if (dbHelper.isNewUrl(urlstring)) {
			downloadedSize = 0;
			HttpURLConnection connection = (HttpURLConnection) new URL(urlstring).openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// A missing length (-1) becomes 0.
				fileSize = connection.getContentLength();// 根据响应获取文件大小
				if (fileSize < 0)
					fileSize = 0;
				File saveFile = new File(savePath);
				if (!saveFile.exists()) {
					File parentFile = new File(saveFile.getParent());
					parentFile.mkdirs();// 创建文件所在的目录
					saveFile.createNewFile();// 创建文件
				}
				// 使用随机访问文件类，根据系统分配的空间创建文件
				RandomAccessFile file = new RandomAccessFile(saveFile, "rwd");
				file.setLength(fileSize);
				file.close();
			} else {
				// 下载失败回调
				if (delegate != null) {
					// The HTTP status code is sent as the failure text, and the size becomes 0.
					delegate.downloadFailure(urlstring, responseCode + "");
				}
				fileSize = 0;
			}
			connection.disconnect();

			// Example: fileSize 1000 and threadCount 3 give range 333, so the ranges are 0–332,
			// 333–665 and 666–999, with the last range taking the remainder.
			int range = fileSize / threadCount;
			infos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadCount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, urlstring, savePath, status);
				infos.add(info);
			}
			// 保存最后一块
			DownloadInfo info = new DownloadInfo(threadCount - 1, (threadCount - 1) * range, fileSize - 1, 0, urlstring, savePath, status);
			infos.add(info);
			loadInfo = new LoadInfo(fileSize, 0, urlstring, savePath, status);
			// Ranges are stored only when the size is known.
			if (fileSize > 0) {
				dbHelper.saveDownloadInfos(infos);
			}
			return loadInfo;
		} else {
			return loadLocalInfo(urlstring, savePath);
		}
	}

	/**
	 * 获取本地下载信息
	 * 
	 * @param urlstring
	 *            网络标识
	 * @param savePath
	 *            本地路径
	 * @return 下载进度信息
	 */
	private LoadInfo loadLocalInfo(String urlstring, String savePath) {
		infos = dbHelper.queryByUrl(urlstring);
		int size = 0;
		int completeSize = 0;
		for (DownloadInfo info : infos) {
			completeSize += info.getCompeleteSize();
			// Summing the range lengths rebuilds the file size, for example 333 + 333 + 334 =
			// 1000.
			size += info.getEndPos() - info.getStartPos() + 1;
			// Only this local variable changes; the tasks later take their path from each stored
			// record.
			if (savePath.equals("")) {
				savePath = info.getSavePath();
			}
		}
		// downloadedSize starts at the stored total, so percentages carry on from there.
		downloadedSize = completeSize;
		fileSize = size;
		LogTools.d(logTag, "-----totalCompleteSize:" + downloadedSize + ",fileSize:" + fileSize);
		loadInfo = new LoadInfo(fileSize, completeSize, urlstring);
		return loadInfo;
	}

	/**
	 * 开始下载
	 */
	public void download() {
		// Status is set before any task is submitted, so a second call while running does nothing.
		if (infos != null && status != DOWNLOADING) {
			status = DOWNLOADING;
			for (DownloadInfo info : infos) {// 遍历下载信息，根据下载信息开启下载线程
				// Only unfinished ranges get a task; for example, range 0–332 with 333 bytes done
				// is skipped.
				if (info.getCompeleteSize() < (info.getEndPos() - info.getStartPos() + 1)) {
					// Marks the range DOWNLOADING in the store before its task runs.
					saveProgress(info.getUrl(), info.getThreadId(), info.getCompeleteSize(), status);
					DownloadTask task = new DownloadTask(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl(),
							info.getSavePath());
					threadPool.execute(task);
				}
			}
		}
	}

	/**
	 * 保存当前下载进度
	 * 
	 * @param urlstring
	 * @param threadId
	 * @param compeleteSize
	 */
	private void saveProgress(String urlstring, int threadId, long compeleteSize, int status) {
		// Updates the record matched by URL and slot number, writing the byte count and status as
		// text.
		dbHelper.updateDownloadInfo("url = ? and thread_id = ?", new String[] { urlstring, threadId + "" }, new String[] { "complete_size",
				"download_status" }, new String[] { compeleteSize + "", status + "" });
	}

	/**
	 * 删除下载记录
	 * 
	 * @param context
	 * @param urlstring
	 */
	public static void delete(Context context, String urlstring) {
		DownloadInfoStore.getInstance(context).deleteByUrl(urlstring);
	}

	/**
	 * 停止
	 */
	public void pause() {
		// Running tasks check status after each read, so they stop before their next write; the
		// pool itself keeps running.
		status = PAUSE;
	}

	/**
	 * 重置状态
	 */
	public void reset() {
		status = 0;
	}

	/**
	 * 关闭线程池
	 */
	public static void exitDownload() {
		// Destroys the pool shared by all Downloaders; the next constructor call builds a new one.
		if (threadPool != null) {
			threadPool.destroy();
			threadPool = null;
		}
	}

	/**
	 * 下载线程
	 */
	private final class DownloadTask implements Runnable {
		private int threadId;
		private int startPos;
		private int endPos;
		private int completeSize;
		private String url;
		private String savePath;
		/**
		 * Last percent this task reported, so the same value is not sent twice in a row from one
		 * thread; it starts at 0.
		 */
		private int lastPercent;

		public DownloadTask(int threadId, int startPos, int endPos, int completeSize, String urlstring, String localfile) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completeSize = completeSize;// 已下载的字节数
			this.url = urlstring;
			this.savePath = localfile;
		}

		@Override
		public final void run() {
			InputStream streamin = null;
			RandomAccessFile file = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(60 * 1000);
				connection.setReadTimeout(60 * 1000);
				connection.setRequestMethod("GET");
				// 设置断点下载
				connection.setRequestProperty("Range", "bytes=" + (startPos + completeSize) + "-" + endPos);
				LogTools.i(logTag, "bkTransition download->compeleteSize:" + completeSize + ",startPos:" + startPos + ",endPos:" + endPos);
				file = new RandomAccessFile(savePath, "rwd");
				// Writing starts at the same offset the request starts from, so bytes land in
				// their own place in the file.
				file.seek(startPos + completeSize);
				int responseCode = connection.getResponseCode();
				// 206 is the normal answer. A 200 is accepted only when this task covers the whole
				// file from byte 0, because then the full body is exactly its range.
				if (responseCode == HttpURLConnection.HTTP_PARTIAL
						|| (responseCode == HttpURLConnection.HTTP_OK && startPos + completeSize == 0 && endPos == fileSize - 1)) {
					streamin = connection.getInputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = streamin.read(buffer)) != -1) {
						// The block just read is not written, and the saved count covers only
						// written bytes, so a resume requests that block again.
						if (status == PAUSE) {
							saveProgress(url, threadId, completeSize, status);
							return;
						}
						file.write(buffer, 0, len);
						completeSize += len;
						int percent;
						// downloadedSize is shared by all tasks of this Downloader, hence the
						// lock; for example, 750 of 1000 bytes gives 75.
						synchronized (Downloader.this) {
							downloadedSize += len;
							// 反回下载进度百分比
							percent = (int) (downloadedSize * 100 / fileSize);
						}
						// At 100 the delegate gets downloadSuccess instead of downloadProgress.
						if (percent == 100) {
							if (delegate != null) {
								delegate.downloadSuccess(url);
							}
						} else if (delegate != null && percent != lastPercent) {
							delegate.downloadProgress(url, percent);
							lastPercent = percent;
						}
					}
					// 下载成功
					synchronized (Downloader.this) {
						if (status == DOWNLOADING && downloadedSize >= fileSize) {
							status = SUCCESS;
						}
					}
					// Each range that reaches the end of its stream is stored as SUCCESS.
					saveProgress(url, threadId, completeSize, SUCCESS);
					LogTools.i(logTag, "----Thread" + threadId + "-->mCompeleteSize:" + completeSize);

				} else {
					// Any other HTTP code is reported with the code as text.
					reportError(responseCode + "");
				}
			} catch (Exception e) {
				if (e instanceof SocketTimeoutException)
					reportError("socket is timeout");
				else {
					reportError(e.getClass().getName()+":"+e.getMessage());
				}
				e.printStackTrace();
			} finally {
				// Failures while closing are reported as well.
				try {
					if (streamin != null) {
						streamin.close();
					}
					if (file != null) {
						file.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
					reportError(e.getClass().getName()+":"+e.getMessage());
					e.printStackTrace();
				}
			}
		}

		/**
		 * 错误处理
		 * 
		 * @param errorCode
		 *            错误码
		 */
		private void reportError(String errorCode) {
			// FAILURE goes into the shared status; other tasks check only for PAUSE, so they keep
			// reading.
			status = FAILURE;
			saveProgress(url, threadId, completeSize, status);
			if (delegate != null) {
				delegate.downloadFailure(url, errorCode);
			}
		}
	}
}
