/*
 * Owns the scanner's single camera. openDriver opens the default camera, prefers continuous focus
 * and records the preview size. setPreviewDisplay and startPreview act only while it is open, and
 * closeDriver releases it and drops cached state. Each requestPreviewFrame call delivers one frame
 * to one handler. The framing rectangles are computed on first use and cached until closeDriver;
 * the preview one feeds buildLuminanceSource, which crops frames for decoding. Camera state is
 * reached through synchronized methods because callers run on both the main and decode threads.
 */
package com.huawei.mjet.barcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.huawei.mjet.barcode.view.ViewfinderView;

import java.io.IOException;
import java.util.List;

/**
 * 
 * @ClassName: CameraManager
 * @Description: Opens the camera, runs its preview, hands preview frames on
 *               and gives the scanning box in screen and preview coordinates.
 * 
 */
public final class CameraManager {

	private final Context context;
	private Camera camera;
	/**
	 * Preview size read at open; frames are passed on with these values as width and height.
	 */
	private int previewWidth;
	private int previewHeight;
	private Rect framingRect;
	private Rect framingRectInPreview;
	/**
	 * Set by requestPreviewFrame and cleared when a frame is delivered, so each request gives at
	 * most one message.
	 */
	private Handler previewHandler;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera camera) {

			// Takes the handler and clears it, so a request is answered once; after closeDriver
			// the handler is null and the frame is dropped.
			Handler handler = previewHandler;
			previewHandler = null;
			if (handler != null) {

				handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
			}
		}
	};

	public CameraManager(Context context) {

		this.context = context;
	}

	public synchronized void openDriver() throws IOException {

		// Opening again while open is a no-op.
		if (camera != null) {

			return;
		}
		// Camera.open() opens the first back-facing camera and gives null when there is none.
		Camera theCamera = Camera.open();
		if (theCamera == null) {

			throw new IOException("No back-facing camera");
		}
		Camera.Parameters parameters = theCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when supported; otherwise the camera keeps its default
		// focus mode.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {

			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			theCamera.setParameters(parameters);
		}
		// Read after setParameters, so the size reflects the applied parameters.
		Camera.Size size = theCamera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		// Assigned last, so isOpen stays false until setup succeeds.
		camera = theCamera;
	}

	public synchronized boolean isOpen() {

		return camera != null;
	}

	public synchronized void setPreviewDisplay(SurfaceHolder holder) throws IOException {

		if (camera != null) {

			camera.setPreviewDisplay(holder);
		}
	}

	public synchronized void startPreview() {

		if (camera != null) {

			camera.startPreview();
		}
	}

	public synchronized void closeDriver() {

		if (camera != null) {

			// Clears the callback before stopping and releasing, then resets the pending request
			// and both cached rectangles so the next open recomputes them.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		previewHandler = null;
		framingRect = null;
		framingRectInPreview = null;
	}

	/**
	 * Sends the next preview frame to the handler as message (what, previewWidth, previewHeight, data).
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {

		if (camera != null) {

			previewHandler = handler;
			previewMessage = message;
			// One-shot: the camera calls back for a single frame; a new request replaces the
			// previous handler and code.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public synchronized boolean setTorch(boolean on) {

		if (camera == null) {

			return false;
		}
		// Returns false and changes nothing when the camera is closed or the mode is unsupported;
		// returns true only after the mode is applied.
		Camera.Parameters parameters = camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		if (flashModes == null || !flashModes.contains(mode)) {

			return false;
		}
		parameters.setFlashMode(mode);
		camera.setParameters(parameters);
		return true;
	}

	// The centred square the user aims at, in screen coordinates; null while the camera is closed.
	public synchronized Rect getFramingRect() {

		if (camera == null) {

			return null;
		}
		if (framingRect == null) {

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// The side is the shorter screen edge times MAX_HEIGHT_PERCENT; for a 1080×1920 screen
			// and a factor of 0.6, side is 648, left 216, top 636, giving (216,636)-(864,1284).
			int side = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * ViewfinderView.MAX_HEIGHT_PERCENT);
			int left = (metrics.widthPixels - side) / 2;
			int top = (metrics.heightPixels - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	public synchronized Rect getFramingRectInPreview() {

		Rect frame = getFramingRect();
		if (frame == null) {

			return null;
		}
		if (framingRectInPreview == null) {

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Each edge is scaled by preview size over screen size with integer division; for a
			// screen 1080 wide and a preview 1920 wide, left 216 becomes 216*1920/1080 = 384.
			framingRectInPreview = new Rect(frame.left * previewWidth / metrics.widthPixels,
					frame.top * previewHeight / metrics.heightPixels,
					frame.right * previewWidth / metrics.widthPixels,
					frame.bottom * previewHeight / metrics.heightPixels);
		}
		return framingRectInPreview;
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {

		Rect rect = getFramingRectInPreview();
		if (rect == null) {

			return null;
		}
		// Crops to the scanning box in preview coordinates without mirroring; null while closed
		// makes decode report no code.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
