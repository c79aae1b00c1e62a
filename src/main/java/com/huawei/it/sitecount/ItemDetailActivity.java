/*
 * Shows the item detail screen: it reads the launch intent, builds the list of items to page
 * through, sets up the top bar and places one ItemDetailPageFragment in the subcon_fragment
 * container. When the isSystemCount extra is true, the items are built from the site count detail
 * rows stored under the intent's id; otherwise the shared AppConfig.itemDetails list is used.
 * initData must run before the page fragment gets the list, and the adapter inside that fragment
 * reads the public fields mContext and isSyscount.
 */
package com.huawei.it.sitecount;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.mjet.common.Commons;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailActivity extends FragmentActivity {

	private RelativeLayout top_layout;

	private ImageButton left_btn, right_btn;

	public Context mContext;

	private TextView center_text;

	private View view;

	private int position;

	private SQLiteDBManipulator db;

	/**
	 * Rows loaded for the intent's id; stays null in the shared-list path or when no id is given,
	 * and the adapter then gives each page no row.
	 */
	private List<SiteCountDetail> siteCountDetails;

	/**
	 * Set from the isSystemCount extra; true selects the database path in initData and shows the
	 * save and delete footer on each detail page.
	 */
	public boolean isSyscount;// 是否是站点详情进入

	/**
	 * The entry at position, or null when position is outside the list.
	 */
	public ItemDetails itemDetails;

	/**
	 * Pages to show; in the database path it holds one ItemDetails per SiteCountDetail in the same
	 * order, so index i in both lists is the same row.
	 */
	private List<ItemDetails> itemDetailList;

	private View.OnClickListener viewOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.subcon_left_btn:
				ItemDetailActivity.this.finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, so the title bar is dropped
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.subcon_view, null);
		setContentView(view);
		((App) getApplication()).addActivity(this);
		mContext = this;
		db = new SQLiteDBManipulator(mContext);
		isSyscount = getIntent().getBooleanExtra("isSystemCount", false);
		// Index of the page to open first; -1 when the extra is absent, which initData treats as
		// out of range.
		position = getIntent().getIntExtra("position", -1);
		// Runs before the fragment is created because the list and the position are both handed to
		// it below.
		initData();
		initTopBar();

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager has already re-added the page
		// fragment, so it only gets the rebuilt data; adding another would stack two pagers in one
		// container.
		Fragment restored = fm.findFragmentById(R.id.subcon_fragment);
		if (restored instanceof ItemDetailPageFragment) {
			((ItemDetailPageFragment) restored).setListSouce(itemDetailList, position, siteCountDetails);
			return;
		}
		ItemDetailPageFragment itemDetailPageFragment = new ItemDetailPageFragment();
		itemDetailPageFragment.setListSouce(itemDetailList, position,
				siteCountDetails);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.subcon_fragment, itemDetailPageFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/***
	 * 初始化topbar
	 */
	void initTopBar() {
		top_layout = (RelativeLayout) findViewById(R.id.subcon_top);

		top_layout.setBackgroundResource(Commons.getThemeResourceId(mContext,
				"mjet_nav_bg"));
		left_btn = (ImageButton) findViewById(R.id.subcon_left_btn);
		right_btn = (ImageButton) findViewById(R.id.subcon_right_btn);

		center_text = (TextView) findViewById(R.id.subcon_center_text);
		left_btn.setImageResource(R.drawable.topbar_back_btn);
		left_btn.setBackgroundResource(R.drawable.topbar_btn_bg);
		left_btn.setPadding((int) getResources().getDimension(R.dimen.site_padding_left), (int) getResources().getDimension(R.dimen.site_padding_top), (int) getResources().getDimension(R.dimen.site_padding_left),
                (int) getResources().getDimension(R.dimen.site_padding_top));
		// Only the back button reacts; the listener finishes the activity, and the right button is
		// hidden.
		left_btn.setOnClickListener(viewOnclick);
		right_btn.setVisibility(View.INVISIBLE);

		center_text.setText(R.string.item_detail_title);
	}

	/****
	 * 初始化数据
	 */
	private void initData() {
		// Database path: each stored row is copied into a new ItemDetails that holds only item,
		// model name, description and unit.
		if (isSyscount) {
			if (itemDetailList == null) {
				itemDetailList = new ArrayList<ItemDetails>();
			}
			int id = getIntent().getIntExtra("id", -1);
			// A missing "id" extra returns before siteCountDetails is loaded.
			if (id == -1) {
				return;
			}
			siteCountDetails = db.querySiteCountDetailList(id);
			if (siteCountDetails.size() > 0) {
				for (int i = 0; i < siteCountDetails.size(); i++) {
					SiteCountDetail sitecount = siteCountDetails.get(i);
					ItemDetails item = new ItemDetails();
					item.setItem(sitecount.getItem());
					item.setModelName(sitecount.getModelName());
					item.setDescription(sitecount.getDescription());
					item.setUnit(sitecount.getUnit());
					itemDetailList.add(item);
				}
			}
		} else {
			if (itemDetailList == null) {
				// Only the reference is assigned, so itemDetailList and AppConfig.itemDetails are
				// the same list object.
				itemDetailList = AppConfig.itemDetails;
			}
		}

		
		// Example: with 3 items, position 3 or -1 leaves itemDetails null, and position 2 picks
		// the last entry.
		if (position < 0 || position >= itemDetailList.size()) {
            return;
        }else{
            itemDetails = itemDetailList.get(position);
        }
	}
}
