/*
 * Shows the item list as a swipeable pager with a row of radio-button tabs above it and a cursor
 * image that slides under the selected tab. setListSouce supplies the items, the starting index
 * and optional site count rows; onCreateView sizes the tabs to the screen width, builds one
 * RadioButton per item and, after the first layout, selects the starting tab. Tab checks and page
 * swipes drive each other: checking a tab animates the cursor and moves the pager, and selecting a
 * page clicks its tab. The inner adapter creates an ItemDetailFragment per position, pairing list
 * entries with site count rows by index, and shows the footer only when the host came from a site
 * count.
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
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.subconcount.SubconCountActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 详情ViewPager
 * 
 *
 */
public class ItemDetailPageFragment extends Fragment {

	/**
	 * Items, one per page and tab; replaced by setListSouce or by the saved state.
	 */
	private List<ItemDetails> listSouce = new ArrayList<ItemDetails>();

	private SubViewPagerAdapter subViewPagerAdapter;// pagerAdapter

	private ViewPager viewPager;

	private MyPagerTabStrip pagerTabStrip;

	private SyncHorizontalScrollView syncHorizontalScrollView;

	private ImageView cursor_imageView, right_imageView;

	private ImageView left_imageView;

	private RadioGroup radioGroup;

	/**
	 * cursorWidth is the width of each tab and of the cursor image; mCurrentCheckedRadioLeft is
	 * the left edge of the last selected tab and the start point of the next cursor animation.
	 */
	private int cursorWidth, mCurrentCheckedRadioLeft;

	private RelativeLayout rel;

	private DisplayMetrics dm;

	private int currentIndex = 0;// 默认当前选中的页码

	private boolean isFirst = true;// 第一次布局完成

	/**
	 * Tab buttons in item order; each button's view id equals its index, so a checked id can be
	 * used as a page position.
	 */
	private List<RadioButton> rb_pages = new ArrayList<RadioButton>();

	private LayoutInflater inflater;

	/**
	 * onCreateView casts the host to this type, so the fragment needs an ItemDetailActivity as its
	 * host.
	 */
	private ItemDetailActivity itemDetailActivity;// activity

	/**
	 * Parallel to listSouce by index, or null when there are no stored rows.
	 */
	public List<SiteCountDetail> siteCountDetails;

	/**
	 * Also the index of the tab whose left edge sets the scroll target for the first two tabs.
	 */
	private static final int MAXNUMS = 3;// 一屏最多显示的tab数

	/**
	 * Can be called before or after the view exists; once the pager and adapter exist it refreshes
	 * the page count and jumps to the given index.
	 */
	public void setListSouce(List<ItemDetails> listSouce, int currentIndex,
			List<SiteCountDetail> site) {
		// Before the fragment is attached getActivity returns null, so the instanceof test fails
		// and the progress bar is left alone.
		if (getActivity() instanceof SubconCountActivity) {
			SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
			if (subconCountActivity != null) {
				subconCountActivity.setProgressBar(0);// 重置进度条
			}
		}
		siteCountDetails = site;
		this.listSouce = listSouce;
		this.currentIndex = currentIndex;
		if (viewPager != null && subViewPagerAdapter != null) {
			subViewPagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentIndex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		itemDetailActivity = (ItemDetailActivity) getActivity();
		View view = inflater.inflate(R.layout.viewreport_viewpager, null);
		// A saved list, when present, replaces the current one, and the saved index replaces
		// currentIndex.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			List<ItemDetails> list = (List<ItemDetails>) savedInstanceState
					.getSerializable("listSouce");
			if (list != null)
				listSouce = list;
			currentIndex = savedInstanceState.getInt("currentIndex");
		}
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1080 px wide screen with 2 items gives 540 px tabs; with 5 items the divisor
		// caps at 3, giving 360 px, and the rest are reached by scrolling; with 0 or 1 item one
		// tab spans the full width.
		if (listSouce.size() == 0 || listSouce.size() == 1) {// 一页
			cursorWidth = dm.widthPixels;
		} else {
			cursorWidth = dm.widthPixels
					/ (listSouce.size() >= MAXNUMS ? MAXNUMS : listSouce.size());
		}
		// Order matters: initTabView sets the cursor to the width computed above,
		// initTabRadioGroup builds buttons with that width, and initTabValue adds them to the
		// group.
		initView(view);
		initTabView(view);
		initTabRadioGroup();
		initTabValue();
		ViewTreeObserver vto = syncHorizontalScrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// This runs once, after the first layout, because child getLeft() values are 0
				// before then. An index past the last tab, as with an empty list, clicks nothing. The
				// click checks the button, which also fires the group listener.
				if (isFirst) {
					isFirst = false;
					if (currentIndex < rb_pages.size()) {
						rb_pages.get(currentIndex).performClick();// 自动执行点击事件
					}
					tranCursorImage(currentIndex);
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		// Calls the scroll view's showAndHideArrow on every resume, before the superclass call.
		syncHorizontalScrollView.showAndHideArrow();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved if the view was never created; the index saved is the pager's live
		// page, not the field.
		if (viewPager != null) {
			outState.putSerializable("listSouce", (Serializable) listSouce);
			outState.putInt("currentIndex", viewPager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}

	/***
	 * 初始化 tab布局
	 * 
	 * @param v
	 */
	private void initTabView(View v) {
		syncHorizontalScrollView = (SyncHorizontalScrollView) v
				.findViewById(R.id.subcon_viewpager_tab_scroll);
		radioGroup = (RadioGroup) v
				.findViewById(R.id.subcon_viewpager_tab_radiogroup);
		cursor_imageView = (ImageView) v
				.findViewById(R.id.subcon_viewpager_tab_image);
		left_imageView = (ImageView) v
				.findViewById(R.id.subcon_viewpager_tab_left);
		right_imageView = (ImageView) v
				.findViewById(R.id.subcon_viewpager_tab_right);
		rel = (RelativeLayout) v
				.findViewById(R.id.subcon_viewpager_radio_layout);
		// 设置滚动条长度
		ViewGroup.LayoutParams cursonParams = cursor_imageView
				.getLayoutParams();
		cursonParams.width = cursorWidth;
		cursor_imageView.setLayoutParams(cursonParams);
		syncHorizontalScrollView.setSomeParam(rel, left_imageView,
				right_imageView, getActivity());

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// checkedId is also the tab's index, because initTabRadioGroup gives each
						// button its position as its id.
						tranCursorImage(checkedId);
					}
				});
	}

	/**
	 * 初始化tab 单选按钮
	 */
	private void initTabRadioGroup() {
		// Cleared first so repeated calls do not append duplicates; only the first button starts
		// checked.
		rb_pages.clear();
		for (int x = 0; x < listSouce.size(); x++) {
			RadioButton radioButton = (RadioButton) inflater.inflate(
					R.layout.subcon_view_report_radiobutton, null);
			radioButton.setId(x);
			radioButton.setText(listSouce.get(x).getItem());
			radioButton.setChecked(x == 0);
			radioButton.setLayoutParams(new ViewGroup.LayoutParams(cursorWidth,
					ViewGroup.LayoutParams.MATCH_PARENT));
			rb_pages.add(radioButton);
		}
	}

	/***
	 * 每次添加完，更新tab内容
	 */
	private void initTabValue() {
		// The group is emptied before re-adding because a view that already has a parent cannot be
		// added again.
		radioGroup.removeAllViews();
		for (int x = 0; x < rb_pages.size(); x++) {
			rb_pages.get(x).setText(listSouce.get(x).getItem());
			radioGroup.addView(rb_pages.get(x));
		}
	}

	private void initView(View v) {
		viewPager = (ViewPager) v.findViewById(R.id.subcon_viewpager);
		pagerTabStrip = (MyPagerTabStrip) v
				.findViewById(R.id.subcon_viewpager_tabstrip);
		pagerTabStrip.setDrawFullUnderline(false);
		pagerTabStrip
				.setTabIndicatorColorResource(R.color.tabindicator_clolor);
		pagerTabStrip.setBackgroundResource(R.color.tabindicator_clolor);// 更改背景颜色
		subViewPagerAdapter = new SubViewPagerAdapter(
				getChildFragmentManager());

		viewPager.setAdapter(subViewPagerAdapter);

		// Jumps to the starting page only when there are pages.
		if (listSouce.size() > 0) {
			viewPager.setCurrentItem(currentIndex, true);
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Clicking the tab checks it, which runs tranCursorImage; that call finds the
				// pager already on this page and does not set it again.
				currentIndex = arg0; //记录当前页码

				// 设置当前选中页码点击事件
				if (rb_pages.size() > arg0) {
					rb_pages.get(arg0).performClick();
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * title 点击切换添加滑动动画 同时滚动tab
	 * 
	 * @param checkedId
	 */
	private void tranCursorImage(int checkedId) {
		try {
			// Acts only for an index that has a child in the group; any other index does nothing.
			if (radioGroup.getChildCount() > 0
					&& radioGroup.getChildAt(checkedId) != null) {
				// TranslateAnimation 滑动
				TranslateAnimation _TranslateAnimation = new TranslateAnimation(
						mCurrentCheckedRadioLeft, radioGroup.getChildAt(
								checkedId).getLeft(), 0, 0);
				_TranslateAnimation.setDuration(100);// 滚动时间
				_TranslateAnimation.setInterpolator(new LinearInterpolator());// 匀速滚动
				_TranslateAnimation.setFillAfter(true); // 做完动画后暂停在当前的位置，为了做在底部显示一个下划线。
				cursor_imageView.startAnimation(_TranslateAnimation);

				mCurrentCheckedRadioLeft = radioGroup.getChildAt(checkedId)
						.getLeft();
				// Skipping the call when the pager is already on this page stops the tab and pager
				// listeners from calling each other in a loop.
				if (viewPager != null
						&& viewPager.getCurrentItem() != checkedId) {
					viewPager.setCurrentItem(checkedId, true);
				}
				int left = 0;
				// Scrolls so the tab before the selected one sits at the left edge. Example: with
				// 360 px tabs, tab 4 scrolls to 1080; tabs 0 and 1 target the negative of tab 2's
				// left edge, -720, back toward the start.
				if (checkedId > 1) {
					left = radioGroup.getChildAt(checkedId - 1).getLeft();
				} else {
					left = 0 - radioGroup.getChildAt(MAXNUMS - 1).getLeft();
				}
				syncHorizontalScrollView.smoothScrollTo(left, 0);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/***
	 * 适配器
	 *
	 */
	class SubViewPagerAdapter extends FragmentPagerAdapter {

		/**
		 * FragmentPagerAdapter keeps the fragments it creates in the child manager, so getItem
		 * runs once per position and later data changes do not rebuild pages that already exist.
		 */
		public SubViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count follows listSouce, which setListSouce may replace.
			return listSouce.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return listSouce.get(position).getItem();
		}

		@Override
		public Fragment getItem(int arg0) {
			// Each page pairs the list entry and the stored row at the same index, so a non-null
			// siteCountDetails needs at least as many entries as listSouce.
			ItemDetailFragment itemDetailFragment = new ItemDetailFragment();
			if (siteCountDetails == null) {
				itemDetailFragment
						.setData(itemDetailActivity.mContext, null,
								listSouce.get(arg0));
			} else {
				itemDetailFragment
						.setData(itemDetailActivity.mContext,
								siteCountDetails.get(arg0),
								listSouce.get(arg0));
			}
			// The save and delete footer shows only in the site count path, where each page has a
			// stored row to act on.
			if (itemDetailActivity.isSyscount) {
				itemDetailFragment.setFootViewVisibility(View.VISIBLE);
			} else {
				itemDetailFragment.setFootViewVisibility(View.GONE);
			}
			return itemDetailFragment;
		}
	}
}
