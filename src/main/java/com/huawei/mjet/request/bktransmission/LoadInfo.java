/*
 * Summarises one download for callers: total bytes, bytes done, URL, local path and status code.
 * The fields are public boxed Integers because BkDownloadJavascript builds JSON by reading public
 * fields with reflection. The int getters unbox them, so on an instance made with the empty
 * constructor they throw NullPointerException until the setters run.
 */
package com.huawei.mjet.request.bktransmission;

public class LoadInfo {
	public Integer fileSize;
	public Integer completeSize;
	public String urlstring;
	public String savePath;
	public Integer downloadStatus;

	public LoadInfo(int fileSize, int completeSize, String urlstring) {
		// The short form leaves the path empty and the status at 0.
		this(fileSize, completeSize, urlstring, "",0);
	}

	public LoadInfo(int fileSize, int completeSize, String urlstring, String savePath, int downloadStatus) {
		super();
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.urlstring = urlstring;
		this.savePath = savePath;
		this.downloadStatus = downloadStatus;
	}

	public LoadInfo() {}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public String getUrlstring() {
		return urlstring;
	}

	public void setUrlstring(String urlstring) {
		this.urlstring = urlstring;
	}

	
	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	@Override
	public String toString() {
		return "LoadInfo [fileSize=" + fileSize + ", complete=" + completeSize + ", urlstring=" + urlstring + ", savePath=" + savePath
				+ ", downloadStatus=" + downloadStatus + "]";
	}
	
}
