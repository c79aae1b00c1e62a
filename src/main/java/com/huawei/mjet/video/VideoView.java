package com.huawei.mjet.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 
 * @ClassName: VideoView
 * @Description: The player view of layout mjet_video_view, Android's VideoView.
 * 
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {

		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}
}
