/*
 * Pages through a list of inventory items with a ViewPager whose pages are InvDetailFragment
 * instances, and mirrors it with a scrollable row of radio-button tabs and a sliding cursor image.
 * setListSouce supplies the list, site detail and start index; if the views already exist, it also
 * refreshes the adapter and jumps to that index. Tab clicks and page swipes drive each other: a
 * page change clicks the matching radio button, whose checked listener moves the cursor and
 * switches the page only when it differs. The list and current page are saved with the instance
 * state.
 */
package com.huawei.it.sitecount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.huawei.ces.R;
import com.huawei.it.custom.MyPagerTabStrip;
import com.huawei.it.custom.SyncHorizontalScrollView;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InvDetailViewPagerFragment extends Fragment {

	private SiteDetail siteDetail;

	private List<SystemItemDetail> listSouce = new ArrayList<SystemItemDetail>();

	private ViewPager viewPager;

	private MyPagerTabStrip pagerTabStrip;

	private int currentIndex = 0;

	private DisplayMetrics dm;

	private SubViewPagerAdapter subViewPagerAdapter;

	private SyncHorizontalScrollView syncHorizontalScrollView;

	private RadioGroup radioGroup;

	private List<RadioButton> rb_pages = new ArrayList<RadioButton>();

	private ImageView cursor_imageView, left_imageView, right_imageView;

	/**
	 * Left edge of the last selected tab, used as the start of the next cursor animation.
	 */
	private int mCurrentCheckedRadioLeft;

	private int cursorWidth;
	/**
	 * At most this many tabs share the screen width; with more items the tabs together are wider
	 * than the screen.
	 */
	private static final int MAXNUMS = 3;

	private RelativeLayout rel;

	private LayoutInflater inflater;

	public void setListSouce(List<SystemItemDetail> listSouce,
			SiteDetail siteDetail, int currentIndex) {
		this.listSouce = listSouce;
		this.siteDetail = siteDetail;
		this.currentIndex = currentIndex;
		// Before onCreateView has run, the values are only stored and are read when the views are
		// built.
		if (viewPager != null && subViewPagerAdapter != null) {
			subViewPagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentIndex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.viewreport_viewpager, null);

		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			List<SystemItemDetail> list = (List<SystemItemDetail>) savedInstanceState
					.getSerializable("listSouce");
			// A saved list takes precedence over one set through setListSouce before this point; a
			// missing one keeps that earlier list.
			if (list != null) {
				this.listSouce = list;
			}
			currentIndex = savedInstanceState.getInt("currentIndex");
		}

		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each tab and the cursor get the screen width divided by the item count, capped at
		// MAXNUMS. For example, 1080 px with 2 items gives 540, and with 5 items gives 360. An
		// empty or single list uses the full width, which also avoids dividing by zero.
		if (listSouce.size() == 0 || listSouce.size() == 1) {
			cursorWidth = dm.widthPixels;
		} else {
			cursorWidth = dm.widthPixels
					/ (listSouce.size() < MAXNUMS ? listSouce.size() : MAXNUMS);
		}
		initView(view);
		initTabView(view);
		initTabRadioGroup();
		initTabValue();

		// Tab left edges are known only after layout, so the initial tab click and cursor move
		// wait for the first global layout. The listener removes itself so this runs only once.
		ViewTreeObserver vto = syncHorizontalScrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				syncHorizontalScrollView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				if (currentIndex < rb_pages.size()) {
					rb_pages.get(currentIndex).performClick();
				}
				tranCursorImage(currentIndex);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		syncHorizontalScrollView.showAndHideArrow();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (viewPager != null) {
			// The list has to be Serializable for this cast to succeed; ArrayList, the field's
			// initial type, is.
			outState.putSerializable("listSouce", (Serializable) listSouce);
			outState.putInt("currentIndex", viewPager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}

	private void initTabView(View view) {
		syncHorizontalScrollView = (SyncHorizontalScrollView) view
				.findViewById(R.id.subcon_viewpager_tab_scroll);
		this.radioGroup = (RadioGroup) view
				.findViewById(R.id.subcon_viewpager_tab_radiogroup);
		this.cursor_imageView = (ImageView) view
				.findViewById(R.id.subcon_viewpager_tab_image);

		left_imageView = (ImageView) view
				.findViewById(R.id.subcon_viewpager_tab_left);
		right_imageView = (ImageView) view
				.findViewById(R.id.subcon_viewpager_tab_right);
		rel = (RelativeLayout) view
				.findViewById(R.id.subcon_viewpager_radio_layout);

		ViewGroup.LayoutParams cursonParams = cursor_imageView.getLayoutParams();
		cursonParams.width = cursorWidth;
		cursor_imageView.setLayoutParams(cursonParams);

		syncHorizontalScrollView.setSomeParam(rel, this.left_imageView,
				this.right_imageView, getActivity());

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				tranCursorImage(checkedId);
			}
		});
	}

	private void initTabRadioGroup() {
		rb_pages.clear();
		for (int x = 0; x < listSouce.size(); x++) {
			RadioButton radioButton = (RadioButton) this.inflater.inflate(
					R.layout.subcon_view_report_radiobutton, null);
			// Each button's id is its index, so a checked id serves as both the page position and
			// the RadioGroup child index in tranCursorImage.
			radioButton.setId(x);
			radioButton.setText(listSouce.get(x).getItem());
			radioButton.setChecked(x == 0);
			radioButton.setLayoutParams(new ViewGroup.LayoutParams(
					cursorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			rb_pages.add(radioButton);
		}

	}

	private void initTabValue() {
		// Relies on rb_pages having been built from the same listSouce, so each index exists in
		// both lists.
		radioGroup.removeAllViews();
		for (int x = 0; x < rb_pages.size(); x++) {
			rb_pages.get(x).setText(listSouce.get(x).getItem());
			radioGroup.addView(rb_pages.get(x));
		}
	}

	private void initView(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.subcon_viewpager);
		pagerTabStrip = (MyPagerTabStrip) view
				.findViewById(R.id.subcon_viewpager_tabstrip);
		pagerTabStrip.setDrawFullUnderline(false);
		pagerTabStrip.setTabIndicatorColorResource(R.color.tabindicator_clolor);
		pagerTabStrip.setBackgroundResource(R.color.tabindicator_clolor);

		subViewPagerAdapter = new SubViewPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(subViewPagerAdapter);
		if (listSouce.size() > 0) {
			viewPager.setCurrentItem(currentIndex, true);
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Tracking the index here keeps the post-layout tab click in step with swipes.
				currentIndex = position;
				if (rb_pages.size() > position) {
					rb_pages.get(position).performClick();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/**
	 * tab页切换跟着改变底部Image的位置
	 */
	private void tranCursorImage(int checkedId) {
		// Returns early when no tabs have been added yet or the id has no tab, leaving the cursor
		// and scroll position unchanged.
		try {
			if (radioGroup.getChildCount() <= 0
					|| radioGroup.getChildAt(checkedId) == null) {
				return;
			}
			TranslateAnimation animation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					radioGroup.getChildAt(checkedId).getLeft(), 0f, 0f);
			animation.setDuration(100);
			animation.setInterpolator(new LinearInterpolator());
			// Fill-after keeps the cursor at the animation's end position, because the view itself
			// is never moved.
			animation.setFillAfter(true);
			cursor_imageView.startAnimation(animation);
			mCurrentCheckedRadioLeft = radioGroup.getChildAt(checkedId)
					.getLeft();

			// Switching only when the page differs stops the page-change and checked listeners
			// from calling each other endlessly.
			if (viewPager != null && viewPager.getCurrentItem() != checkedId) {
				viewPager.setCurrentItem(checkedId, true);
			}
			int scrooX = 0;
			// From the third tab on, the row scrolls so the previous tab sits at the left edge and
			// one neighbour stays in view. For example, with 360 px tabs, selecting tab 3 scrolls
			// to 360. The first two tabs use a negative target taken from the third tab.
			if (checkedId > 1) {
				scrooX = radioGroup.getChildAt(checkedId - 1).getLeft();
			} else {
				scrooX = 0 - radioGroup.getChildAt(2).getLeft();
			}
			syncHorizontalScrollView.smoothScrollTo(scrooX, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class SubViewPagerAdapter extends FragmentPagerAdapter {

		public SubViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return listSouce.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return listSouce.get(position).getItem();
		}

		/**
		 * Each page gets a new fragment holding its item and the shared site detail. The fragment
		 * saves both itself, because the pager does not call this again for pages it restores.
		 */
		@Override
		public Fragment getItem(int position) {
			InvDetailFragment invDetailFragment = new InvDetailFragment();
			invDetailFragment.setSystemItemDetail(listSouce.get(position));
			invDetailFragment.setSiteDetail(siteDetail);
			return invDetailFragment;
		}
	}
}
