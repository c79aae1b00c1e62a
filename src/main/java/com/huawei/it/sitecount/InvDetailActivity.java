/*
 * Hosts a swipeable detail view of inventory items below a custom top bar. onCreate reads the item
 * list, the site detail and a starting position from the intent, builds the bar, and hands the
 * data to a single InvDetailViewPagerFragment in the subcon_fragment container. When the activity
 * is recreated, the framework has already restored that fragment, so the data goes to the existing
 * one instead of adding another. The back button only finishes the activity.
 */
package com.huawei.it.sitecount;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.App;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.mjet.common.Commons;

import java.util.List;

public class InvDetailActivity extends FragmentActivity {

	private Context mContext;

	private View view;

	private ImageButton right_btn, left_btn;

	private TextView center_text;

	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before the content view is set, because Android
		// rejects the request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.subcon_view, null);
		setContentView(view);

		((App) getApplication()).addActivity(this);

		mContext = this;
		// Defaults to the first item when no position extra is passed.
		position = getIntent().getIntExtra("position", 0);
		// The list has to be put into the intent as a Serializable. A missing extra yields null,
		// which is passed on as is.
		@SuppressWarnings("unchecked")
		List<SystemItemDetail> listSouce = (List<SystemItemDetail>) getIntent()
				.getSerializableExtra("SystemItemDetailList");
		SiteDetail siteDetail = (SiteDetail) getIntent().getSerializableExtra(
				"SiteDetail");

		initTopBar();

		android.support.v4.app.Fragment restored = getSupportFragmentManager()
				.findFragmentById(R.id.subcon_fragment);
		if (restored instanceof InvDetailViewPagerFragment) {
			// The fragment was re-created from saved state; hand it the data again before it
			// builds its views.
			((InvDetailViewPagerFragment) restored).setListSouce(listSouce, siteDetail, position);
			return;
		}

		InvDetailViewPagerFragment invDetailViewPagerFragment = new InvDetailViewPagerFragment();
		invDetailViewPagerFragment.setListSouce(listSouce, siteDetail, position);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// This add runs only on a fresh start; repeating it after a restore would stack a second
		// pager fragment over the restored one.
		ft.add(R.id.subcon_fragment, invDetailViewPagerFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	private void initTopBar() {
		RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.subcon_top);
		top_layout.setBackgroundResource(Commons.getThemeResourceId(mContext,
				"mjet_nav_bg"));
		left_btn = (ImageButton) findViewById(R.id.subcon_left_btn);
		right_btn = (ImageButton) findViewById(R.id.subcon_right_btn);
		center_text = (TextView) findViewById(R.id.subcon_center_text);

		left_btn.setImageResource(R.drawable.topbar_back_btn);
		left_btn.setBackgroundResource(R.drawable.topbar_btn_bg);
		left_btn.setPadding(
				(int) getResources().getDimension(R.dimen.site_padding_left),
				(int) getResources().getDimension(R.dimen.site_padding_top),
				(int) getResources().getDimension(R.dimen.site_padding_left),
				(int) getResources().getDimension(R.dimen.site_padding_top));
		left_btn.setOnClickListener(viewOnclick);

		// INVISIBLE rather than GONE keeps the right button's space in the bar.
		right_btn.setVisibility(View.INVISIBLE);

		center_text.setText(R.string.inv_detail_title);
	}

	private View.OnClickListener viewOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.subcon_left_btn:
				finish();
				break;
			}
		}
	};
}
