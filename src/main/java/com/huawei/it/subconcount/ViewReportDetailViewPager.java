/*
 * Shows saved reports as swipeable pages, with a horizontally scrolling row of radio-button tabs
 * above them and a cursor image that slides under the checked tab. onCreateView restores the list
 * and index, sizes the tabs, builds the pager and then the tabs. A one-shot layout listener
 * selects the starting tab once tab positions are known. Checking a tab animates the cursor, moves
 * the pager and scrolls the strip. Swiping the pager clicks the matching tab, so both stay in step
 * through tranCursorImage.
 */
package com.huawei.it.subconcount;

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
import com.huawei.it.custom.SyncHorizontalScrollView;
import com.huawei.it.model.FileName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: ViewReportDetailViewPager
 * @Description: 查看报告 viewPager和listView布局
 *
 */
public class ViewReportDetailViewPager extends Fragment {

	public final static String TAG = "ViewReportDetailViewPager";
	/**
	 * Backing list of reports; a report's index is both its page position and the id of its tab
	 * button.
	 */
	private List<FileName> listSouce = new ArrayList<FileName>();

	private ViewPager viewPager;
	private SubViewPagerAdapter subViewPagerAdapter;

	private RadioGroup radioGroup;
	private ImageView cursor_imageView;// 移动图片
	private SyncHorizontalScrollView syncHorizontalScrollView;
	private ImageView left_imageView;
	private ImageView right_imageView;
	private RelativeLayout rel; // RadioGroup那一层布局
	private List<RadioButton> rb_pages = new ArrayList<RadioButton>();


	/**
	 * Left edge, in pixels, of the tab the cursor last moved to; each cursor animation starts from
	 * here.
	 */
	private int mCurrentCheckedRadioLeft;// 当前Left
	private LayoutInflater inflater;
	private DisplayMetrics dm;
	private final static int MAXNUMS = 3; // 每一屏中Tab最多个数
	private int cursorWidth;// 移动图片宽度
	/**
	 * Page to show first; it is replaced by a restored value and kept current by onPageSelected.
	 */
	private int currentIndex = 0;

	/**
	 * Replaces the list and the start index. When the pager and adapter already exist, it notifies
	 * the adapter and jumps to the index. The host's progress bar is set visible before and
	 * invisible after, and only when the host is a SubconCountActivity.
	 */
	public void setListSouce(List<FileName> listSouce, int currentIndex) {
		
		if (getActivity() instanceof SubconCountActivity) {
			SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
			if (subconCountActivity != null) {
				subconCountActivity.setProgressBar(View.VISIBLE);
			}
		}
		
		this.listSouce = listSouce;
		this.currentIndex = currentIndex;
		if (viewPager != null) {
			if (subViewPagerAdapter != null) {
				subViewPagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(currentIndex);
			}
		}
		
		if (getActivity() instanceof SubconCountActivity) {
			SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
			if (subconCountActivity != null) {
				subconCountActivity.setProgressBar(View.INVISIBLE);
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		View view = inflater.inflate(R.layout.viewreport_viewpager, null);

		// Restores the list and page saved by onSaveInstanceState; a missing list keeps the
		// current one, and a missing index reads as 0.
		if (savedInstanceState != null) {
			List<FileName> listSouce_temp = (List<FileName>) savedInstanceState
					.getSerializable("listSouce");
			if (listSouce_temp != null) {
				listSouce = listSouce_temp;
			}
			currentIndex = savedInstanceState.getInt("currentIndex");
		}

		// 屏幕像素
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Tab card 宽度
		if (listSouce.size() == 0 || listSouce.size() == 1) {
			cursorWidth = dm.widthPixels;
		} else {
			cursorWidth = dm.widthPixels
					/ (listSouce.size() < MAXNUMS ? listSouce.size() : MAXNUMS);
		}

		// Order matters: cursorWidth must be set before initTabView sizes the cursor, and the
		// buttons built by initTabRadioGroup are added to the group only by initTabValue.
		initView(view);
		initTabView(view);
		initTabRadioGroup();
		initTabValue();

		ViewTreeObserver vto = syncHorizontalScrollView.getViewTreeObserver();
		// Tab left positions are 0 until layout, so the start tab is clicked and the cursor moved
		// only on the first global layout; the listener removes itself so this runs once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				syncHorizontalScrollView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				if (rb_pages.size() > currentIndex) {
					rb_pages.get(currentIndex).performClick();
					tranCursorImage(currentIndex);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {

		if (getActivity() instanceof SubconCountActivity) {
			SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
			if (subconCountActivity != null) {
				subconCountActivity.updateTopBar(this,getString(R.string.subcon_view_report_detail),4);
			}
		}

		syncHorizontalScrollView.showAndHideArrow();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves only once the view exists, storing the pager's live position rather than the
		// field.
		if (viewPager != null) {
			outState.putSerializable("listSouce", (Serializable) listSouce);
			outState.putInt("currentIndex", viewPager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}

	void initTabView(View view) {

		syncHorizontalScrollView = (SyncHorizontalScrollView) view
				.findViewById(R.id.subcon_viewpager_tab_scroll);
		radioGroup = (RadioGroup) view
				.findViewById(R.id.subcon_viewpager_tab_radiogroup);
		cursor_imageView = (ImageView) view
				.findViewById(R.id.subcon_viewpager_tab_image);
		left_imageView = (ImageView) view
				.findViewById(R.id.subcon_viewpager_tab_left);
		right_imageView = (ImageView) view
				.findViewById(R.id.subcon_viewpager_tab_right);
		rel = (RelativeLayout) view
				.findViewById(R.id.subcon_viewpager_radio_layout);

		// The cursor is one tab wide so it sits exactly under the checked button.
		ViewGroup.LayoutParams cursonParams = cursor_imageView.getLayoutParams();
		cursonParams.width = cursorWidth;
		cursor_imageView.setLayoutParams(cursonParams);

		syncHorizontalScrollView.setSomeParam(rel, left_imageView,
				right_imageView, getActivity());

		// Button ids equal their list index, so checkedId serves directly as page index and child
		// index.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						tranCursorImage(checkedId);
					}
				});
	}

	/**
	 * 初始化RadioGroup Tab
	 * */
	void initTabRadioGroup() {

		rb_pages.clear();

		for (int x = 0; x < listSouce.size(); x++) {
			RadioButton radioButton = (RadioButton) inflater.inflate(
					R.layout.subcon_view_report_radiobutton, null);
			// Using the index as id makes RadioGroup report the position as checkedId; the first
			// button starts checked.
			radioButton.setId(x);
			radioButton.setText(new StringBuilder()
					.append(listSouce.get(x).getSubContractor()).append("_")
					.append(listSouce.get(x).getWareHouse()).append("_")
					.append(listSouce.get(x).getDate()).toString());

			if (x == 0) {
				radioButton.setChecked(true);
			} else {
				radioButton.setChecked(false);
			}
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(cursorWidth,
					ViewGroup.LayoutParams.MATCH_PARENT);
			radioButton.setLayoutParams(params);
			rb_pages.add(radioButton);
		}
	}

	/**
	 * 初始化RadioGroup Tab
	 * */
	void initTabValue() {

		// Clears earlier buttons so a repeat call does not duplicate tabs; each text is rewritten
		// from the report at the same index.
		radioGroup.removeAllViews();

		for (int x = 0; x < rb_pages.size(); x++) {
			rb_pages.get(x).setText(
					new StringBuilder()
							.append(listSouce.get(x).getSubContractor())
							.append("_").append(listSouce.get(x).getWareHouse())
							.append("_").append(listSouce.get(x).getDate())
							.toString());
			radioGroup.addView(rb_pages.get(x));
		}
	}

	void initView(View view) {

		viewPager = (ViewPager) view.findViewById(R.id.subcon_viewpager);
		subViewPagerAdapter = new SubViewPagerAdapter(getChildFragmentManager(), listSouce);
		viewPager.setAdapter(subViewPagerAdapter);
		// Moves only when there are pages, scrolling smoothly to the restored index.
		if (listSouce.size() > 0) {
			viewPager.setCurrentItem(currentIndex,true);
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			/***
			 * 页卡切换后，对应RadioGroup跟着变化
			 * */
			@Override
			public void onPageSelected(int position) {
				// Clicking the tab fires onCheckedChanged and so tranCursorImage. That call finds
				// the pager already on this page and does not set it again, so the two listeners
				// do not loop.
				currentIndex = position;
				if (rb_pages.size() > position) {
					rb_pages.get(position).performClick();
				}
			}
		});
	}

	/**
	 * 选中RadioGroup后，cursor移动效果
	 * */
	void tranCursorImage(int checkedId) {
		try {
			if (radioGroup.getChildCount() > 0) {
				if (radioGroup.getChildAt(checkedId) != null) {
					// Slides the cursor from the previous tab's left edge to the new one's over
					// 100 ms; setFillAfter keeps it at the end position instead of snapping back.
					TranslateAnimation translateAnimation = new TranslateAnimation(
							mCurrentCheckedRadioLeft, radioGroup.getChildAt(
									checkedId).getLeft(), 0f, 0f);
					translateAnimation.setDuration(100);
					translateAnimation.setInterpolator(new LinearInterpolator());
					translateAnimation.setFillAfter(true);
					cursor_imageView.startAnimation(translateAnimation);

					// viewPager的切换效果
					if (viewPager != null) {
						if (viewPager.getCurrentItem() != checkedId) {
							viewPager.setCurrentItem(checkedId, true);
						}
					}

					// Recorded after the animation starts, so the next move begins from this tab.
					mCurrentCheckedRadioLeft = radioGroup.getChildAt(checkedId)
							.getLeft();
					// From the third tab on (checkedId >= 2), the strip scrolls to the left edge
					// of the preceding tab. For example, with 360 px tabs, checkedId 4 scrolls to
					// child 3's left of 1080. For tabs 0 and 1, the target is the negated left of
					// the third tab, e.g. -720.
					int tempLeft = 0;
					if (checkedId > 2 - 1) {
						tempLeft = radioGroup.getChildAt(checkedId - 1)
								.getLeft();
					} else {
						tempLeft = 0
								- radioGroup.getChildAt(MAXNUMS - 1)
										.getLeft();
					}
					syncHorizontalScrollView.smoothScrollTo(tempLeft, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Supplies one ViewReportDetailFragment per report through the child fragment manager;
	 * FragmentPagerAdapter keeps created fragments, so getItem runs only for positions that have
	 * none yet.
	 */
	class SubViewPagerAdapter extends FragmentPagerAdapter {

		// 数据源
		public List<FileName> listSouce;

		public SubViewPagerAdapter(FragmentManager fm, List<FileName> listSouce) {
			super(fm);
			this.listSouce = listSouce;
		}

		@Override
		public int getCount() {
			return listSouce.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Same subcontractor_warehouse_date text as the tab buttons.
			return (new StringBuilder().append(listSouce.get(position)
					.getSubContractor()).append("_")
					.append(listSouce.get(position).getWareHouse()).append("_")
					.append(listSouce.get(position).getDate())).toString();
		}

		/**
		 * Return the Fragment associated with a specified position.
		 */
		@Override
		public Fragment getItem(int position) {

			// A new fragment on each call, given the report at this position.
			ViewReportDetailFragment viewReportDetailFragment = new ViewReportDetailFragment();
			viewReportDetailFragment.setFilename(listSouce.get(position));
			return viewReportDetailFragment;
		}
	}
}
