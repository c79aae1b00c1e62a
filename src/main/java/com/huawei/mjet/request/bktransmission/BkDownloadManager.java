/*
 * Keeps one Downloader per URL in memory and routes start, pause, resume, delete and status
 * queries to it. A single instance is shared through getInstance. Every Downloader reports to an
 * inner ManagerDelegate, which forwards each event to whatever delegate is currently set and drops
 * the URL's entry on success or failure. The download list is rebuilt from the stored per-range
 * records rather than from the in-memory map, so it also includes downloads that have no
 * Downloader in this process.
 */
package com.huawei.mjet.request.bktransmission;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BkDownloadManager {
	private Context context;
	/**
	 * Number of byte ranges each new file is split into.
	 */
	private int threadCount = 2;// 下载线程数
	/**
	 * Pool size given to each new Downloader. The pool is static and built only once, so only the
	 * value in force when it is first built takes effect.
	 */
	private int threadWorkerCount = 3;// 用于下载的线程池大小
	/**
	 * Keyed by URL; entries leave on success, on failure or on delete.
	 */
	private HashMap<String, Downloader> downloaders = new HashMap<String, Downloader>();// 保存已存在的任务
	private IDownloadDelegate delegate;// 下载状态回调
	private static BkDownloadManager instance;

	private BkDownloadManager(Context context) {
		this.context = context;
	}

	/**
	 * 获取单例
	 */
	public static BkDownloadManager getInstance(Context context) {
		// The first Context passed is kept; the argument of later calls is ignored.
		if (instance == null) {
			instance = new BkDownloadManager(context);
		}
		return instance;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * 用于真正下载的线程池大小
	 */
	public void setThreadWorkerCount(int count) {
		this.threadWorkerCount = count;
	}

	public void setDownloadDelegate(IDownloadDelegate delegate) {
		// A null delegate is ignored, so the current one stays.
		if (delegate != null) {
			this.delegate = delegate;
		}
	}

	/**
	 * 启动下载
	 * 
	 * @throws SocketTimeoutException
	 * @throws IOException
	 */
	public void startDownload(String url, String savePath) throws SocketTimeoutException, IOException {

		Downloader downloader;
		// An existing Downloader is reused, so its status and range list carry over.
		if (downloaders.containsKey(url)) {
			downloader = downloaders.get(url);
		} else {
			downloader = new Downloader(context, threadCount, threadWorkerCount, new ManagerDelegate());
		}
		// For a URL with no stored ranges this probes the server and stores the ranges; otherwise
		// it sums the stored ones.
		LoadInfo info = downloader.getDownloaderInfors(url, savePath);// 获取下载信息
		int fileSize = info.getFileSize();
		int compeleteSize = info.getCompleteSize();
		// A size of 0 (unknown length or a failed probe) starts nothing, but the Downloader is
		// still kept below.
		if (fileSize != 0) {
			// Example: stored ranges with 1000 of 1000 bytes done return at once, and the
			// Downloader is not kept.
			if (compeleteSize >= fileSize) {
				// 文件已经下载完
				return;
			} else {
				// 继续下载
				downloader.download();
			}
		}
		// Kept even when nothing started, so that later isDownloading and pause calls find it.
		downloaders.put(url, downloader);
	}

	/**
	 * 暂停下载
	 * 
	 * @param url
	 */
	public void pauseDownload(String url) {
		if (downloaders.containsKey(url)) {
			downloaders.get(url).pause();
		}
	}

	/**
	 * 续传下载
	 * 
	 * @param url
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */
	public void resumeDownload(String url) throws SocketTimeoutException, IOException {
		// The empty path means the stored records supply the path for a known URL.
		startDownload(url, "");
	}

	/**
	 * 删除下载
	 * 
	 * @param url
	 */
	public void deleteDownload(String url) {
		if (downloaders.containsKey(url)) {
			downloaders.remove(url);
		}
		Downloader.delete(context, url);
	}

	/**
	 * 加载下载列表
	 * 
	 * @return 下载列表
	 */
	@SuppressWarnings("unchecked")
	public List<LoadInfo> getDownloadList() {
		// Each stored record is one byte range of one URL; records with the same URL are merged
		// into one LoadInfo.
		List<DownloadInfo> list = DownloadInfoStore.getInstance(context).queryAll();
		HashMap<String, LoadInfo> loadInfos = new HashMap<String, LoadInfo>();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			DownloadInfo info = (DownloadInfo) iterator.next();
			if (loadInfos.containsKey(info.getUrl())) {
				LoadInfo loadInfo = loadInfos.get(info.getUrl());
				// Example: ranges 0–499 with 200 done and 500–999 with 100 done merge into
				// fileSize 1000 and completeSize 300.
				loadInfo.setCompleteSize(loadInfo.getCompleteSize()+info.getCompeleteSize());
				loadInfo.setFileSize(loadInfo.getFileSize()+(info.getEndPos() - info.getStartPos() + 1));
				// The higher code wins; for example, SUCCESS (1) and PAUSE (4) merge to PAUSE.
				loadInfo.setDownloadStatus(Math.max(loadInfo.getDownloadStatus(), info.getDownload_status()));
				loadInfos.put(info.getUrl(), loadInfo);
			} else {
				// The first record seen for a URL supplies its savePath.
				LoadInfo loadInfo = new LoadInfo(info.getEndPos() - info.getStartPos() + 1, info.getCompeleteSize(), info.getUrl(), info.getSavePath(),
						info.getDownload_status());
				loadInfos.put(info.getUrl(), loadInfo);
			}
		}
		// The order follows HashMap iteration, so it can change between calls.
		List<LoadInfo> loadInfoList = new ArrayList<LoadInfo>();
		Iterator loadInfor = loadInfos.keySet().iterator();
		while (loadInfor.hasNext()) {
			String url = (String) loadInfor.next();
			loadInfoList.add(loadInfos.get(url));
		}
		return loadInfoList;
	}

	/**
	 * 停止全部下载
	 */
	@SuppressWarnings("unchecked")
	public void pauseAllDownload() {
		// Flags every known task, then destroys the shared pool; the next Downloader created
		// builds a new pool.
		Iterator loadInfor = downloaders.keySet().iterator();
		while (loadInfor.hasNext()) {
			String url = (String) loadInfor.next();
			downloaders.get(url).pause();
		}
		Downloader.exitDownload();
	}

	/**
	 * 根据url判断是否正在下载
	 * 
	 * @param url
	 * @return
	 */
	public boolean isDownloading(String url) {
		// Unknown URLs, including finished or failed ones already removed from the map, count as
		// not downloading.
		if (downloaders.containsKey(url)) {
			return downloaders.get(url).isdownloading();
		} else {
			return false;
		}
	}

	/**
	 * Sits between each Downloader and the outside delegate; a null delegate just drops the
	 * events.
	 */
	private final class ManagerDelegate implements IDownloadDelegate {	
		@Override
		public final void downloadProgress(String url, int progress) {
			if(delegate != null)
			delegate.downloadProgress(url, progress);
		}

		@Override
		public final void downloadSuccess(String url) {
			if(delegate != null)
			delegate.downloadSuccess(url);
			// 下载成功后移除相应URL的任务
			downloaders.remove(url);
		}

		@Override
		public final void downloadFailure(String url, String failureMessage) {
			if(delegate != null)
				delegate.downloadFailure(url, failureMessage);
			downloaders.remove(url);
		}
	}

}
