/*
 * Robolectric tests for the full-screen video ad. Each test builds ASVFSVideoView from a video
 * answer and then drives the shadow VideoView, the main looper's clock, the buttons and the test
 * server. The checks cover the stream chosen, start tracking, the five-second play check,
 * countdown and skip, quartiles and completion, and the max button. They also cover the debug
 * overlay with its sensor and screen receiver, background caching and cropping, and
 * ASVOrientationManager's side changes.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.sensor.ASVOrientationListener;
import com.miveto.sdk.sensor.ASVOrientationManager;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.videoview.ASVFSVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ASVFSVideoViewTest extends SdkTestBase {

	private ActivityController<ASVFSVideoView> controller;
	private ASVFSVideoView screen;
	private VideoView video;

	private String answer(String extra) {
		// Builds the base answer: two start URLs, a countdown text with the [TimeRemaining]
		// placeholder, a skip cue point of 5 and a tap-through URL. extra is spliced in before the
		// closing brace and must begin with a comma.
		return "{\"response\":\"true\",\"adFormat\":\"video\",\"Android3GUrl\":\"http://v/3g.mp4\",\"AndroidWiFiUrl\":\"http://v/wifi.mp4\","
				+ "\"VideoStartUrl\":[\"" + url("/start1") + "\",\"" + url("/start2") + "\"],\"Text\":\"Ends in :[TimeRemaining] sec\","
				+ "\"Skippable\":\"true\",\"SkipCuePoint\":\"5\",\"TapToWebUrl\":\"http://example.com/learn\"" + extra + "}";
	}

	private void open(String extra) {
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(ASVFSVideoView.class, adIntent("v1", answer(extra))).setup();
		screen = controller.get();
		video = field(screen, "mVideoView");
		// The video path is set asynchronously, so the test waits until the shadow reports one.
		waitFor(() -> shadowOf(video).getVideoPath() != null);
	}

	private void prepare(int duration) {
		shadowOf(video).setDuration(duration);
		// Fires the prepared listener by hand, after setting the duration that the shadow reports,
		// since the shadow never prepares on its own.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
	}

	@Test
	public void playsTheMobileStreamAndFiresTheStartEvents() {
		open("");
		// Without wifi the 3G stream is chosen.
		assertEquals("http://v/3g.mp4", shadowOf(video).getVideoPath());
		waitForEvent(ASVConstant.OPENAD);
		// Every VideoStartUrl entry is requested.
		waitFor(() -> server.requests().contains("/start1") && server.requests().contains("/start2"));
	}

	@Test
	public void playsTheWifiStreamOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network makes the screen choose the wifi stream.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		open("");
		assertEquals("http://v/wifi.mp4", shadowOf(video).getVideoPath());
	}

	@Test
	public void playingAfterFiveSecondsFiresStart() {
		open("");
		// If the video is still playing after five seconds of looper time, VIDEO_START fires and
		// the screen stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitForEvent(ASVConstant.VIDEO_START);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void notPlayingAfterFiveSecondsShowsTheErrorAndCloses() {
		open("");
		// Pausing makes the five-second check fail: the error text shows, the screen finishes one
		// second later, and VIDEO_START never fires.
		video.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TextView error = field(screen, "eTv");
		assertTrue(error.isShown());
		assertEquals(ASVConstant.ERRORVIDEOTEXT, error.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
		assertFalse(events().contains(ASVConstant.VIDEO_START));
	}

	@Test
	public void countdownAndSkipFollowTheCuePoint() {
		open("");
		prepare(20000);
		ImageButton skip = field(screen, "skip");
		assertFalse(skip.isEnabled());
		// Worked numbers: with a duration of 20000 ms and the position at about 5500 ms, roughly
		// 14.5 s remain, and the text shows "Ends in 14 sec". The remaining time is rounded down,
		// and ":[TimeRemaining]" is replaced as a whole. After 4900 ms more, skip is enabled.
		video.seekTo(5500);
		step(100);
		TextView countdown = field(screen, "mTv");
		assertEquals("Ends in 14 sec", countdown.getText().toString());
		step(4900);
		assertTrue(skip.isEnabled());
	}

	@Test
	public void quartilesAndCompletionFireInTurn() {
		open("");
		// Runs the quartiles helper for 2000 ms; completion then fires VIDEO_COMPLETE and CLOSEAD
		// and finishes the screen.
		quartiles(video, screen, 2000);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		waitForEvent(ASVConstant.VIDEO_COMPLETE, false);
		waitForEvent(ASVConstant.CLOSEAD, false);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void skipFiresSkipAndClose() {
		open("");
		((ImageButton) field(screen, "skip")).performClick();
		// A skip click fires SKIPAD, then CLOSEAD, and the screen finishes.
		waitForEvent(ASVConstant.SKIPAD);
		waitForEvent(ASVConstant.CLOSEAD);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void learnMorePausesAndOpensTheBrowser() {
		open("");
		((ImageButton) field(screen, "learnMore")).performClick();
		// Learn more pauses the video, opens TapToWebUrl with ACTION_VIEW and fires CLICKEDAD.
		assertFalse(video.isPlaying());
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/learn", view.getDataString());
		waitForEvent(ASVConstant.CLICKEDAD);
	}

	private void openWithBackground() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/background.png")) {
			server.file("/background.png", in.readAllBytes());
		}
		// A background image with a 200x150 video size gives the inline layout that the max tests
		// start from.
		open(",\"BackgroundImageUrl\":\"" + url("/background.png") + "\",\"VideoWidth\":\"200\",\"VideoHeight\":\"150\"");
	}

	/**
	 * Shared by both orientation tests: the video starts narrower than the display, max makes it
	 * fill the display, and a second click restores the first width.
	 */
	private void toggleMax() throws Exception {
		openWithBackground();
		Display display = screen.getWindowManager().getDefaultDisplay();
		// Idling runs the layout pass before any sizes are read.
		shadowOf(Looper.getMainLooper()).idle();
		int inline = video.getWidth();
		assertTrue(inline > 0 && inline < display.getWidth());
		((ImageButton) field(screen, "max")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(display.getWidth(), video.getWidth());
		assertEquals(display.getHeight(), video.getHeight());
		((ImageButton) field(screen, "max")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(inline, video.getWidth());
	}

	@Test
	public void maxTogglesFullScreenInPortrait() throws Exception {
		toggleMax();
		// In portrait the toggles report the ad-frame tap and never the max-button event.
		waitForEvent(ASVConstant.USER_TAPS_INLINE_VIDEO_ADFRAME);
		assertFalse(events().contains(ASVConstant.USER_TAPS_INLINE_VIDEO_MAXBUTTON));
	}

	@Test
	@Config(qualifiers = "land")
	public void maxTogglesFullScreenInLandscape() throws Exception {
		toggleMax();
		// In landscape each of the two clicks reports the max-button event, so it is counted
		// exactly twice.
		waitFor(() -> events().stream().filter(ASVConstant.USER_TAPS_INLINE_VIDEO_MAXBUTTON::equals).count() == 2);
	}

	@Test
	public void debugOverlaySensorAndScreenReceiverRunWithTheScreen() {
		ASVUtils.VideoDebugEnable("ON");
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Adding an orientation sensor lets the screen find one when the debug overlay is on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		open("");
		assertEquals(View.VISIBLE, ((View) field(screen, "debugTl")).getVisibility());
		// While the screen is shown, a sensor listener is registered and the screen-off broadcast
		// reaches ASVScreenReceiver.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ASVScreenReceiver.wasScreenOn);
		// Taking the screen from pause to destroy unregisters the sensor listener and tells the
		// app the ad closed.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(status.contains("closed"));
	}

	@Test
	public void backgroundImageIsCachedWhenCachingIsOn() throws Exception {
		ASVUtils.cacheEnable("ON");
		openWithBackground();
		// With caching on, the background image gets both its URL row and its file.
		assertTrue(ASVAdSubManager.mySQLiteAdapter.isUrlExist(url("/background.png")));
		assertTrue(new File(Uri.parse(ASVCacheStore.getCacheFile(app, url("/background.png"))).getPath()).exists());
	}

	@Test
	@Config(qualifiers = "land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: content that is not an image gives null
	public void landscapeBackgroundOfAnyHeightOrContentOpens() throws Exception {
		// The download runs at once, so that what it throws reaches the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Content that is not an image decodes to null, and the screen still opens without a
		// bitmap.
		server.file("/text.png", "not an image".getBytes());
		open(",\"BackgroundImageUrl\":\"" + url("/text.png") + "\"");
		assertNull(field(screen, "bitmap"));

		// An image between 320 and 480 px tall is used whole
		BufferedImage image = new BufferedImage(480, 400, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server.file("/short.png", png.toByteArray());
		open(",\"BackgroundImageUrl\":\"" + url("/short.png") + "\"");
		shadowOf(Looper.getMainLooper()).idle();
		// A 400-px-tall image in landscape keeps its full height after cropping.
		assertEquals(400, SdkTestBase.<Bitmap>field(screen, "croppedBmp").getHeight());
	}

	@Test
	public void orientationManagerTellsWhenAnotherSideFacesUp() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(sensor);
		open("");
		List<String> calls = new ArrayList<String>();
		// startListening replaces any listener already registered.
		ASVOrientationManager.startListening(new ASVOrientationListener() {
			public void onOrientationChanged(float azimuth, float pitch, float roll) { calls.add("reading " + pitch); }
			public void onTopUp() { calls.add("top"); }
			public void onBottomUp() { calls.add("bottom"); }
			public void onLeftUp() { calls.add("left"); }
			public void onRightUp() { calls.add("right"); }
		});
		// Readings are (azimuth, pitch, roll). Pitch -90 gives top. Pitch -80 is still top, so
		// only its reading is recorded. Roll 90 gives right, roll -90 gives left, and pitch 90
		// gives bottom.
		for (float[] values : new float[][] { { 0, -90, 0 }, { 0, -80, 0 }, { 0, 0, 90 }, { 0, 0, -90 }, { 0, 90, 0 } })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
		assertEquals(Arrays.asList("reading -90.0", "top", "reading -80.0", "reading 0.0", "right", "reading 0.0", "left", "reading 90.0", "bottom"), calls);
	}
}
