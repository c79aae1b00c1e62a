/*
 * Shows toasts through a lazily created shared instance that holds one custom-view toast and one
 * standard toast, reusing each across calls instead of creating a new Toast per message.
 */
package com.huawei.it.custom;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;

public class ToastUnit {
	public static ToastUnit toastUnit;
	
	private Toast toast;
	private Toast nomalToast;
	
	public static enum ToastStyle {
		Nomal,
		Custom,
	}
	
	/**
	 * Creates the instance on first call, with no synchronization around the null check.
	 */
	public static ToastUnit getInstance() {
		if(toastUnit == null) {
			toastUnit = new ToastUnit();
		}
		return toastUnit;
	}
	
	public void showToast(Context context, CharSequence cs, int duration) {
		if(toast == null) {
			toast = new Toast(context);
		}
		// A fresh view is inflated on every call and set on the reused toast, so the text lands in
		// that layout's loading_toast_text and the toast is centered on screen.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_toast_layout, null);
		toast.setView(v);
		TextView textview = (TextView) v.findViewById(R.id.loading_toast_text); 
		textview.setText(cs);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.show();
	}
	
	public void showToast(Context context, int resId, int duration) {
		this.showToast(context, context.getString(resId), duration);
	}
	
	public void showToast(Context context, Spanned cs, int duration) {
		// Cast so the CharSequence overload is chosen instead of this one
		this.showToast(context, (CharSequence) cs, duration);
	}
	
	public void showNomalToast(Context context, CharSequence cs, int duration) {
		// Built with the first call's context; later calls only update its text and duration.
		if(nomalToast == null) {
			nomalToast = Toast.makeText(context, cs, duration);
		}
		nomalToast.setText(cs);
		nomalToast.setDuration(duration);
		nomalToast.show();
	}
	
	public void showNomalToast(Context context, int resId, int duration) {
		this.showNomalToast(context, context.getString(resId), duration);
	}
	
}
