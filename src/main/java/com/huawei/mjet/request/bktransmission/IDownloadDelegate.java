package com.huawei.mjet.request.bktransmission;

public interface IDownloadDelegate {
	/**
	 * 下载进度回调
	 * @param urlstring        下载服务ID
	 * @param progress        进度百分比
	 */
	public void downloadProgress(String urlstring,int progress);
	
	/**
	 * 下载成功回调
	 * @param urlstring
	 */
	public void downloadSuccess(String urlstring);
	
    /**
     * 下载失败回调
     * @param urlstring
     * @param errorcode
     */
	public void downloadFailure(String urlstring,String errorcode);
}
