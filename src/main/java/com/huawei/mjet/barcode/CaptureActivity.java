/*
 * Runs a camera barcode scanner whose scans become the activity result. Frames go round a loop:
 * the main-thread handler asks CameraManager for one preview frame, which goes to a background
 * decode thread. The decode thread posts success or failure back to the main handler. A failure
 * asks for the next frame; a success either finishes with the text or, in bulk mode, records it
 * and asks again after a one-second pause. onResume opens the camera and starts the loop, onPause
 * closes it and drops pending messages, and onDestroy stops the decode thread.
 */
package com.huawei.mjet.barcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.mjet.barcode.camera.CameraManager;
import com.huawei.mjet.barcode.view.ViewfinderResultPointCallback;
import com.huawei.mjet.barcode.view.ViewfinderView;
import com.huawei.mjet.common.CR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * 
 * @ClassName: CaptureActivity
 * @Description: Camera barcode scanner. A single scan returns extra "result"
 *               (String); in bulk mode (extra isBulkMode) every scan goes to
 *               bulkDecodeSucceed and the result is the list of scans.
 * 
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * DECODE goes with a frame to the decode thread; the other three codes come back to the main
	 * handler.
	 */
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;
	private static final int RESTART_PREVIEW = 4;
	/**
	 * Milliseconds to wait after a bulk-mode scan before the next frame is requested.
	 */
	private static final long BULK_MODE_SCAN_DELAY = 1000L;

	private CameraManager cameraManager;
	private ViewfinderView viewfinderView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by the surface callbacks; onResume attaches the surface only when it already exists.
	 */
	private boolean hasSurface;
	private boolean isBulkMode;
	/**
	 * Changed only through showTorch, and set back to false in onPause when the camera closes.
	 */
	private boolean torchOn;
	private Button flashButton;
	/**
	 * Every bulk scan so far, in order; duplicates are kept.
	 */
	private final ArrayList<String> bulkResults = new ArrayList<String>();
	/**
	 * Used only on the decode thread and reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private SoundPool soundPool;
	private int beepId;

	/**
	 * Main-thread half of the decode loop; once the camera is closed or the activity is finishing,
	 * messages are dropped, which ends the loop after onPause.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			if (!cameraManager.isOpen() || isFinishing()) {

				return;
			}
			switch (msg.what) {
			case DECODE_SUCCEEDED:
				handleDecode((String) msg.obj);
				break;
			case DECODE_FAILED:
			case RESTART_PREVIEW:
				// A failed frame, or the end of the bulk-mode pause, requests one more frame for
				// the decode thread.
				cameraManager.requestPreviewFrame(decodeHandler, DECODE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(CR.getLayoutId(this, "mjet_barcode"));
		// Single-scan mode when the extra is absent.
		isBulkMode = getIntent().getBooleanExtra("isBulkMode", false);

		cameraManager = new CameraManager(getApplication());
		viewfinderView = (ViewfinderView) findViewById(CR.getIdId(this, "viewfinder_view"));
		viewfinderView.setCameraManager(cameraManager);
		surfaceHolder = ((SurfaceView) findViewById(CR.getIdId(this, "preview_view"))).getHolder();
		// surfaceCreated and surfaceDestroyed keep hasSurface in step with the preview surface.
		surfaceHolder.addCallback(this);

		findViewById(CR.getIdId(this, "cancle_decodingbtn")).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				finish();
			}
		});
		flashButton = (Button) findViewById(CR.getIdId(this, "open_flashbtn"));
		flashButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// The label changes only when the camera accepted the flash mode; an unsupported
				// torch leaves both the flag and the label as they were.
				if (cameraManager.setTorch(!torchOn)) {

					showTorch(!torchOn);
				}
			}
		});

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Lets the decoder report candidate points to the viewfinder while it searches.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(viewfinderView));
		reader.setHints(hints);
		decodeThread = new HandlerThread("barcode-decode");
		decodeThread.start();
		// Runs on decodeThread: arg1 is the width and arg2 the height; the text, or null, goes
		// back to the main handler.
		decodeHandler = new Handler(decodeThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {

				String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				handler.obtainMessage(text != null ? DECODE_SUCCEEDED : DECODE_FAILED, text).sendToTarget();
			}
		};

		// The beep is optional: with no raw resource of that name the id is 0, no SoundPool is
		// made, and handleDecode and onDestroy check for that.
		int beep = getResources().getIdentifier("mjet_beep", "raw", getPackageName());
		if (beep != 0) {

			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			beepId = soundPool.load(this, beep, 1);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		try {

			// openDriver does nothing if the camera is already open; an IOException or runtime
			// error shows the error dialog and skips starting the loop.
			cameraManager.openDriver();
			if (hasSurface) {

				cameraManager.setPreviewDisplay(surfaceHolder);
			}
			// Without a surface yet the preview starts now and surfaceCreated hands it one.
			cameraManager.startPreview();
		} catch (IOException e) {

			showCameraError();
			return;
		} catch (RuntimeException e) {

			showCameraError();
			return;
		}
		viewfinderView.drawViewfinder();
		// First frame request; starts the decode loop.
		cameraManager.requestPreviewFrame(decodeHandler, DECODE);
	}

	@Override
	protected void onPause() {

		// Drops queued restart and result messages so none run against the closed camera.
		handler.removeCallbacksAndMessages(null);
		cameraManager.closeDriver();
		// Sets the button label back to its off state.
		showTorch(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Ends the decode thread's looper without handling any frame still queued.
		decodeThread.quit();
		if (soundPool != null) {

			soundPool.release();
		}
		super.onDestroy();
	}

	public void surfaceCreated(SurfaceHolder holder) {

		// Marks the surface ready and attaches it; with the camera closed, setPreviewDisplay does
		// nothing and onResume attaches it later.
		hasSurface = true;
		try {

			cameraManager.setPreviewDisplay(holder);
		} catch (IOException e) {

			showCameraError();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		// Only the flag changes; the camera itself is released in onPause.
		hasSurface = false;
	}

	// Runs on the decode thread: the frame cropped to the scanning box, or null when no code is found.
	private String decode(byte[] data, int width, int height) {

		// Crops the frame to the scanning box; null when the camera is closed.
		PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
		if (source == null) {

			return null;
		}
		try {

			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {

			return null;
		} finally {

			// Clears the reader's state after every attempt, success or not, so the next frame
			// starts fresh.
			reader.reset();
		}
	}

	/**
	 * Beeps if a sound was loaded. Then it either returns the single text and finishes, or in bulk
	 * mode records the text and schedules the next frame, unless bulkDecodeSucceed finished the
	 * activity.
	 */
	private void handleDecode(String text) {

		if (soundPool != null) {

			soundPool.play(beepId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
		if (isBulkMode) {

			bulkDecodeSucceed(text);
			if (!isFinishing()) {

				handler.sendEmptyMessageDelayed(RESTART_PREVIEW, BULK_MODE_SCAN_DELAY);
			}
		} else {

			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Subclasses may override this to react to each scan; here the result is replaced by a copy of
	 * the whole list each time, so after scans A then B, finishing returns [A, B].
	 */
	protected void bulkDecodeSucceed(String text) {

		bulkResults.add(text);
		// After finish() the result is already given (a subclass may have set its own), so leave it.
		if (!isFinishing()) {

			Intent intent = new Intent();
			intent.putStringArrayListExtra("result", new ArrayList<String>(bulkResults));
			setResult(RESULT_OK, intent);
		}
	}

	private void showTorch(boolean on) {

		torchOn = on;
		// Picks the label resource by the new state.
		flashButton.setText(CR.getStringsId(this, on ? "mjet_no_flight" : "mjet_flight"));
	}

	private void showCameraError() {

		// Releases the camera before showing the dialog; the dialog cannot be cancelled, and its
		// OK button finishes the activity.
		cameraManager.closeDriver();
		DialogInterface.OnClickListener quit = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				finish();
			}
		};
		new AlertDialog.Builder(this).setMessage(CR.getStringsId(this, "mjet_msg_camera_framework_bug"))
				.setPositiveButton(android.R.string.ok, quit).setCancelable(false).show();
	}
}
