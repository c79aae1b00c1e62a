package com.huawei.it.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Scrolling tab strip that shows a left or right arrow while more tabs lie that way.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

	private RelativeLayout tabLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private int windowWidth;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSomeParam(RelativeLayout tabLayout, ImageView leftArrow,
			ImageView rightArrow, Activity activity) {
		this.tabLayout = tabLayout;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowWidth = dm.widthPixels;
	}

	public void showAndHideArrow() {
		int tabsWidth = tabLayout.getWidth();
		if (tabsWidth == 0) {
			// Not laid out yet: measure the tabs unbounded, as this view does.
			tabLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			tabsWidth = tabLayout.getMeasuredWidth();
		}
		// Before layout the strip is taken to be as wide as the screen.
		int viewWidth = getWidth() > 0 ? getWidth() : windowWidth;
		int scrollX = getScrollX();
		leftArrow.setVisibility(scrollX > 0 ? View.VISIBLE : View.INVISIBLE);
		rightArrow.setVisibility(scrollX + viewWidth < tabsWidth ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (tabLayout != null) {
			showAndHideArrow();
		}
	}
}
