/*
 * Holds one stored byte range of one download: the range's slot number, its inclusive start and
 * end offsets, how many of its bytes are done, the URL, the local path and a status code.
 * Downloader creates these when it splits a file, and DownloadInfoStore stores and returns them.
 * BkDownloadManager merges those with the same URL into one LoadInfo for the list.
 */
package com.huawei.mjet.request.bktransmission;

public class DownloadInfo {
	/**
	 * Slot of the range within its URL, from 0 to the range count minus 1; the URL and this number
	 * pick the stored record to update.
	 */
	private int threadId;
	private int startPos;// 开始点
	/**
	 * Inclusive, so the range holds endPos - startPos + 1 bytes.
	 */
	private int endPos;// 结束点
	/**
	 * Bytes already written, counted from startPos.
	 */
	private int completeSize;// 完成度
	private String url;// 下载器网络标识
	/**
	 * 设置下载状态为：success pause failure
	 * （下载成功，暂停，失败）
	 */
	private int downloadStatus;
	/**
	 * 根据url再本地查询到对应的filepath
	 */
	private String savePath;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url, String savePath, int downloadStatus) {
		super();
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = compeleteSize;
		this.url = url;
		this.savePath = savePath;
		this.downloadStatus = downloadStatus;
	}

	public DownloadInfo() {
		super();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getCompeleteSize() {
		return completeSize;
	}

	public void setCompeleteSize(int compeleteSize) {
		this.completeSize = compeleteSize;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public int getDownload_status() {
		return downloadStatus;
	}

	public void setDownload_status(int download_status) {
		this.downloadStatus = download_status;
	}

	@Override
	public String toString() {
		return "DownloadInfo [threadId=" + threadId + ", startPos=" + startPos + ", endPos=" + endPos + ", compeleteSize=" + completeSize + ", savePath="
				+ savePath + ",dowload_status="+downloadStatus+"]";
	}
}
