/*
 * Collects a project code and a site ID and hands them back to the calling activity as a result.
 * onCreate prefills both fields from the "projectCode" and "siteid" intent extras, initView makes
 * this activity the click and focus listener, and onClick either finishes, clears a field, or
 * checks the input and returns the values. Each field's clear icon is visible only while that
 * field has focus and holds text. The text watchers and onFocusChange apply this same rule from
 * their two different triggers.
 */
package com.huawei.it.sitecount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.mjet.common.Commons;

public class InputSiteInfo extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {

	private Button leftBtn;

	private Context mContext;

	private EditText et_project_code;

	private EditText et_site_id;

	private Button downloadBtn;

	private ImageView ic_query_project_code;

	private ImageView ic_query_site_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.inputsiteinfo_layout);

		initView();

		// Both extras are optional: a missing one leaves its field empty, so the caller may pass
		// none, either or both.
		String projectCode = getIntent().getStringExtra("projectCode");
		String siteid = getIntent().getStringExtra("siteid");
		if (projectCode != null) {
			et_project_code.setText(projectCode);
		}
		if (siteid != null) {
			et_site_id.setText(siteid);
		}
	}

	private void initView() {
		RelativeLayout top_layout = (RelativeLayout) this
				.findViewById(R.id.site_download_top);
		top_layout.setBackgroundResource(Commons.getThemeResourceId(this,
				"mjet_nav_bg"));

		leftBtn = (Button) this.findViewById(R.id.site_download_left_btn);
		leftBtn.setOnClickListener(this);

		et_project_code = (EditText) this.findViewById(R.id.query_project_code);
		et_site_id = (EditText) this.findViewById(R.id.query_site_id);

		downloadBtn = (Button) this.findViewById(R.id.btn_download);
		ic_query_project_code = (ImageView) this
				.findViewById(R.id.query_site_project_clear_btn);
		ic_query_site_id = (ImageView) this
				.findViewById(R.id.query_site_code_clear_btn);

		downloadBtn.setOnClickListener(this);
		ic_query_project_code.setOnClickListener(this);
		ic_query_site_id.setOnClickListener(this);

		et_project_code.setOnFocusChangeListener(this);
		et_site_id.setOnFocusChangeListener(this);

		// The focus check means text set into an unfocused field, such as a prefilled value, does
		// not show the clear icon until the field gains focus.
		et_project_code.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && et_project_code.hasFocus()) {
					ic_query_project_code.setVisibility(View.VISIBLE);
				} else {
					ic_query_project_code.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});

		et_site_id.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && et_site_id.hasFocus()) {
					ic_query_site_id.setVisibility(View.VISIBLE);
				} else {
					ic_query_site_id.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.site_download_left_btn:
			finish();
			break;
		case R.id.query_site_project_clear_btn:// 清空project_code
			et_project_code.setText("");
			ic_query_project_code.setVisibility(View.GONE);
			break;
		case R.id.query_site_code_clear_btn:// 清空site_id
			et_site_id.setText("");
			ic_query_site_id.setVisibility(View.GONE);
			break;
		case R.id.btn_download:
			String projectCode = et_project_code.getText().toString();
			String siteid = et_site_id.getText().toString();

			// Only the site ID is required. Blank or whitespace-only input shows a toast and moves
			// focus to that field, while an empty project code is returned as is. Both values are
			// returned untrimmed.
			if (siteid == null || "".equals(siteid.trim())) {
				Toast.makeText(mContext,
						mContext.getString(R.string.site_download_null_msg2),
						Toast.LENGTH_LONG).show();
				et_site_id.requestFocus();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("projectCode", projectCode);
			intent.putExtra("siteid", siteid);
			// The caller reads both values back under the same keys used for the incoming extras.
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 将光标定位到文本框的最末尾
		if (v instanceof EditText) {
			EditText et = (EditText) v;
			// Moving the caret to the end on focus lets the user append to prefilled text; empty
			// or disabled fields are left as they are.
			if (et.getText().length() > 0 && hasFocus && et.isEnabled())
				et.setSelection(et.getText().length());
		}
		// Focus changes re-apply the clear-icon rule, so a field's icon is hidden as it loses
		// focus even though the field still holds text.
		switch (v.getId()) {
		case R.id.query_project_code:
			if (hasFocus && !et_project_code.getText().toString().equals("")) {
				ic_query_project_code.setVisibility(View.VISIBLE);
			} else {
				ic_query_project_code.setVisibility(View.GONE);
			}
			break;
		case R.id.query_site_id:
			if (hasFocus && !et_site_id.getText().toString().equals("")) {
				ic_query_site_id.setVisibility(View.VISIBLE);
			} else {
				ic_query_site_id.setVisibility(View.GONE);
			}
			break;
		}

	}
}
