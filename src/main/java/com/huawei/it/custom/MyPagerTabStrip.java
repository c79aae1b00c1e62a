/*
 * Restyles the text children of a pager tab strip once, at construction. initText centers and pads
 * each TextView child, and colors it black on transparent when focused or clickable, otherwise
 * white on the strip background.
 */
package com.huawei.it.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.huawei.ces.R;

public class MyPagerTabStrip extends PagerTabStrip {

	public MyPagerTabStrip(Context context) {
		super(context);
		initText();
	}

	public MyPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
		// Only the attribute-set constructor draws the full-width underline.
		setDrawFullUnderline(true);
	}

	public void initText() {
		for (int x = 0; x < getChildCount(); x++) {
			View view = getChildAt(x);
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(4, 5, 4, 5);
				if(view.hasFocus()||view.isClickable()){
					textView.setBackgroundResource(R.color.transparent);
					textView.setTextColor(Color.BLACK);
				}else{
					textView.setBackgroundResource(R.drawable.strip_bg);	
					textView.setTextColor(Color.WHITE);
				}

			}
		}

	}

}
