/*
 * Hands each candidate point the ZXing decoder reports straight to the ViewfinderView it was built
 * with, which adds it to the list of points drawn over the camera preview.
 */
package com.huawei.mjet.barcode.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 
 * @ClassName: ViewfinderResultPointCallback
 * @Description: Forwards possible result points to the ViewfinderView.
 * 
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {

	private final ViewfinderView viewfinderView;

	public ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	public final void foundPossibleResultPoint(ResultPoint point) {

		viewfinderView.addPossibleResultPoint(point);
	}
}
