package com.huawei.it.listener;

import android.view.animation.Animation;

/**
 * AnimationListener with empty callbacks, so a listener overrides only the ones it needs.
 */
public class CustomAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
