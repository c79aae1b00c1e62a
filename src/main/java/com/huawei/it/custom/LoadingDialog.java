package com.huawei.it.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.huawei.ces.R;

/**
 * A message beside a turning image. One instance can be shown and closed many times, and its
 * message can change while it is shown.
 */
public class LoadingDialog extends Dialog {

	private TextView message;
	private View loadingImage;
	private onLoadingDialogCancelListener cancelListener;

	public LoadingDialog(Context context) {
		super(context, R.style.dialog);
		View view = View.inflate(context, R.layout.loading_dialog_layout, null);
		message = (TextView) view.findViewById(R.id.loading_dialog_text);
		// The turning image is the first child of the layout.
		loadingImage = ((ViewGroup) view).getChildAt(0);
		setContentView(view);
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onCancel(dialog);
				}
			}
		});
	}

	/**
	 * The back key cancels the dialog and calls the listener, if one is given.
	 */
	public void showLoadingDialog(onLoadingDialogCancelListener listener) {
		cancelListener = listener;
		show();
	}

	public void closeLoadingDialog() {
		if (isShowing()) {
			dismiss();
		}
	}

	public void setMessage(int resId) {
		message.setText(resId);
	}

	public void setMessage(String msg) {
		message.setText(msg);
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadingImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading));
	}

	@Override
	protected void onStop() {
		loadingImage.clearAnimation();
		super.onStop();
	}

	public interface onLoadingDialogCancelListener {
		void onCancel(DialogInterface dialog);
	}
}
