/*
 * Clickable tab button that holds a single child at a time, either an ImageView or a single-line
 * TextView. childView creates that child lazily, and switching kinds removes the old one. Text
 * size and color are kept in fields, so values set before the text child exists are applied when
 * setText creates it. Sizes are treated as pixels and converted with pxToSp before they reach the
 * TextView.
 */
package com.huawei.mjet.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 页签组件
 *
 */
public class MPImageButton extends LinearLayout{
	
	private Context context;
	private ImageView imageView;
	private TextView textView;
	/**
	 * Treated as pixels. It is converted to sp each time it is applied.
	 */
	private float textSize = 18f;
	/**
	 * Opaque black in ARGB form.
	 */
	private int textColor = 0xff000000;
	
	public MPImageButton(Context context) {
		this(context, null);
	}
	
	public MPImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The container takes focus and clicks itself, while its children are made non-clickable
		// so that touches reach this view.
		setFocusable(true);
		setClickable(true);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);
	}

	/**
	 * 取得子视图,1为TextView,2为ImageView;切换类型时移除原有子视图
	 */
	private View childView(int type) {
		View callView = null;
		// Type 2 means image and type 1 means text; any other value returns null.
		if (type == 2) {
			if (imageView == null) {
				imageView = new ImageView(context);
				imageView.setClickable(false);
				imageView.setFocusable(false);
				
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				// Switching kinds removes the existing child and clears the other reference, so
				// getContentView reports the current child.
				if (getChildCount() > 0) {
					removeAllViews();
					textView = null;
				}
				addView(imageView, params);
			}
			callView = imageView;
		} else if (type == 1) {
			if (textView == null) {
				textView = new TextView(context);
				textView.setClickable(false);
				textView.setFocusable(false);
				// Long labels stay on one line and are cut with an ellipsis at the end.
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				if (getChildCount() > 0) {
					removeAllViews();
					imageView = null;
				}
				addView(textView, params);
			}
			callView = textView;
		}
		return callView;
	}
	
	/**
	 * Set the Background image 
	 * 
	 * @param drawable
	 */
	public void setImageDrawable(Drawable drawable) {
		View view = childView(2);
		if (view != null && view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		}
	}
	
	public void setImageResource(int resId) {
		View view = childView(2);
		if (view != null && view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		}
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		View view = childView(2);
		if (view != null && view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		}
	}
	    
	/**
	 * Set the View's text
	 * 
	 * @param text
	 */
	public void setText(CharSequence text) {
		setText(text, null);
	}
	        
	public void setText(CharSequence text, TextView.BufferType bf) {
		// Each call reapplies the stored size and color, so changes made through the setters
		// before any text child existed take effect here.
		View view = childView(1);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(text, bf);
			((TextView) view).setTextSize(pxToSp(context, textSize));
			((TextView) view).setTextColor(textColor);
		}
	}
	    
	/**
	 * Sets the view's text color.
	 * 
	 * @param color
	 * text color 
	 */	
	public void setTextColor(int color) {
		this.textColor = color;
		// The stored value always changes, but it is applied at once only when the single child is
		// a TextView. With an image child, it waits for the next setText.
		if (this.getChildCount() == 1){
			View view = this.getChildAt(this.getChildCount() - 1);
			if (view != null && view instanceof TextView) {
				((TextView) view).setTextColor(color);
			}
		} 
	}
	
	/**
	 * Sets the view's text size.
	 * 
	 * @param size
	 * text size
	 */
	public void setTextSize(float size) {
		this.textSize = size;
		if (this.getChildCount() == 1){
			View view = this.getChildAt(this.getChildCount() - 1);
			if (view != null && view instanceof TextView) {
				((TextView) view).setTextSize(pxToSp(context, textSize));
			}
		}
	}
	
	/**
	 * Sets the view padding.
	 * 
	 * @param left, top, right, bottom
	 * padding length
	 */
	public void setViewPadding(int left, int top, int right, int bottom) {
		if (this.getChildCount() == 1){
			View view = this.getChildAt(this.getChildCount() - 1);
			if (view != null) {
				view.setPadding(left, top, right, bottom);
				// Redraws so that the new padding shows up.
				invalidate();
			}
		}
	}
	
	/**
	 * get current ImageView or TextView
	 */
	public View getContentView() {
		// Returns null until one of the setText or setImage methods has created a child.
		if (textView != null) {
			return textView;
		} else if (imageView != null) {
			return imageView;
		} else {
			return null;
		}
	}
	
	private static int pxToSp(Context ctx, float value) {  
        // Divides by scaledDensity and rounds half up. For example, 18 px at a scaledDensity of
        // 3.0 gives 18 / 3 + 0.5 = 6.5, which truncates to 6 sp.
        final float scale = ctx.getResources().getDisplayMetrics().scaledDensity;  
        return (int) (value / scale + 0.5f);  
    }  
}
