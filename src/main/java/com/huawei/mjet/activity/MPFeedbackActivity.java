/*
 * Collects free-text feedback and posts it to the feedback service URL, showing a progress dialog
 * and then a success or failure alert. Either the bar's right commit button or the done button
 * puts the text into requestParams under "body" and starts a new FeedbackTask, which reads
 * requestParams from its background thread. The task reports progress at fixed steps, passes the
 * server reply to the inherited dealError, and returns the reply's "submit" field as its status.
 * When a cookie time-out has been flagged, the inherited onResume calls loginSucceed, which sends
 * the same requestParams again.
 */
package com.huawei.mjet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.customview.MPImageButton;
import com.huawei.mjet.request.MPHttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MPFeedbackActivity extends MPActivity {

	private Map<String, String> requestParams;
	private Button doneButton;
	private EditText feedbackInput;
	InputMethodManager inputMethodManager;
	TextView tv;
	/**
	 * Base of the counter label: with 5 characters typed, the label reads 115/120.
	 */
	public static final int WORD_NUM = 120;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CR.getLayoutId(this, "mjet_feedback"));

		tv = (TextView) findViewById(CR.getIdId(this, "num"));
		
		showBarButtonRight(true);
		getBarButtonRight().setText(getString(CR.getStringsId(this, "mjet_commit")));
		getBarButtonRight().setTextColor(Color.WHITE);

		getBarButtonRight().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Commons.getAlertOfNetWork(MPFeedbackActivity.this)) {
					// requestParams is created on the first tap and then reused; each tap
					// overwrites "body" with the current text.
					if (requestParams == null) {
						requestParams = new HashMap<String, String>();
					}
					
					requestParams.put("body", feedbackInput.getText().toString());
					if (feedbackTask != null) {
						feedbackTask = null;
					}
					// Each tap builds a new task, since an AsyncTask can run only once; the field
					// then points at it so the cancel button, onDestroy and loginSucceed reach the
					// latest one.
					feedbackTask = new FeedbackTask(MPFeedbackActivity.this);
					feedbackTask.execute(ServiceUrl.getFeedbackUrl(MPFeedbackActivity.this));
				}
			}
		});
		
		feedbackInput = (EditText) findViewById(CR.getIdId(this, "feedback_text"));
		doneButton = (Button) findViewById(CR.getIdId(this, "btn_done"));
		// Starts disabled because the box is empty; the text watcher below enables it once at
		// least one character is present.
		doneButton.setEnabled(false);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		
		feedbackInput.addTextChangedListener(new TextWatcher() {
			private CharSequence lastStr;
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					doneButton.setEnabled(true);
				} else {
					doneButton.setEnabled(false);
				}
				// lastStr is set by onTextChanged, which the platform calls before
				// afterTextChanged, so here it holds the full new text.
				int remain = WORD_NUM - lastStr.length();
				tv.setText(remain + "/" + WORD_NUM);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastStr = s;
			}
		});

		// Same submit path as the bar's right button.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (Commons.getAlertOfNetWork(MPFeedbackActivity.this)) {
					if (requestParams == null) {
						requestParams = new HashMap<String, String>();
					}
					
					requestParams.put("body", feedbackInput.getText().toString());
					if (feedbackTask != null) {
						feedbackTask = null;
					}
					feedbackTask = new FeedbackTask(MPFeedbackActivity.this);
					feedbackTask.execute(ServiceUrl.getFeedbackUrl(MPFeedbackActivity.this));
				}
			}
		});

		showLeftBackButton();

		String tempStr = getString(CR.getStringsId(this, "mjet_feedback"));
		setBarTitleText(tempStr);
	}
	
	public void showLeftBackButton() {
		MPImageButton backButton = getBarButtonLeft();
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}
	}
	
	public FeedbackTask feedbackTask;
	/**
	 * The progress dialog is created only if the activity is not finishing when the task is built;
	 * otherwise progressDialog stays null.
	 */
	final class FeedbackTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog;
		private Context context;

		public FeedbackTask(Context context) {
			super();
			this.context = (Context) context;
			if (!((Activity) context).isFinishing()) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(CR.getStringsId(context, "mjet_submitting"));
				progressDialog.setMax(100);
				progressDialog.setButton2(context.getString(CR.getStringsId(context, "mjet_cancel")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancels through the outer feedbackTask field, which is this task
								// as long as no newer one has replaced it.
								Commons.cancelAsyncTask(feedbackTask);
								dialog.cancel();
							}
						});
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return requestFeedback(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (!((Activity) context).isFinishing()) {
				progressDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(String result0) {
			// Skips all UI work once the activity is finishing, since dialogs cannot be shown on
			// it.
			if (context == null || ((Activity) context).isFinishing()) {
				return;
			}
			
			progressDialog.dismiss();

			// A null status, from a request cancelled during the POST, shows nothing; "successed"
			// shows a dialog that closes the screen, and any other value, including the empty
			// status from a failed or error reply, shows a failure dialog that keeps the screen
			// open.
			if (result0 != null && !isCancelled()) {
				if (result0.equals("successed")) {
					showResultDialog(context, getResources().getString(
							CR.getStringsId(context, "mjet_feedback_success")), true);
				} else {
					showResultDialog(context, getResources()
							.getString(CR.getStringsId(context, "mjet_feedback_failure")), false);
				}
			}
		}
		
		/**
		 * Returns "" when no URL is given, null when cancelled during the POST, and otherwise the
		 * "submit" value, or "" when the reply is not 200, is flagged as an error by dealError, or
		 * lacks that key. Progress goes to 10 before the POST, 60 after it, then 90 and 100 on a
		 * 200 reply.
		 */
		private String requestFeedback(String... params) {
			if (params.length == 0) {
				return "";
			}
			String status = "", result = "";
			publishProgress(10);
			Map<String, Object> resultMap = MPHttpRequest.requestPost(context, params[0], requestParams);
			if (this.isCancelled()) {
				return null;
			}
			publishProgress(60);
			int responseCode = (Integer) resultMap.get("code");
			result = (String) resultMap.get("result");
			JSONObject resultJo;
			if (responseCode == 200) {
				resultJo = Commons.parseResult(MPFeedbackActivity.this, result);
				publishProgress(90);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// dealErrorInfo returning true marks the JSON as an error reply, so "submit" is
				// not read.
				boolean isException = dealError.dealErrorInfo(resultJo);
				if (!isException) {
					try {
						status = resultJo.getString("submit");
					} catch (JSONException e) {
					}
				}
				publishProgress(100);
			} else {
				// Codes other than 200 go to dealError along with the raw body, and the status
				// stays empty.
				dealError.dealErrorCode(responseCode, result);
			}
			return status;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands any running task to Commons.cancelAsyncTask so the task is cancelled along with
		// the screen.
		Commons.cancelAsyncTask(feedbackTask);
	}

	public void goBack() {
		// Hides the keyboard before finishing, using the input box's window token.
		inputMethodManager.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
		finish();
	}
	
	public void showResultDialog(final Context context, String msg, final boolean finishable) {
		new AlertDialog.Builder(context).setTitle(
				CR.getStringsId(context, "mjet_feedback")).setMessage(msg)
				.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishable) {
							// Only a successful submit closes the screen; the decor view and its
							// token may be absent, hence the null checks.
							final View v = getWindow().peekDecorView();
							if (v != null && v.getWindowToken() != null) {
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
							goBack();
						}
					}
				}).create().show();
	}
	
	@Override
	public void loginSucceed() {
		super.loginSucceed();
		// Runs after onResume clears a cookie time-out: the pending task is cancelled and the same
		// requestParams are sent again in a new task.
		Commons.cancelAsyncTask(feedbackTask);
		feedbackTask = new FeedbackTask(MPFeedbackActivity.this);
		feedbackTask.execute(ServiceUrl.getFeedbackUrl(MPFeedbackActivity.this));
	}
}
