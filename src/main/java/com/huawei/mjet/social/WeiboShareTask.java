/*
 * Posts a share request on a background thread and reports the outcome with a toast. While it
 * runs, a horizontal progress dialog advances in steps to 100. The constructor shows the dialog at
 * once. doInBackground posts the caller's parameter map to params[0] and returns the server's
 * "submit" field. onPostExecute closes the dialog and shows the success text only for "successed".
 * The context must be an Activity, because each UI step casts it to check isFinishing. A cancel
 * from the dialog button makes the result null, so no toast appears.
 */
package com.huawei.mjet.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;
import com.huawei.mjet.request.MPHttpRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享功能的异步任务
 *
 */
public class WeiboShareTask extends AsyncTask<String, Integer, String> {

	private Context context;

	private ProgressDialog progressDialog;

	/**
	 * Starts as an MPDealError when the two-argument constructor is used, and can be swapped
	 * through setDealError before execute.
	 */
	private ErrorInterface dealError = null;
	
	/**
	 * Form fields sent as the POST body. The varargs of doInBackground carry only the URL.
	 */
	private Map<String, String> params;

	public WeiboShareTask(Context context, Map<String, String> params) {
		this(context, params, new MPDealError(context));
	}

	public WeiboShareTask(Context context, Map<String, String> params, ErrorInterface dealError) {
		this.context = context;
		this.dealError = dealError;
		this.params = params;

		// If the Activity is already finishing, no dialog is built and progressDialog stays null.
		if (!((Activity) context).isFinishing()) {
			// 进度条的对话框
			progressDialog = new ProgressDialog(context);
			// 设置对话框显示值
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			//设置对话框显示名称
			progressDialog.setTitle(CR.getStringsId(context, "mjet_submitting"));

			// 设置对话框显示最大刻度值
			progressDialog.setMax(100);
			// 设置对话框取消按钮
			progressDialog.setButton2(context.getString(CR.getStringsId(context, "mjet_cancel")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancels the task through Commons and then closes the dialog.
							Commons.cancelAsyncTask(WeiboShareTask.this);
							dialog.cancel();
						}
					});
			progressDialog.show();
		}
	}

	/**
	 * @param dealError
	 *            the dealError to set
	 */
	public void setDealError(ErrorInterface dealError) {
		this.dealError = dealError;
	}

	/**
	 * 发送分享请求，返回服务器的submit字段
	 */
	@Override
	protected String doInBackground(String... params) {
		// Starting from "" means a missing URL, an error response or a missing "submit" key all
		// return "". onPostExecute shows "" as a failure toast.
		String submit = "";
		if (params.length == 0) {
			return submit;
		}

		// 显示进度条到10%
		this.publishProgress(10);

		// 发送分享请求, 获取网络连接状态和返回值
		Map<String, Object> requestMap = MPHttpRequest.requestPost(context, params[0], this.params);

		// 查询是否取消了异步任务,再决定是否执行下面的代码段
		if (this.isCancelled()) {
			// Null rather than "" marks cancellation, so onPostExecute skips the toast.
			return null;
		}

		this.publishProgress(60);

		// The request helper's map must hold an Integer under "code"; unboxing throws if it is
		// absent.
		int code = (Integer) requestMap.get("code");
		String result = (String) requestMap.get("result");
		if (200 == code) {
			JSONObject mb = Commons.parseResult(context, result);
			// 进度条显示到90%
			this.publishProgress(90);
			// dealErrorInfo returns true when it has handled an error carried in the parsed body.
			// Only on false is "submit" read, and a missing key leaves "".
			if (!dealError.dealErrorInfo(mb)) {
				try {
					submit = mb.getString("submit");
				} catch (JSONException e) {
				}
			}
			// 进度条显示100%
			this.publishProgress(100);
			return submit;
		} else {
			// A non-200 status goes to the error handler, and "" is returned below.
			dealError.dealErrorCode(code, result);
		}

		return submit;
	}

	/**
	 * 异步任务执行结果
	 */
	@Override
	protected void onPostExecute(String result) {

		if (context != null && !((Activity) context).isFinishing()) {
			// 任务完成进度条关闭
			progressDialog.dismiss();

			// A null result comes only from the cancelled path in doInBackground. The dialog is
			// already closed here.
			if (result == null) {
				return;
			}

			// 查询是否取消了异步任务,再决定是否执行下面的代码段
			if (this.isCancelled()) {
				return;
			}
			// Only this exact string counts as success. Any other value, including "", shows the
			// failure toast.
			if (result.equals("successed")) {
				Toast.makeText(context, context.getResources().getString(CR.getStringsId(context, "mjet_share_success")),Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context.getResources().getString(CR.getStringsId(context, "mjet_share_failure")),Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 异步任务更新进度条刻度 values传值上限为100
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {

		// values[0] is one of the steps published above: 10, 60, 90 or 100.
		if (!((Activity) context).isFinishing()) {
			// 进度条更新
			progressDialog.setProgress(values[0]);
		}
	}

}
