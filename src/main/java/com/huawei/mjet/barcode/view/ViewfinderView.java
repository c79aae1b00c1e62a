/*
 * Draws the scanning overlay on top of the camera preview, using the framing rectangle supplied by
 * the CameraManager. In scanning mode onDraw darkens everything outside the frame, marks its
 * corners, pulses a laser line and plots the candidate points gathered by addPossibleResultPoint,
 * then schedules its own redraw. drawResultBitmap switches to result mode, showing the decoded
 * image inside the frame. drawViewfinder drops that image and returns to scanning.
 * setCameraManager must be called before anything is drawn.
 */
package com.huawei.mjet.barcode.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.huawei.mjet.barcode.camera.CameraManager;
import com.huawei.mjet.common.CR;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: ViewfinderView
 * @Description:this view is overlaid on top of Camera preview. It adds the
 *                   viewfinder rectangle and partial transparency outside it,
 *                   as well as the laser scanner animation and result points.
 *
 */
public final class ViewfinderView extends View {

	/**
	 * Each scanning-mode draw advances one step, so with the 80 ms redraw the eight alphas make
	 * one pulse every 640 ms.
	 */
	private static final int[] scannerAlphas = { 0, 64, 128, 192, 255, 192, 128, 64 };
	public static final double MAX_HEIGHT_PERCENT = 0.85;

	private CameraManager cameraManager;
	private final Paint paint;
	/**
	 * While non-null, the view is in result mode: a different mask colour, no laser, no points and
	 * no redraw loop.
	 */
	private Bitmap resultBitmap;
	private final int maskColor;
	private final int resultViewColor;
	private final int laserColor;
	private final int frameColor;
	private final int resultPointColor;
	private int laserAlphaIndex;
	/**
	 * Filled by addPossibleResultPoint and replaced by a fresh list on every draw that finds
	 * points in it; that batch moves to lastPossibleResultPoints.
	 */
	private List<ResultPoint> possibleResultPoints;
	private List<ResultPoint> lastPossibleResultPoints;

	public ViewfinderView(final Context context, final AttributeSet attrs) {

		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();

		// Get setting up colors for scanning results
		maskColor = resources.getColor(CR.getColorId(context, "mjet_viewfinder_mask"));
		resultViewColor = resources.getColor(CR.getColorId(context, "mjet_result_view"));
		laserColor = resources.getColor(CR.getColorId(context, "mjet_viewfinder_laser"));
		frameColor = resources.getColor(CR.getColorId(context, "mjet_forestgreen"));
		resultPointColor = resources.getColor(CR.getColorId(context, "mjet_possible_result_points"));

		laserAlphaIndex = 0;
		possibleResultPoints = new ArrayList<ResultPoint>(5);
		lastPossibleResultPoints = null;
	}

	public void setCameraManager(CameraManager cameraManager) {

		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(final Canvas canvas) {

		// Until setCameraManager is called, draws nothing.
		if (cameraManager == null) {

			return; // not ready yet, early draw before done configuring
		}

		Rect frame = cameraManager.getFramingRect();
		if (frame == null) {

			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(resultBitmap != null ? resultViewColor : maskColor);
		// The frame's right and bottom edges are treated as inclusive, hence the +1 on the bands
		// beside and below it.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		if (resultBitmap != null) {

			// Draw the result bitmap over the scanning rectangle
			paint.setAlpha(0xA0);
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {

			// Draw four corner lines around the square frame.
			paint.setColor(frameColor);
			// Corner arms are frame.right/8 long, not a share of the width; with right = 500 each
			// arm is 62 px, and each is 3 px thick.
			canvas.drawRect(frame.left, frame.top, frame.left + (frame.right / 8), frame.top + 3, paint);
			canvas.drawRect(frame.left, frame.top, frame.left + 3, frame.top + (frame.right / 8), paint);
			canvas.drawRect(frame.left, frame.bottom, frame.left + (frame.right / 8), frame.bottom + 3, paint);
			canvas.drawRect(frame.left, frame.bottom - (frame.right / 8), frame.left + 3, frame.bottom, paint);

			canvas.drawRect(frame.right - (frame.right / 8), frame.top, frame.right, frame.top + 3, paint);
			canvas.drawRect(frame.right - (frame.right / 8), frame.bottom, frame.right, frame.bottom + 3, paint);
			canvas.drawRect(frame.right, frame.top, frame.right + 3, frame.top + (frame.right / 8), paint);
			canvas.drawRect(frame.right, frame.bottom - (frame.right / 8), frame.right + 3, frame.bottom + 3, paint);

			// Draw a "laser scanner" line through the middle to show
			// decoding is active
			paint.setColor(laserColor);
			paint.setAlpha(scannerAlphas[laserAlphaIndex]);
			// Index 3 gives alpha 192; index 7 wraps to 0.
			laserAlphaIndex = (laserAlphaIndex + 1) % scannerAlphas.length;
			// With top = 100 and height 400, the laser sits at y = 300.
			int middle = frame.height() / 2 + frame.top;
			canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

			Rect previewFrame = cameraManager.getFramingRectInPreview();
			// Maps points from preview-frame coordinates to view pixels; a frame 600 wide over a
			// preview 300 wide gives scaleX 2, so x = 50 draws at frameLeft + 100.
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();

			// The fields are read into locals so they can be swapped below while the old lists are
			// still drawn.
			List<ResultPoint> currentPossible = possibleResultPoints;
			List<ResultPoint> currentLast = lastPossibleResultPoints;
			int frameLeft = frame.left;
			int frameTop = frame.top;
			if (currentPossible.isEmpty()) {

				lastPossibleResultPoints = null;
			} else {

				// New points now go to an empty list. This batch is drawn large now and small on
				// the next draw, then dropped.
				possibleResultPoints = new ArrayList<ResultPoint>(5);
				lastPossibleResultPoints = currentPossible;
				paint.setAlpha(0xA0);
				paint.setColor(resultPointColor);
				// This is the same lock addPossibleResultPoint takes, so an add that reached this
				// list before the swap cannot change it during iteration.
				synchronized (currentPossible) {
					for (ResultPoint point : currentPossible) {

						canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
								+ (int) (point.getY() * scaleY), 6.0f, paint);
					}
				}
			}
			if (currentLast != null) {

				paint.setAlpha(0x50);
				paint.setColor(resultPointColor);
				synchronized (currentLast) {
					for (ResultPoint point : currentLast) {

						canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
								+ (int) (point.getY() * scaleY), 3.0f, paint);
					}
				}
			}

			// Request another update at the animation interval, but only repaint the
			// laser line,not the entire viewfinder mask.
			postInvalidateDelayed(80, frame.left - 6, frame.top - 6, frame.right + 6, frame.bottom + 6);
		}
	}

	public void drawViewfinder() {

		Bitmap resultBitmap = this.resultBitmap;
		// The field is cleared before recycling, so the next draw returns to scanning mode and
		// never uses the recycled bitmap. invalidate restarts the redraw loop.
		this.resultBitmap = null;
		if (resultBitmap != null) {

			resultBitmap.recycle();
		}
		invalidate();
	}

	/**
	 * Draw a bitmap with the result points.
	 * 
	 * @param barcode
	 *            An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {

		// Stops the laser redraw loop, because onDraw skips its scanning branch while this is set.
		resultBitmap = barcode;
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {

		// The field is read once, so the lock and the add use the same list even if onDraw swaps
		// the field meanwhile.
		List<ResultPoint> points = possibleResultPoints;
		synchronized (points) {

			points.add(point);
			int size = points.size();
			// More than 20 points trims the oldest down to 10: at 21 points, subList(0, 11) is
			// cleared, leaving the 10 newest.
			if (size > 20) {

				points.subList(0, size - 10).clear();
			}
		}
	}
}
