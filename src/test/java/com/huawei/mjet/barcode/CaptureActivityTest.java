/*
 * Drives the camera barcode scanner by feeding the shadow camera preview frames that contain a
 * generated QR code. A Caller activity starts the scanner through MPUtility, and scanner() builds
 * CaptureActivity from the request the caller recorded. returnTo() passes the scanner's result
 * back so the caller's hooks run. Tests cover a single scan, bulk mode collecting codes until
 * cancelled, a blank frame followed by a readable one, and cancelling. showCode and hold are
 * public and static, so other tests can reuse them.
 */
package com.huawei.mjet.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.it.AppTestSupport;
import com.huawei.ces.R;
import com.huawei.mjet.activity.MPActivity;
import com.huawei.mjet.utility.MPUtility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** A framework client: an MPActivity that records what its barcode hooks receive. */
	public static class Caller extends MPActivity {
		/**
		 * Set by the single-code hook; stays null when the scanner returns nothing.
		 */
		String code;
		/**
		 * Set by the list hook, used in bulk mode.
		 */
		ArrayList<String> codes;

		@Override
		protected void mpBarcodeSucceed(String barcode) {
			code = barcode;
		}

		@Override
		protected void mpBarcodeSucceed(ArrayList<String> barCodeList) {
			codes = barCodeList;
		}
	}

	/** Puts a QR code of the text in the middle of the camera's next preview frame (Y plane, then neutral chroma). */
	public static void showCode(CaptureActivity capture, String text) {
		// The camera is reached through private fields named cameraManager and camera, so renaming
		// either breaks every test here.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraManager"), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// w*h luminance bytes followed by w*h/2 chroma bytes. For example, 640 by 480 gives 307200
		// + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// Luminance 200 is a light background for the dark modules set below.
		Arrays.fill(frame, 0, w * h, (byte) 200);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		if (text != null) {
			BitMatrix code;
			try {
				// Encoded h/2 pixels square, for example 240 for a 480-high frame.
				code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
			} catch (WriterException e) {
				throw new AssertionError(e);
			}
			// Centres the code, then writes luminance 20 for each dark module, in the luminance
			// bytes only.
			int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(top + y) * w + left + x] = 20;
					}
				}
			}
		}
		// The frame goes to the preview callback the scanner currently has set. A frame sent
		// before the scanner asks again is not read, as the bulk test shows.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Holds the code before the camera, a frame every 200 ms, until the condition holds. */
	public static void hold(CaptureActivity capture, String text, BooleanSupplier until) {
		// Each poll advances the main looper by 200 ms, shows a frame and then checks the
		// condition. Repeated frames are needed because the scanner reads only frames it has asked
		// for.
		assertTrue(AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			showCode(capture, text);
			return until.getAsBoolean();
		}));
	}

	/** Builds the scanner the caller asked for and hands what it returns back to the caller. */
	private static CaptureActivity scanner(Activity caller) {
		// peek leaves the request queued, so returnTo can later take it with get.
		IntentForResult request = shadowOf(caller).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
	}

	private static void returnTo(Activity caller, CaptureActivity capture) {
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// The original request intent is returned with the scanner's result code and data, and the
		// caller's barcode hooks then receive the decoded codes.
		shadowOf(caller).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	@Test
	public void barcodeReturnsTheDecodedTextToTheCallingActivity() {
		AppTestSupport.login(AppTestSupport.HW_USER);
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		MPUtility.barcode(caller);
		CaptureActivity capture = scanner(caller);
		showCode(capture, "2102310ABC123456XYZ0");
		// A successful single scan finishes the scanner by itself.
		assertTrue(AppTestSupport.waitFor(capture::isFinishing));
		returnTo(caller, capture);
		assertEquals("2102310ABC123456XYZ0", caller.code);
	}

	@Test
	public void bulkModeKeepsScanningUntilCancelledAndReturnsEveryCode() {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		MPUtility.barcodeInBulkMode(caller);
		CaptureActivity capture = scanner(caller);
		showCode(capture, "FIRST");
		// In bulk mode the result intent is set after the first code while the scanner stays open.
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(capture).getResultIntent() != null));
		// a frame that arrives before the scanner asks for the next one is not read
		showCode(capture, "EARLY");
		// One second of idling lets the scanner ask for the next frame, so SECOND is read and the
		// list reaches 2 without EARLY.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		showCode(capture, "SECOND");
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(capture).getResultIntent().getStringArrayListExtra("result").size() == 2));
		assertFalse(capture.isFinishing());
		// Cancel finishes the scanner, and the caller still gets both codes in order.
		capture.findViewById(R.id.cancle_decodingbtn).performClick();
		assertTrue(capture.isFinishing());
		returnTo(caller, capture);
		assertEquals(Arrays.asList("FIRST", "SECOND"), caller.codes);
	}

	@Test
	public void aFrameWithoutACodeIsFollowedByTheNextFrame() {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		MPUtility.barcode(caller);
		CaptureActivity capture = scanner(caller);
		// A frame with no code, then LATER is held in view until the scanner finishes.
		showCode(capture, null);
		hold(capture, "LATER", capture::isFinishing);
		returnTo(caller, capture);
		assertEquals("LATER", caller.code);
	}

	@Test
	public void cancellingReturnsNothingToTheCaller() {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		MPUtility.barcode(caller);
		CaptureActivity capture = scanner(caller);
		capture.findViewById(R.id.cancle_decodingbtn).performClick();
		returnTo(caller, capture);
		// Cancel sets RESULT_CANCELED, so no hook stores a code.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertNull(caller.code);
	}
}
