/*
 * Drives resumable uploads of a local file to a service URL in up to three request steps: create
 * an empty file of the same size on the server, send the data (left to subclasses through
 * uploadFile), then check the file. Per-file state lives in the upload database, matched by file
 * path, service URL, size and user, and in memory maps keyed by an MD5 of those fields that hold
 * working threads, progress threads and summed progress. selectUploadMode sends each request to
 * the new, resume, cancel-and-reupload or reupload path. Each path starts a BkUploadThread, which
 * reads the stored method name to decide which step to run. Results, progress and failures reach
 * the caller as Handler messages whose what field is one of the status constants.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.encode.MPEncode;
import com.huawei.mjet.request.upload.BaseThread;
import com.huawei.mjet.utility.MPUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import md5.MD5;

/**
 * Subclasses supply the data transfer, cancelling, failure marking and the two thread callbacks.
 * The handler given to uploadFile is an UploadHandler built around this instance.
 */
public abstract class AbstractBkUploader {
	/**
	 * These method names go out as the methodName request parameter. They are also stored in the
	 * upload record, so a later resume knows which step to continue from.
	 */
	protected final String CREATEFILE_METHOD_NAME = "createEmptyFile";
	protected final String UPLOADFILE_METHOD_NAME = "uploadFile";
	protected final String CHECKFILE_METHOD_NAME = "checkFile";
	protected final String GET_FILELENGHT_METHOD_NAME = "getFileLength";
	protected final String UPLOAD_NEW_MODE = "uploadNewFile";
	protected final String UPLOAD_RESUME_MODE = "resumeUpload";
	protected static final int UPLOAD_THREAD_FAILURE = 0;
	protected static final int UPLOAD_THREAD_SUCCESS = 1;
	/**
	 * Codes sent by checkUploader to the handler it is given.
	 */
	public static final int UPLOAD_STATUS_NOT_UPLOADED = 0x01000000 + 16;
	public static final int UPLOAD_STATUS_FINISHED = 0x01000000 + 17;
	public static final int UPLOAD_STATUS_UPLOADING = 0x01000000 + 18;
	public static final int UPLOAD_STATUS_FAILED = 0x01000000 + 19;
	/**
	 * Mode codes accepted by selectUploadMode; any other value is only logged.
	 */
	public static final int FILE_UPLOAD_MODE = 0x01000000 + 20; // 全新文件上传
	public static final int FILE_RESUME_UPLOAD_MODE = 0x01000000 + 21; // 断点续传
	public static final int FILE_CANCEL_REUPLOAD_MODE = 0x01000000 + 22; // 取消之前的上传记录，重新上传
	public static final int FILE_REUPLOAD_MODE = 0x01000000 + 23; // 重新上传
	/**
	 * Message codes sent to mResultBackHanlder; a progress message carries the percentage in the
	 * docVO's upload_progress.
	 */
	public static final int UPLOAD_AS_RESULT_FINISHED = 0x01000000 + 24;
	public static final int UPLOAD_AS_RESULT_FAILED = 0x01000000 + 25;
	public static final int UPLOAD_AS_RESULT_PROGRESS = 0x01000000 + 32;
	public static final int UPLOAD_AS_RESULT_GET_SERVERURL = 0x01000000 + 33;
	/**
	 * Uses the runtime subclass's simple name, so log lines show the concrete uploader.
	 */
	private final String logTag = getClass().getSimpleName();
	protected Context mContext;
	/** 上传线程的数量 */
	protected int threadSize = 2;
	protected UploadDBManager dbManager = null;
	// 上传进度最大值为98%
	protected final int UPLOAD_MAX_PERCENT = 98;
	// 上传空文件时进度值为2%
	protected final int CREATE_EMPTY_FILE_PERCENT = 2;
	// 发送post请求或者写数据流到本地时，指定的数据流大小，默认为100k
	protected final long BLOCK_SIZE = 100 * 1024L;
	/**
	 * A value is either a single BaseThread or a BaseThread array, and interruptThread handles
	 * both. A key being present is what isUploading reports. checkFile removes the key on success.
	 */
	protected HashMap<String, Object> uploadingThreadPool = new HashMap<String, Object>();
	/** 缓存上传进度 */
	protected HashMap<String, Long> uploadProgressMap = new HashMap<String, Long>();
	/**
	 * Progress-reporting threads; interruptSendProgress pauses them and removes their key.
	 */
	protected HashMap<String, Object> uploadProgressThreadPool = new HashMap<String, Object>();
	protected Handler mResultBackHanlder = null;
	/**
	 * Passed to uploadFile as the handler for worker-thread results, so subclasses report through
	 * this instance.
	 */
	private Handler uploadHandler = new UploadHandler(this);

	public AbstractBkUploader(Context context) {
		mContext = context;
		dbManager = UploadDBManager.getInstance(context);
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

	/**
	 * 设置操作返回回调函数接口
	 */
	public void setCallbackHandler(Handler callbackhandler) {
		this.mResultBackHanlder = callbackhandler;
	}

	/**
	 * The order of checks decides the status. For example, a record with status 1 but no hw_doc_id
	 * is neither finished nor failed, so UPLOADING is reported even when no thread is running. The
	 * reply goes to the handler argument, not to mResultBackHanlder.
	 */
	public void checkUploader(DocVO docVO, Handler handler) {
		boolean uploaded = isUploaded(docVO);
		boolean isFinishedUpload = isFinishedUpload(docVO);
		boolean isFailedUpload = isFailedUpload(docVO);
		LogTools.i("----checkUploader----", "isUploaded:" + uploaded + ",isFinishedUpload:" + isFinishedUpload + ",isFailedUpload:" + isFailedUpload
				+ ",isUploading:" + isUploading(docVO) + ",Hw_doc_size():" + docVO.getHw_doc_size());

		if (!uploaded) {
			sendCallbackMessage(handler, UPLOAD_STATUS_NOT_UPLOADED, docVO);
		} else if (isFinishedUpload) {
			sendCallbackMessage(handler, UPLOAD_STATUS_FINISHED, docVO);
		} else if (isFailedUpload) {
			sendCallbackMessage(handler, UPLOAD_STATUS_FAILED, docVO);
		} else {
			sendCallbackMessage(handler, UPLOAD_STATUS_UPLOADING, docVO);
		}
	}

	/** 文件是否已经 上传到BK系统，而不管上传成功与否 */
	protected boolean isUploaded(DocVO docVO) {
		// The user in the selection is the current user from MPUtility, not the docVO's own
		// hw_user_id.
		String[] selectionArgs = { docVO.getFilePath(), docVO.getServiceURL(), docVO.getHw_doc_size(),
				MPUtility.getCurrentUser(mContext) };
		long count = dbManager.count("filepath=? and serviceurl=? and hw_doc_size=? and hw_user_id=?", selectionArgs);
		return count > 0 ? true : false;
	}

	/** 判断 文件是否已经 上传成功 */
	protected boolean isFinishedUpload(DocVO docVO) {
		String[] selectionArgs = { docVO.getFilePath(), docVO.getServiceURL(), docVO.getHw_doc_size(),
				MPUtility.getCurrentUser(mContext), "1" };
		// Finished needs both upload_status "1" and a stored hw_doc_id.
		long count = dbManager
				.count(
						"filepath=? and serviceurl=? and hw_doc_size=? and hw_user_id=? and upload_status=? and hw_doc_id not null",
						selectionArgs);
		return count > 0 ? true : false;
	}

	/** 文件是否已经 上传失败 */
	protected boolean isFailedUpload(DocVO docVO) {
		String[] selectionArgs = { docVO.getFilePath(), docVO.getServiceURL(), docVO.getHw_doc_size(),
				MPUtility.getCurrentUser(mContext), "0" };
		// Failed means the record holds upload_status "0".
		long count = dbManager.count(
				"filepath=? and serviceurl=? and hw_doc_size=? and hw_user_id=?and upload_status=?",
				selectionArgs);
		return count > 0 ? true : false;
	}

	/** 判断是否正在上传 */
	protected boolean isUploading(DocVO docVO) {
		// The pool key is built from the docVO's own hw_user_id, while the database checks above
		// use the current user.
		return uploadingThreadPool.containsKey(getThreadPoolKey(docVO));
	}

	/**
	 * 选择文件上传的模式
	 * */
	public void selectUploadMode(int mode, DocVO docVO) {
		if (docVO == null) {
			throw new NullPointerException("docVO is null...........");
		}

		switch (mode) {
		case FILE_UPLOAD_MODE:
			uploadNewFile(docVO);
			break;
		case FILE_RESUME_UPLOAD_MODE:
			resumeUpload(docVO);
			break;
		case FILE_CANCEL_REUPLOAD_MODE:
			cancelAndReUpload(docVO);
			break;
		case FILE_REUPLOAD_MODE:
			reUpload(docVO);
			break;
		default:
			LogTools.e(logTag,"Have no this MODE!!!!!");
			break;
		}
	}

	/**
	 * 开始一个全新的上传，需要先判断是否重复上传
	 * */
	protected void uploadNewFile(DocVO docVO) {
		// Acts as a duplicate guard: if any matching record exists, nothing happens and no
		// callback is sent. The method name is set before the insert, so the record starts at the
		// create-empty-file step.
		if (docVO != null && !isUploaded(docVO)) {
			docVO.setMethodname(CREATEFILE_METHOD_NAME);
			dbManager.addUploadRecord(docVO);
			BkUploadThread thread = new BkUploadThread(docVO);
			thread.start();
		}
	}

	/**
	 * 继续之前中断未完成的上传
	 * */
	protected void resumeUpload(DocVO docVO) {
		if (docVO != null) {
			// The loop variable replaces docVO with each stored record. Threads therefore run with
			// the stored method name and hw_doc_path, which lets them skip finished steps. Records
			// with status 1 are skipped, and an empty list starts nothing.
			List<DocVO> docList = dbManager.getUploadRecordList(docVO.getFilePath(), docVO.getServiceURL(),
					docVO.getHw_doc_size());
			BkUploadThread thread = null;
			for (int i = 0; i < docList.size(); i++) {
				docVO = docList.get(i);
				if (docVO.getUpload_status() != 1) {
					thread = new BkUploadThread(docVO);
					thread.start();
				}
			}
		}
	}

	/** 取消之前的上传记录，重新上传 */
	protected void cancelAndReUpload(DocVO docVO) {
		// Runs the subclass's cancel first, so reUpload then deletes the record and starts over.
		cancelUpload(docVO);
		reUpload(docVO);
	}

	/**
	 * 重新上传：先删除之前的上传记录，再开始一个全新的上传
	 * */
	protected void reUpload(DocVO docVO) {
		if (docVO != null) {
			// With the record deleted, the isUploaded guard in uploadNewFile passes and a fresh
			// create step begins.
			dbManager.deleteRecord(docVO.getFilePath(), docVO.getServiceURL(), docVO.getHw_doc_size());
			uploadNewFile(docVO);
		}
	}

	/**
	 * 暂停上传操作
	 * */
	 protected void interruptThread(DocVO docVO) {
		 // Worker threads are paused but left in uploadingThreadPool, so isUploading still reports
		 // true afterwards.
		 if (docVO != null) {
			 String key = getThreadPoolKey(docVO);
			 if (uploadingThreadPool.containsKey(key)) {
				 Object threadObj = uploadingThreadPool.get(key);
				 if (threadObj instanceof BaseThread[]) { // 多个线程上传
					 BaseThread[] workThreadArr = (BaseThread[]) threadObj;
					 BaseThread workingThread = null;
					 for (int i = 0; i < workThreadArr.length; i++) {
						 workingThread = workThreadArr[i];
						 if (workingThread != null) {
							 workThreadArr[i].pause();
						 }
					 }
				 } else if (threadObj instanceof BaseThread) { // 单个上传线程
					 ((BaseThread) threadObj).pause();
					 LogTools.d(logTag, "interrupt docVO:" + docVO.getMethodname() + ",threadObj:"
							 + threadObj.getClass().getSimpleName() + ",interrupted:"
							 + ((BaseThread) threadObj).isPause());
				 }
				 interruptSendProgress(docVO);
			 }
		 }
	 }

	/** 中断发送上传进度的线程 */
	protected void interruptSendProgress(DocVO docVO) {
		// The key is removed even when no progress thread was registered. Queued progress messages
		// whose obj is this same docVO object are dropped, so a stale percentage is not shown
		// after pausing.
		if (docVO != null) {
			String key = getThreadPoolKey(docVO);
			if (uploadProgressThreadPool.containsKey(key)) {
				Object progressThObj = uploadProgressThreadPool.get(key);
				if (progressThObj instanceof BaseThread) {
					((BaseThread) progressThObj).pause();
					LogTools.d(logTag, "interrupt progressThObj:" + progressThObj.getClass().getSimpleName()
							+ ",interrupted:" + ((BaseThread) progressThObj).isPause());
				}
			}
			uploadProgressThreadPool.remove(getThreadPoolKey(docVO));
			if (mResultBackHanlder != null) {
				// 移除任何已存在的UPLOAD_AS_RESULT_PROGRESS消息，以及参数包含docVO对象
				mResultBackHanlder.removeMessages(UPLOAD_AS_RESULT_PROGRESS, docVO);
			}
		}
	}

	/**
	 * 组装请求参数
	 * */
	protected HashMap<String, Object> getRequestParam(DocVO docVO) {
		// The whole parameter set is folded into a single hw_upload_code value by UploadTool, so
		// the returned map holds only that key. The file name bytes go through MPEncode first.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("methodName", docVO.getMethodname());
		params.put("hw_user_id", docVO.getHw_user_id());
		params.put("hw_business_key", docVO.getHw_business_key());
		params.put("hw_system_name", docVO.getHw_system_name());
		params.put("hw_doc_name", MPEncode.bytes2String(docVO.getHw_doc_name().getBytes()));
		params.put("hw_doc_path", docVO.getHw_doc_path());
		params.put("hw_doc_size", docVO.getHw_doc_size());
		params.put("hw_doc_type", docVO.getHw_doc_type());
		// 如果本次请求中包含需要校验文件crc的命令，则在此处计算crc
		if (docVO.getMethodname().equals(CHECKFILE_METHOD_NAME)) {
			// Only the check step carries a checksum, worked out from the local file at request
			// time.
			params.put("checksum", UploadTool.crcChecksum(docVO.getFilePath()));
		}
		String hw_upload_code = UploadTool.getHw_upload_code(params);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("hw_upload_code", hw_upload_code);
		return map;
	}

	/**
	 * 在服务器创建一个同样大小的空文件，请求成功后会返回一个hw_doc_path
	 * <p>路径需要保存在本地数据库中
	 * 
	 * @return 返回一个DocVO对象，或者返回null以终止后续操作
	 */
	protected DocVO createEmptyFile(DocVO docVO, BaseThread workThread) {
		// Returns null with no callback and no failedUpload when the response is null, the thread
		// is null, or the thread was paused during the request. The method name stored on success
		// is still the create step's, because run switches it to the upload step only after this
		// returns.
		String url = docVO.getServiceURL();
		HashMap<String, Object> map = BkHttpRequest.requestPost(mContext, url, getRequestParam(docVO));
		if (map != null && workThread != null && !workThread.isPause()) {
			String result = (String) map.get("result");
			LogTools.d("----createEmptyFile----", "result=" + result);
			// 当返回码为200时，表示请求成功
			if ((Integer) map.get("code") == 200) {
				// 判断请求是否成功
				String hw_doc_path = (String) UploadTool.getFieldValue(result, "hw_doc_path", "");
				docVO.setHw_doc_path(hw_doc_path);
				LogTools.d("---createEmptyFile---", "hw_doc_path:" + hw_doc_path);
				if (!hw_doc_path.equals("")) {
					// Reports the fixed 2% share for this step; threadProgress subtracts the same
					// 2 later.
					sendProgressCallback(docVO, CREATE_EMPTY_FILE_PERCENT);
					// 需要将hw_doc_path以及methodname写入数据库，下次上传可以直接从数据库读取
					String[] field = new String[] { "hw_doc_path", "methodname" };
					String[] vlaue = new String[] { hw_doc_path, docVO.getMethodname() };
					dbManager.updateFileRecord(docVO, field, vlaue);
					// 这里只是返回docVO，文件的上传动作在uploadFile中进行
					return docVO;
				} else {
					// A 200 response without a hw_doc_path is still a failure; the server's
					// return_message becomes the error text.
					docVO.setError_code((Integer) map.get("code"));
					docVO.setError_message((String) UploadTool.getFieldValue(result, "return_message", ""));
					sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_FAILED, docVO);
				}
			} else {
				docVO.setError_code((Integer) map.get("code"));
				docVO.setError_message(result);
				sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_FAILED, docVO);
			}
			// Both failure branches end here, so the record is marked failed and the caller gets
			// null.
			failedUpload(docVO);
			docVO = null;
		} else {
			docVO = null;
		}
		return docVO;
	}

	/** 校验文件 */
	protected void checkFile(DocVO docVO, BaseThread workThread) {
		String url = docVO.getServiceURL();
		HashMap<String, Object> map = BkHttpRequest.requestPost(mContext, url, getRequestParam(docVO));
		// A null response or paused thread ends the step silently with nothing recorded.
		if (map != null && workThread != null && !workThread.isPause()) {
			String result = (String) map.get("result");
			LogTools.d("----checkFile----", "result=" + result);
			if ((Integer) map.get("code") == 200) {
				try {
					// 判断请求是否成功
					int is_success = Integer.parseInt(String.valueOf(UploadTool.getFieldValue(result, "is_success", "")).trim());
					if(is_success == 1) {
						// 判断返回上传成功时，是否返回Hw_doc_id
						String Hw_doc_id = ((String) UploadTool.getFieldValue(result, "hw_doc_id", ""));
						if(!Hw_doc_id.equals("")) {
							// Removed from the pool before the record update, so isUploading turns
							// false as soon as the record says finished.
							uploadingThreadPool.remove(getThreadPoolKey(docVO));
							docVO.setHw_doc_id(Hw_doc_id);
							String[] field = new String[] { "methodname", "hw_doc_id", "upload_status" };
							String[] vlaue = new String[] { docVO.getMethodname(), Hw_doc_id, "1" };
							dbManager.updateFileRecord(docVO, field, vlaue);
							sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_FINISHED, docVO);
						}
						// Success without a hw_doc_id also returns here, with no finished or
						// failed callback and the record unchanged.
						return;
					} else {
						// 返回信息包含EDM-0905时，标记为上传失败且不再发送失败回调
						String return_message = (String) UploadTool.getFieldValue(result, "return_message", "");
						docVO.setError_code((Integer) map.get("code"));
						docVO.setError_message(return_message);
						// The read point is set to -1 on every non-success reply.
						docVO.setHaveReadPoint(-1L);
						// When the message contains this code the record is marked failed but no
						// failed callback is sent. Any other failure gets both.
						if (return_message.indexOf("EDM-0905") != -1) {
							failedUpload(docVO);
							return;
						}
					}
				} catch (Exception e) {
					LogTools.e(logTag, Log.getStackTraceString(e));
					docVO.setError_code((Integer) map.get("code"));
					docVO.setError_message(e.getClass().getName() + ":" + e.getMessage());
				}
			} else {
				docVO.setError_code((Integer) map.get("code"));
				docVO.setError_message(result);
			}
			failedUpload(docVO);
			sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_FAILED, docVO);
		}
	}

	/** 上传progress进度监听接口，并检测是否已经上传完毕 */
	protected void threadProgress(DocVO docVO, long len) {
		if (docVO != null) {
			float rate;
			// Lengths at or above the total size count as complete without touching the cache.
			// Smaller lengths are increments added to the running total.
			if (len >= Long.parseLong(docVO.getHw_doc_size())) { // 全部上传完成
				rate = 1;
			} else {
				long totalDLThreadLen = updateProgressInCache(docVO, len);
				// Locale.US keeps a dot as the decimal mark, which Float.parseFloat needs.
				// Example: size 1000, cached total 300, len 200 gives total 500, then "0.50" and
				// 50, so 48% is sent.
				rate = Float.parseFloat(String.format(Locale.US, "%.2f",
						(float) totalDLThreadLen / Long.parseLong(docVO.getHw_doc_size())));
			}
			if (rate >= 1) {
				// Once complete, the progress thread is paused and queued progress messages are
				// cleared before the final value is sent.
				interruptSendProgress(docVO);
			}
			// 放大100倍
			int progressValue = (int) (rate * 100);
			LogTools.d("--AbstractBkUploader--", "-------rate:" + rate + ",上传进度为:" + progressValue + "%");
			// 因为第一次createEmptyFile方法已经有回调显示2%的进度，uploadFile方法不用显示
			sendProgressCallback(docVO, (progressValue - CREATE_EMPTY_FILE_PERCENT));
		}
	}

	protected void sendProgressCallback(DocVO docVO, int progressValue) {
		docVO.setUpload_progress(progressValue);
		sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_PROGRESS, docVO);
	}

	/**
	 * 缓存上传进度
	 * @return 返回当前已经上传的总长度
	 * */
	protected long updateProgressInCache(DocVO docVO, long len) {
		// len is a delta: the map keeps a running sum per pool key. Example: deltas 100 and 250
		// return 100, then 350.
		long totalDownloadedLen = 0;
		if (docVO != null) {
			String key = getThreadPoolKey(docVO);
			if (uploadProgressMap.containsKey(key)) {
				totalDownloadedLen = uploadProgressMap.get(key);
			}
			totalDownloadedLen = totalDownloadedLen + len;
			uploadProgressMap.put(key, totalDownloadedLen);
		}
		return totalDownloadedLen;
	}

	/** 取消上传 */
	protected abstract void cancelUpload(DocVO docVO);

	/**
	 * 上传线程请求成功的回调方法
	 * */
	protected abstract void threadSuccessedCallback(Message paramMessage);

	/**
	 * 上传线程请求失败的回调方法
	 * */
	protected abstract void threadFailedCallback(Message paramMessage);

	protected abstract void failedUpload(DocVO docVO);

	/** 上传文件，uploadMode为uploadNewFile或resumeUpload */
	protected abstract void uploadFile(DocVO docVO, String uploadMode, Handler handler, BaseThread workThread);

	/** 生成存放到threadPool中的key */
	protected String getThreadPoolKey(DocVO docVO) {
		// The same file, URL, size and user always give the same key. A null docVO gives an empty
		// key.
		return docVO != null ? MD5.ToMD5(docVO.getFilePath() + "&" + docVO.getServiceURL() + "&"
				+ docVO.getHw_doc_size() + "&" + docVO.getHw_user_id()) : "";
	}

	/**
	 * 回调接口，调用处由上层调用者自行处理回调时的动作
	 */
	protected void sendCallbackMessage(Handler handler, int messageStatus, Object paramsObj) {
		sendCallbackMessage(handler, messageStatus, paramsObj, -1);
	}

	/**
	 * 回调接口，调用处由上层调用者自行处理回调时的动作
	 */
	protected void sendCallbackMessage(Handler handler, int messageStatus, Object obj, int percentage) {
		sendCallbackMessage(handler, messageStatus, obj, percentage, -1);
	}

	/**
	 * 回调接口，调用处由上层调用者自行处理回调时的动作
	 * 
	 * @param handler 上层应用提供的回调
	 * @param messageStatus 消息状态码
	 * @param paramsObj 回调所需对象
	 * @param arg1 参数一
	 * @param arg2 参数二
	 */
	protected void sendCallbackMessage(Handler handler, int messageStatus, Object paramsObj, int arg1, int arg2) {
		// -1 marks an argument as absent, so arg1 and arg2 keep Message's default, and -1 itself
		// can never be sent. A null handler drops the message.
		if (handler != null) {
			Message msg = new Message();
			msg.what = messageStatus;
			if (paramsObj != null) {
				msg.obj = paramsObj;
			}
			if (arg1 != -1) {
				msg.arg1 = arg1;
			}
			if (arg2 != -1) {
				msg.arg2 = arg2;
			}
			handler.sendMessage(msg);
		}
	}

	/** 真正开始上传的线程 */
	public class BkUploadThread extends BaseThread {
		/**
		 * The record this thread works on. Its method name decides which step run performs.
		 */
		private DocVO uploadDoc;

		public BkUploadThread(DocVO docVO) {
			super();
			this.uploadDoc = docVO;
		}

		@Override
		public void run() {
			// A thread paused before it starts does nothing, not even registering in the pool.
			if (!isPause()) {
				if (uploadDoc != null) {
					// 任何上传操作前，先缓存上传线程，方便查找或者停止上传
					uploadingThreadPool.put(getThreadPoolKey(uploadDoc), this);
					String methodname = uploadDoc.getMethodname();
					// 第一步.在服务器建一个空文件(createEmptyFile)
					if (methodname.equals(CREATEFILE_METHOD_NAME)) {
						DocVO docVO = createEmptyFile(uploadDoc, this);
						// Moves on to the data step only when the create step gave back a
						// non-empty path and the thread was not paused in the meantime.
						if (docVO != null && docVO.getHw_doc_path() != null && !docVO.getHw_doc_path().equals("")
								&& !isPause()) {
							// 第二步.上传文件(uploadNewFile, resumeUpload)
							docVO.setMethodname(UPLOADFILE_METHOD_NAME);
							uploadFile(docVO, UPLOAD_NEW_MODE, uploadHandler, this);
						}
					} else if (methodname.equals(UPLOADFILE_METHOD_NAME)) {
						// 第二步.断点续传，直接执行上传文件(resumeUpload)
						uploadDoc.setMethodname(UPLOADFILE_METHOD_NAME);
						// A resumed record already at the upload step goes straight to the
						// transfer in resume mode, skipping the create step. A method name
						// matching no step runs nothing.
						uploadFile(uploadDoc, UPLOAD_RESUME_MODE, uploadHandler, this);
					} else if (methodname.equals(CHECKFILE_METHOD_NAME)) {
						// 第三步.检查文件是否完整(checkFile)
						checkFile(uploadDoc, this);
					}
				}
				// Reached after the step methods return, and only when the thread was not paused
				// at the start.
				super.run();
			}
		}
	}

}
