/*
 * Builds a confirm-style dialog from one inflated layout with a title, a message or list area, and
 * ok and cancel buttons. Callers construct it, then configure it through the setters before
 * showing it. The adapter constructor swaps the message area for a list whose item clicks reach an
 * OnDialogListViewCallBack through setListView. setNoCancel or setNoOK collapse the button row to
 * one centered button.
 */
package com.huawei.it.custom;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ces.R;

public class CustomDialog extends Dialog {

	private Button ok, cancel;
	private TextView message,bottom_center;
	private ListView listView;
	private RunTextView title;
	private RelativeLayout title_layout;

	public CustomDialog(Context context) {
		super(context, R.style.dialog);
		View view = View.inflate(context, R.layout.item_detail_delete_dialog_view, null);
		ok = (Button) view.findViewById(R.id.delete_ok);
		cancel = (Button) view.findViewById(R.id.delete_cancel);
		title = (RunTextView) view.findViewById(R.id.dialog_title);
		message = (TextView) view.findViewById(R.id.dialog_message);
		bottom_center = (TextView) view.findViewById(R.id.delete_dialog_bottom_center);
		title_layout = (RelativeLayout) view.findViewById(R.id.dialog_title_layout);
		setContentView(view);
	}


	/**
	 * Binds the same views as the context-only constructor, plus the list: the message is hidden
	 * and the list shown. A null adapter leaves the list visible but empty.
	 */
	public CustomDialog(Context context, BaseAdapter baseAdapter) {
		super(context, R.style.dialog);
		View view = View.inflate(context, R.layout.item_detail_delete_dialog_view, null);
		ok = (Button) view.findViewById(R.id.delete_ok);
		cancel = (Button) view.findViewById(R.id.delete_cancel);
		title = (RunTextView) view.findViewById(R.id.dialog_title);
		message = (TextView) view.findViewById(R.id.dialog_message);
		bottom_center = (TextView) view.findViewById(R.id.delete_dialog_bottom_center);
		title_layout = (RelativeLayout) view.findViewById(R.id.dialog_title_layout);
		listView = (ListView) view.findViewById(R.id.dialog_list);
		message.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.setSelector(R.drawable.site_download_list_item_bg);
		if (baseAdapter != null) {
			listView.setAdapter(baseAdapter);
		}
		setContentView(view);
	}

	/**
	 * Inflates no layout, so every view field stays null; of the setters, only setTitleVisibility
	 * checks for that.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}


	public void setTitleVisibility(int visibility){
		if(title_layout!=null){
			title_layout.setVisibility(visibility);
		}
	}


	/**
	 * Needs the adapter constructor, the only one that binds listView. The callback is checked for
	 * null at click time, so a null one just ignores clicks.
	 */
	public void setListView(final OnDialogListViewCallBack callBack) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (callBack != null) {
					callBack.onItemClick(parent, view, position, id);
				}
			}
		});
	}


	public interface OnDialogListViewCallBack {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * The ok listener is always replaced, even with null. A null cancel listener leaves the cancel
	 * button's listener as it was and instead lets a touch outside the dialog cancel it.
	 */
	public  void setbtnOnClick(android.view.View.OnClickListener okbtn,
			android.view.View.OnClickListener cancalbtn) {
		ok.setOnClickListener(okbtn);
		if (cancalbtn != null) {
			cancel.setOnClickListener(cancalbtn);
		} else {
			setCanceledOnTouchOutside(true);
		}
	}
	public void setTitle(String tit) {
		title.setText(tit);
	}
	public void setMessage(String mess){
		message.setText(mess);
	}
	public void setMessage(Spanned sp){
		message.setText(sp);
	}
	public void setCancelBtnText(String mess) {
		cancel.setText(mess);
	}
	public void setOkBtnText(String mess) {
		ok.setText(mess);
	}
	public void setNoCancel(){

		cancel.setVisibility(View.GONE);
		bottom_center.setVisibility(View.GONE);
		// New params replace any layout rules the button had in the inflated layout, so only the
		// two centering rules position it.
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		// -1 is the value RelativeLayout treats as true for rules like centering.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1); 
		params.addRule(RelativeLayout.CENTER_VERTICAL,-1); 
		ok.setLayoutParams(params);	

	}
	public void setNoOK(){
		ok.setVisibility(View.GONE);
		// Mirror of setNoCancel with the roles swapped: the cancel button becomes the sole
		// centered button.
		bottom_center.setVisibility(View.GONE);
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1); 
		params.addRule(RelativeLayout.CENTER_VERTICAL,-1); 
		cancel.setLayoutParams(params);	

	}
}
