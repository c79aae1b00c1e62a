/*
 * Holds the state of one upload: the byte range and read position, the source path and service
 * URL, the hw_* document metadata, and the progress, status, thread, error and segment counters.
 * Each field has a plain getter and setter. clone makes a shallow field-by-field copy; the copies
 * share String and Long objects, and these cannot be changed in place.
 */
package com.huawei.mjet.request.upload.bktransmission;

public class DocVO implements Cloneable{
    /**
     * The range and read point are boxed, so they stay null until set, and their getters return
     * them as stored.
     */
    public Long startPosition;
    public Long endPosition;
    public Long haveReadPoint;
    //文件路径
    public String filePath;
    //需要调用的服务地址
    public String serviceURL;
	public String hw_doc_id;
	public String hw_doc_path;
	public String hw_user_id;
	public String hw_business_key;
	public String hw_system_name;
	public String hw_server_name;
	public String hw_doc_size;
	public String hw_doc_name;
	public String hw_doc_type;
	public String methodname;
	/**
	 * Boxed, but getUpload_status returns int, so this must be set before that getter is called or
	 * unboxing throws NullPointerException.
	 */
	public Integer upload_status;
	/**
	 * These private counters default to 0 and the message to null. They are reached only through
	 * the underscore-named accessors below, e.g. getError_code for errorCode.
	 */
	private int threadId;
	private int errorCode;
	private int uploadProgress;
	private String errorMessage;
	private int segmentIndex;
	private int totalSegmentCount;
	
	public int getUpload_progress() {
		return uploadProgress;
	}
	public void setUpload_progress(int upload_progress) {
		this.uploadProgress = upload_progress;
	}
	public int getThreadId() {
		return threadId;
	}
	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}
	public int getError_code() {
		return errorCode;
	}
	public void setError_code(int error_code) {
		this.errorCode = error_code;
	}
	public String getError_message() {
		return errorMessage;
	}
	public void setError_message(String error_message) {
		this.errorMessage = error_message;
	}
	public String getMethodname() {
		return methodname;
	}
	public void setMethodname(String methodname) {
		this.methodname = methodname;
	}
	
	public Long getStartPosition() {
		return startPosition;
	}
	public void setStartPosition(Long startPosition) {
		this.startPosition = startPosition;
	}
	public Long getEndPosition() {
		return endPosition;
	}
	public void setEndPosition(Long endPosition) {
		this.endPosition = endPosition;
	}
	public Long getHaveReadPoint() {
		return haveReadPoint;
	}
	public void setHaveReadPoint(Long haveReadPoint) {
		this.haveReadPoint = haveReadPoint;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getServiceURL() {
		return serviceURL;
	}
	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
	public String getHw_doc_id() {
		return hw_doc_id;
	}
	public void setHw_doc_id(String hw_doc_id) {
		this.hw_doc_id = hw_doc_id;
	}
	public String getHw_doc_path() {
		return hw_doc_path;
	}
	public void setHw_doc_path(String hw_doc_path) {
		this.hw_doc_path = hw_doc_path;
	}
	public String getHw_user_id() {
		return hw_user_id;
	}
	public void setHw_user_id(String hw_user_id) {
		this.hw_user_id = hw_user_id;
	}
	public String getHw_business_key() {
		return hw_business_key;
	}
	public void setHw_business_key(String hw_business_key) {
		this.hw_business_key = hw_business_key;
	}
	public String getHw_system_name() {
		return hw_system_name;
	}
	public void setHw_system_name(String hw_system_name) {
		this.hw_system_name = hw_system_name;
	}
	public String getHw_server_name() {
		return hw_server_name;
	}
	public void setHw_server_name(String hw_server_name) {
		this.hw_server_name = hw_server_name;
	}
	public String getHw_doc_size() {
		return hw_doc_size;
	}
	public void setHw_doc_size(String hw_doc_size) {
		this.hw_doc_size = hw_doc_size;
	}
	public String getHw_doc_name() {
		return hw_doc_name;
	}
	public void setHw_doc_name(String hw_doc_name) {
		this.hw_doc_name = hw_doc_name;
	}
	public String getHw_doc_type() {
		return hw_doc_type;
	}
	public void setHw_doc_type(String hw_doc_type) {
		this.hw_doc_type = hw_doc_type;
	}
	/**
	 * Unboxes upload_status. A DocVO created fresh and never given a status throws here.
	 */
	public int getUpload_status() {
		return upload_status;
	}
	public void setUpload_status(int upload_status) {
		this.upload_status = upload_status;
	}
	public int getSegmentIndex() {
		return segmentIndex;
	}
	public void setSegmentIndex(int segmentIndex) {
		this.segmentIndex = segmentIndex;
	}
	public int getTotalSegmentCount() {
		return totalSegmentCount;
	}
	public void setTotalSegmentCount(int totalSegmentCount) {
		this.totalSegmentCount = totalSegmentCount;
	}
	
	@Override
	public Object clone() {
		Object o = null;  
        try {  
            o = (DocVO) super.clone();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return o;  
	}
	
}
