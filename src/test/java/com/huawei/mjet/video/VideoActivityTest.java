/*
 * Follows a video from stream to local file. MPUtility.videoView starts VideoActivity, which plays
 * the URL with the loading text shown and downloads it to the path Commons derives from the URL.
 * It then points the VideoView at that file, hides the load layout and keeps playing. The test
 * then feeds a prepared 90-second player to the activity and checks the seek bar, the elapsed time
 * and the play/pause toggle.
 */
package com.huawei.mjet.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.utility.MPUtility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	private static final String URL = "http://mobile.example/m/client/video/site-tour.mp4";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	/**
	 * Returns the resource id the button's current drawable came from, so icons are compared by
	 * id.
	 */
	private static int imageOf(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsTheStreamDownloadsItSwitchesToTheFileAndTheControlsWork() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		MPUtility.videoView(home, URL);
		Intent intent = shadowOf(home).getNextStartedActivity();
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView player = (VideoView) video.findViewById(R.id.vv);
		assertEquals(URL, shadowOf(player).getVideoURIString());
		assertEquals(video.getString(R.string.mjet_videoload),
				((TextView) video.findViewById(R.id.tv_progress)).getText().toString());

		File local = new File(Commons.getMobileFilePath(video), Commons.parUrl2Path(URL));
		assertTrue(AppTestSupport.waitFor(() -> {
			// Each poll advances the main looper by one second so the activity's delayed work
			// runs; the wait ends once the VideoView's path is the local file.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return local.getPath().equals(shadowOf(player).getVideoPath());
		}));
		assertEquals(196608, local.length());
		assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.US_ASCII)
				.startsWith("/m/client/video/site-tour.mp4 line 1\n"));
		assertEquals(View.GONE, video.findViewById(R.id.load_layout).getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

		View controls = video.pop.getContentView();
		ImageButton playPause = (ImageButton) controls.findViewById(R.id.button3);
		assertEquals(R.drawable.mjet_btn_pause, imageOf(playPause));
		// Declares 90000 ms of media with no preparation delay for that path, so the MediaPlayer
		// below can prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(local.getPath());
		media.prepare();
		shadowOf(player).getOnPreparedListener().onPrepared(media);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90000, ((SeekBar) controls.findViewById(R.id.seekbar)).getMax());
		assertEquals("00:00", ((TextView) controls.findViewById(R.id.has_played)).getText().toString());
		// Each click flips the state, and the icon shows what the next click does: the pause image
		// while playing, the play image while paused.
		playPause.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
		assertEquals(R.drawable.mjet_btn_paly, imageOf(playPause));
		playPause.performClick();
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
		assertEquals(R.drawable.mjet_btn_pause, imageOf(playPause));
	}
}
