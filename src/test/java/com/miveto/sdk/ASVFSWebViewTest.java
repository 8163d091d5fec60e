/*
 * Robolectric tests for the display-ad web screen and its JavaScript bridge. Each test opens
 * ASVFSWebView with the DISPLAY answer and drives the shadow WebView's client, the bridge
 * registered as "jsinterface", dialogs, broadcasts and the main looper's clock. They check the
 * framed HTML, the load time-out, the back key, and mailto, http and calendar links. They also
 * check photo saving, the bridge's video player and app launch, and the HTML5 video path of the
 * legacy ASVCustomWebView.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.webview.ASVCustomVideoPlayer;
import com.miveto.sdk.webview.ASVCustomWebView;
import com.miveto.sdk.webview.ASVFSWebView;
import com.miveto.sdk.webview.ASVJSInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ASVFSWebViewTest extends SdkTestBase {

	/**
	 * The ad HTML replaces the adResponse comment marker inside sdkFrameStyle, which gives
	 * <div><b>ad</b></div>.
	 */
	private static final String DISPLAY = "{\"response\":\"true\",\"adFormat\":\"display\",\"adResponse\":\"<b>ad</b>\","
			+ "\"sdkFrameStyle\":\"<div><!-- adResponse --></div>\",\"screenOrientation\":\"1\",\"oasId\":\"o1\",\"creativeId\":\"c1\",\"asrId\":\"a1\"}";

	private ActivityController<ASVFSWebView> controller;
	private ASVFSWebView screen;
	private WebView webView;

	private void open(String puid) {
		// puid is passed through to the intent; one test passes null.
		controller = Robolectric.buildActivity(ASVFSWebView.class, adIntent("d1", DISPLAY, puid)).setup();
		screen = controller.get();
		webView = field(screen, "cWebview");
	}

	private ASVJSInterface bridge() {
		// The bridge object is found by the name it was registered under.
		return (ASVJSInterface) shadowOf(webView).getJavascriptInterface("jsinterface");
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void opensTheAdInItsFrame() {
		open("user-0001");
		// Opening tells the app listener "opened" and fires OPENAD.
		assertTrue(status.contains("opened"));
		waitForEvent(ASVConstant.OPENAD);
		assertEquals("<div><b>ad</b></div>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void pageThatDoesNotFinishShowsTheErrorAndCloses() {
		open("user-0001");
		// A page that starts and never finishes arms the time-out: at 4 s the error view shows
		// errorLoadingMessage, and 1 s later the screen finishes.
		client().onPageStarted(webView, "about:blank", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		TextView error = field(screen, "errorView");
		assertTrue(error.isShown());
		assertEquals(ASVConstant.errorLoadingMessage, error.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());

		// Leaving before either time-out ends it with the screen
		open("user-0001");
		client().onPageStarted(webView, "about:blank", null);
		// Destroyed before 4 s: idling a further 5 s has to run without touching the destroyed
		// screen.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		open("user-0001");
		client().onPageStarted(webView, "about:blank", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Destroyed after the error at 4 s but before the close at 5 s.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void backKeyFiresCloseAndClosingTellsTheApp() {
		open("user-0001");
		// The screen receiver is registered while the screen is open, so both broadcasts flip
		// wasScreenOn.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ASVScreenReceiver.wasScreenOn);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ASVScreenReceiver.wasScreenOn);
		// The back key fires CLOSEAD and finishes the screen; destroying it then tells the app
		// "closed".
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForEvent(ASVConstant.CLOSEAD);
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(status.contains("closed"));
	}

	@Test
	public void httpLinkOpensTheBrowserAndFiresClick() {
		open("user-0001");
		// Returning true keeps the WebView from loading the link itself; an ACTION_VIEW intent
		// opens it, the app is told "clicked" and CLICKEDAD fires.
		assertTrue(client().shouldOverrideUrlLoading(webView, "http://example.com/x"));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/x", view.getDataString());
		assertTrue(status.contains("clicked"));
		waitForEvent(ASVConstant.CLICKEDAD);
	}

	@Test
	public void mailtoLinkSendsToTheAddress() {
		open("user-0001");
		// mailto becomes ACTION_SEND with the address, without its ?subject part, as the first
		// EXTRA_EMAIL entry.
		client().shouldOverrideUrlLoading(webView, "mailto:a@b.example?subject=hi");
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("a@b.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void calendarLinkAddsTheBridgesEventOnYes() {
		open("user-0001");
		ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
		// Without a start date there is no event to add
		bridge().addToCalendar("Launch", null, "2026-12-20 11:00:00", "Hall", "Notes", "", "", "", "");
		client().shouldOverrideUrlLoading(webView, "content://calendar");
		// Yes is confirmed, yet nothing is inserted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(resolver.getInsertStatements().isEmpty());

		// With start 10:00 and end 11:00, dtend minus dtstart is 3600000 ms. A second insert
		// stores a 15-minute reminder. The last argument is a tracking address whose path the
		// server receives.
		bridge().addToCalendar("Launch", "2026-12-20 10:00:00", "2026-12-20 11:00:00", "Hall", "Notes", "", "", "",
				server.host() + "/track/calendar");
		client().shouldOverrideUrlLoading(webView, "content://calendar");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals("Launch", event.getAsString("title"));
		assertEquals("Hall", event.getAsString("eventLocation"));
		assertNotNull(event.getAsLong("dtstart"));
		assertEquals(3600000L, event.getAsLong("dtend") - event.getAsLong("dtstart"));
		assertEquals("15", resolver.getInsertStatements().get(1).getContentValues().getAsString("minutes"));
		waitForEvent(ASVConstant.USER_TAPS_CALENDAR_LINK);
		assertTrue(server.requests().contains("/track/calendar"));
	}

	@Test
	public void bridgeExitClosesTheAd() {
		open("user-0001");
		// exitApp fires CLOSEAD and finishes the screen.
		bridge().exitApp();
		waitForEvent(ASVConstant.CLOSEAD);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bridgeOpensVideoFramesAndApps() {
		open("user-0001");
		// playVideo starts ASVCustomVideoPlayer with the URL as the videoPath extra.
		bridge().playVideo("http://v/clip.mp4");
		Intent video = shadowOf(screen).getNextStartedActivity();
		assertEquals(ASVCustomVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://v/clip.mp4", video.getStringExtra("videoPath"));

		// frameTapped opens its URL with ACTION_VIEW.
		bridge().frameTapped("http://example.com/frame");
		Intent frame = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, frame.getAction());
		assertEquals("http://example.com/frame", frame.getDataString());

		bridge().nativeToggle();
		// nativeToggle calls jsToggle() in the page.
		assertEquals("javascript:jsToggle()", shadowOf(webView).getLastLoadedUrl());

		bridge().callAppOnDevice("com.example.absent", "com.example.absent.Main", "absent://open", "example.com/app");
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals("http://example.com/app", browser.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void actionButtonFiresItsEventWithoutAPuid() throws Exception {
		open(null);
		// As on a device, the bridge is called on a thread of its own, here before any user agent was read
		Field agent = ASVUtils.class.getDeclaredField("userAgent");
		agent.setAccessible(true);
		// Clears ASVUtils' static userAgent by reflection, so the call from another thread finds
		// none set.
		agent.set(null, null);
		ASVJSInterface bridge = bridge();
		new Thread(() -> bridge.actionButton("40", "buy")).start();
		// The event is named by the button's event id and carries the label as interactionId; it
		// fires without a puid.
		Map<String, String> event = waitForEvent("40");
		assertEquals("buy", event.get("interactionId"));
	}

	@Test
	public void addToPhotoSavesThePictureOnYes() throws Exception {
		// Serves a drawable from the source tree as the photo.
		server.file("/photo.png", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/max.png")));
		open("user-0001");
		// An image that can't be had asks nothing
		bridge().addToPhoto(server.host() + "/none.png", null, null, null, null, null, null, null);
		assertFalse(((android.app.Dialog) field(screen, "dialog")).isShowing());

		// Creates DCIM in the shadow external storage, so the save has a folder to write to.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		bridge().addToPhoto(server.host() + "/photo.png", null, null, null, null, null, null, null);
		assertTrue(((android.app.Dialog) field(screen, "dialog")).isShowing());
		Button yes = field(screen, "Yes");
		yes.performClick();
		waitForEvent(ASVConstant.USER_TAPS_PHOTO_LINK);
		// After Yes, exactly one non-empty .PNG file is in DCIM.
		File[] saved = dcim.listFiles((dir, name) -> name.endsWith(".PNG"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}

	@Test
	public void bridgeMethodsAreOpenToTheAdsScript() {
		// Every public method except setters must carry @JavascriptInterface, because from API 17
		// the WebView hides unannotated methods from script.
		for (Method method : ASVJSInterface.class.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && !method.getName().startsWith("set"))
				assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
		}
	}

	@Test
	public void bridgeVideoPlayerFiresStartQuartilesAndCompletion() {
		open("user-0001");
		bridge().playVideo("http://v/clip.mp4");
		// Builds the player from the intent that playVideo started.
		ActivityController<ASVCustomVideoPlayer> player = Robolectric.buildActivity(ASVCustomVideoPlayer.class,
				shadowOf(screen).getNextStartedActivity()).setup();
		VideoView video = field(player.get(), "mVideoView");
		assertEquals("http://v/clip.mp4", shadowOf(video).getVideoURIString());
		waitForEvent(ASVConstant.VIDEO_START);
		quartiles(video, player.get(), 2000);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		waitForEvent(ASVConstant.VIDEO_COMPLETE, false);
		waitForEvent(ASVConstant.CLOSEAD, false);
		assertTrue(player.get().isFinishing());
		player.destroy();
		// After destroy, the handler holds no pending fireEventTask, so the periodic event task
		// stops with the player.
		assertFalse(SdkTestBase.<Handler>field(player.get(), "fireEventHandler").hasCallbacks(field(player.get(), "fireEventTask")));
	}

	@Test
	public void videoPlayerWithoutAPathCloses() {
		// Without an intent there is no video path, and the player finishes at once.
		assertTrue(Robolectric.buildActivity(ASVCustomVideoPlayer.class).setup().get().isFinishing());
	}

	@Test
	public void legacyWebViewReportsItsHtml5Video() {
		// The constructor takes the host and the event values in the same order as eventValue.
		ASVCustomWebView legacy = new ASVCustomWebView(app, server.host(), new String[] { "a1", "c1", "o1", "act1", "site1", "user-0001" });
		WebChromeClient chrome = shadowOf(legacy).getWebChromeClient();
		boolean[] located = { true };
		// The chrome client refuses geolocation.
		chrome.onGeolocationPermissionsShowPrompt("http://example.com", (origin, allow, retain) -> located[0] = allow);
		assertFalse(located[0]);
		int[] reads = { 0 };
		// Counts position reads; more than 10000 in one test would mean the quartile task kept the
		// thread.
		VideoView video = new VideoView(app) {
			@Override
			public int getCurrentPosition() {
				// A quartile task that looped inside one pass would hold the screen's thread
				if (++reads[0] > 10000)
					throw new AssertionError("the quartile task does not give the thread back");
				return super.getCurrentPosition();
			}
		};
		// Reports the video as the focused child of the frame given to onShowCustomView.
		FrameLayout frame = new FrameLayout(app) {
			@Override
			public View getFocusedChild() {
				return video;
			}
		};
		frame.addView(video);
		boolean[] hidden = { false };
		chrome.getVideoLoadingProgressView();
		// Showing the custom view puts the web view in custom-view mode; completion fires
		// VIDEO_COMPLETE, leaves that mode and runs the hide callback.
		chrome.onShowCustomView(frame, () -> hidden[0] = true);
		assertTrue(legacy.inCustomView());
		quartiles(video, legacy, 1000);
		waitForEvent(ASVConstant.VIDEO_START, false);
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		waitForEvent(ASVConstant.VIDEO_COMPLETE, false);
		assertFalse(legacy.inCustomView());
		assertTrue(hidden[0]);
	}
}
