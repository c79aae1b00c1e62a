/*
 * Shows or hides a view with animations in response to vertical swipes. ACTION_DOWN records the
 * start Y, and UP or CANCEL compares it with the end Y. A downward move of more than 50 px, while
 * the list shows its first item and the view is gone, reveals the view. An upward move of more
 * than 50 px while it is visible hides it, but only when the edit text is blank. Returning true
 * consumes the gesture; false lets it pass on.
 */
package com.huawei.it.sitecount;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.ces.R;

public class ViewOnTouch implements OnTouchListener{
	
	private float startY;
	private float stopY;
	private View view;
	private ListView listview;
	private Context mContext;
	private EditText edit;
	/**
	 * Starts at 0 and is refreshed only when edit is not null, so without an edit text the view
	 * can always be hidden.
	 */
	private int size;
	
	public ViewOnTouch(Context c,View view,ListView listview,EditText edit){
		mContext = c;
		this.view = view;
		this.listview = listview;
		this.edit = edit;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			 stopY = event.getY();   
			 // Example: startY 100 and stopY 180 give 80 > 50, a downward swipe.
			 if ((stopY-startY) > 50 && listview.getFirstVisiblePosition() == 0 && view.getVisibility()==View.GONE) {   
				   Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.sitecount_siteidlayout_animation_in);
			       view.setVisibility(View.VISIBLE);
			       view.startAnimation(animation);   
			    }else if((startY - stopY)>50 && view.getVisibility()==View.VISIBLE) {     
			    	if(edit != null){
			    		size = edit.getText().toString().trim().length();
			    	}
			    	System.out.println("size="+size);
			    	if(size<=0){
			    	     Animation outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.sitecount_siteidlayout_animation_out);
			    	     outAnimation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// GONE is set only after the animation ends, so the slide-out stays
							// visible while it plays.
							view.setVisibility(View.GONE);
						}
					});
			    	     view.startAnimation(outAnimation);
			    	}else {
			    		return false;
			    	}
			    }else {
			    	return false;
			    }
			break;
		default:
			return false;
		}
		return true;
	}

}
