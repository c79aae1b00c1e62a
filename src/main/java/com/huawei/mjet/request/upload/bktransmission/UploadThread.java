/*
 * Uploads one byte range of a file on a background thread and reports the outcome as a Message to
 * a handler. run copies the document fields into a map, and UploadTool turns that map into an
 * encrypted upload code. The code, the file and the range then go to BkHttpRequest, and the
 * response JSON is read for is_success. The pause flag from BaseThread is checked before and after
 * each costly step and inside the progress callback, so a paused thread sends neither progress nor
 * a result.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.encode.MPEncode;
import com.huawei.mjet.request.upload.BaseThread;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadThread extends BaseThread {
	private Handler handler;

	private DocVO doc;
	private Context context;
	/**
	 * Caller's progress listener. It can be null and is called only while the thread is not
	 * paused.
	 */
	final BkHttpRequest.FileUploadloadDelegate delegate;

	/**
	 * 初始化一个UploadThread
	 * 
	 * @param context
	 *            上下文
	 * @param doc
	 *            待上传的文件信息
	 * @param handler
	 *            上传结果处理器
	 * @param delegate
	 *            上传进度回调
	 */
	public UploadThread(Context context, DocVO doc, Handler handler, BkHttpRequest.FileUploadloadDelegate delegate) {
		this.doc = doc;
		this.handler = handler;
		this.context = context;
		this.delegate = delegate;

	}
	/**上传线程开始方法，调用BkHttpRequest.requestFileUpload(...)方法进行文件上传操作*/
	@Override
	public void run() {
		super.run();

		// Returning here means no request is built for a thread that was already paused.
		if (isPause())
			return;

		File uploadFile = new File(doc.getFilePath()); // 创建文件对象
		Long startPosition = doc.getStartPosition(); // 开始位置
		Long endPosition = doc.getEndPosition(); // 结束位置

		Map<String, String> upload_map = new HashMap<String, String>();
		upload_map.put("methodName", doc.getMethodname());
		upload_map.put("hw_user_id", doc.getHw_user_id());
		upload_map.put("hw_business_key", doc.getHw_business_key());
		upload_map.put("hw_system_name", doc.getHw_system_name());
		// The document name is turned into bytes with the platform default charset before MPEncode
		// converts it.
		upload_map.put("hw_doc_name", MPEncode.bytes2String(doc.getHw_doc_name().getBytes()));
		upload_map.put("hw_doc_size", doc.getHw_doc_size());
		upload_map.put("hw_doc_type", doc.getHw_doc_type());
		upload_map.put("hw_doc_path", doc.getHw_doc_path());
		// Positions go into the map as decimal text, for example 0 becomes "0".
		upload_map.put("startPosition", startPosition + "");
		upload_map.put("endPosition", endPosition + "");

		String hw_upload_code = UploadTool.getHw_upload_code(upload_map); //由hw_user_id等信息加密生成hw_upload_code

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("hw_upload_code", hw_upload_code);
		params.put("hw_upload_file", uploadFile);

		if (isPause()){
			return;
		}
		/**开始位置>结束位置，则直接返回*/
		if(startPosition > endPosition){
			LogTools.e("--UploadThread--", "startPosition must less than endPosition!!!");
			return;
		}
		/**调用BkHttpRequest.requestFileUpload(...)方法执行文件上传操作*/
		HashMap<String, Object> resultMap = BkHttpRequest.requestFileUpload(context, doc.getServiceURL(), 
				params, uploadFile, startPosition, endPosition,
				new BkHttpRequest.FileUploadloadDelegate() {

					@Override
					public void uploadloadProgressed(Long uploadedSize) {
						// Wraps the caller's delegate so that progress stops being forwarded as
						// soon as the thread is paused.
						if (isPause()) {
							return;
						}
						if (delegate != null) {
							delegate.uploadloadProgressed(uploadedSize);
						}
					}
				}, this);
		// A null result also ends the thread silently, without sending a message.
		if (resultMap == null || isPause()) {
			return;
		}
		int code = (Integer) resultMap.get("code");
		String result = (String) resultMap.get("result");

		LogTools.d("----UploadThread--", "code:" + code + ",result:" + result + ",isPause:" + isPause());

		if (code == 200 && !isPause()) {
			// A missing is_success falls back to 0 and counts as failure; the value is turned into
			// text and parsed, so "1" means success.
			int is_success = Integer.parseInt(String.valueOf(UploadTool.getFieldValue(result, "is_success", 0)).trim());
			String return_message = (String) UploadTool.getFieldValue(result, "return_message", "");
			if (is_success == 1) {
				doc.setUpload_status(1);
				sendResult(1, doc);// 通知handler线程处理成功
			}else {
				// A server-side failure keeps the HTTP code 200 as error code and uses the
				// server's return_message as the error text.
				doc.setError_code(code);
				doc.setError_message(return_message);
				doc.setUpload_status(0);
				sendResult(0, doc);// 通知handler线程处理失败
			}
		} else if (!isPause()) {
			// For a non-200 response the raw result text becomes the error message.
			doc.setError_code(code);
			doc.setError_message(result);
			doc.setUpload_status(0);
			sendResult(0, doc);// 通知handler线程处理失败
		}
	}

	/**辅助函数，用于通知handler线程处理成功/失败*/
	private void sendResult(int result, Object obj) {
		// Without a handler, or once paused, the result is dropped.
		if (handler == null || isPause()) {
			return;
		}
		// what is 1 for success and 0 for failure, which matches the two cases in UploadHandler.
		Message resultMessage = new Message();
		resultMessage.what = result;
		if (obj != null) {
			resultMessage.obj = obj;
		}
		handler.sendMessage(resultMessage);
	}
}
