package com.huawei.it.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text that scrolls as a marquee when it is too long to fit.
 */
public class RunTextView extends TextView {

	public RunTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	// The marquee only runs on a focused view, so this view always reports focus.
	@Override
	public boolean isFocused() {
		return true;
	}
}
