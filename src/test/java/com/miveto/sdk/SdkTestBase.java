package com.miveto.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the ad-server stand-in for each test, stands in as the app that hosts the SDK and
 * records what the SDK tells its listener.
 */
public abstract class SdkTestBase {

	protected AdServer server;
	protected Activity app;
	/**
	 * Copy-on-write, so the test can read the list while the SDK's listener calls, from any
	 * thread, add to it.
	 */
	protected final List<String> status = new CopyOnWriteArrayList<String>();

	static {
		// Android's URLConnection.getContent() gives the body stream for every type, as ASVUtils
		// expects; the JVM's gives an image producer for images.
		try {
			// The factory can be set only once per JVM, and a second call throws an Error. If it
			// is already set, the Error is swallowed and the first handler stays.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new AdServer();
		ASVUtils.cacheEnable("OFF");
		ASVUtils.jsEnable("OFF");
		ASVUtils.VideoDebugEnable("OFF");
		ASVScreenReceiver.wasScreenOn = true;
		// Clears the SDK's statics, including INSTANCE through reflection, so no test starts with
		// state left by the one before.
		ASVAdSubManager.mySQLiteAdapter = null;
		Field instance = ASVAdSubManager.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		app = Robolectric.buildActivity(Activity.class).setup().get();
		ASVUtils.takeAdListner(new ASVAdListener() {
			public void failedToReceiveAd(String message) { status.add(message); }
			public void attemptingToFetchAd(String message) { status.add(message); }
			public void adOpened(boolean opened) { status.add("opened"); }
			public void userClickedThrough(boolean clicked) { status.add("clicked"); }
			public void userClosedAd(boolean closed) { status.add("closed"); }
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String request(String siteId, String puid) {
		// With a null puid the field is left out. "env" points the SDK at the local server's host
		// and port.
		return "{\"siteId\":\"" + siteId + "\",\"act\":\"act1\",\"pos\":\"1\",\"frame\":\"f1\",\"seg\":\"s1\""
				+ (puid == null ? "" : ",\"puid\":\"" + puid + "\"")
				+ ",\"width\":\"320\",\"height\":\"480\",\"env\":\"" + server.host() + "\"}";
	}

	/** Runs the main looper until the condition holds, for at most 10 s of real time. */
	protected static void waitFor(BooleanSupplier condition) {
		waitFor(condition, true);
	}

	/** Without idling, for a looper whose tasks repost themselves. */
	protected static void waitFor(BooleanSupplier condition, boolean idle) {
		// 500 tries with a 20 ms sleep each gives about 10 s, plus the time the looper takes.
		for (int i = 0; i < 500; i++) {
			if (idle)
				shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Once a video is prepared, its tasks repost themselves: step the clock and run a bounded number of tasks. */
	protected static void step(long millis) {
		// Moving the clock forward makes delayed tasks due, so runOneTask can reach them.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 40; i++)
			looper.runOneTask();
	}

	/** Prepares a 20 s video and seeks through its quartiles, each event once the one before it has fired. */
	protected void quartiles(VideoView video, Object owner, long taskDelay) {
		shadowOf(video).setDuration(20000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		// Lets the tasks posted on prepare run before the first seek.
		step(taskDelay);
		video.seekTo(4900);
		step(10);
		waitForEvent(ASVConstant.VIDEO_QUARTILE_1, false);
		video.seekTo(9800);
		step(10);
		waitForEvent(ASVConstant.VIDEO_MIDPOINT, false);
		video.seekTo(12000);
		step(10);
		// 12000 ms of 20000 is 60%, past the midpoint but short of three quarters, so check75 must
		// still be false.
		assertFalse(SdkTestBase.<Boolean>field(owner, "check75"));
		video.seekTo(15500);
		step(10);
		waitForEvent(ASVConstant.VIDEO_QUARTILE_3, false);
	}

	/** The interactionEvent of each event that the stand-in recorded. */
	protected List<String> events() {
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> event : server.events())
			ids.add(event.get("interactionEvent"));
		return ids;
	}

	protected Map<String, String> waitForEvent(String id) {
		return waitForEvent(id, true);
	}

	protected Map<String, String> waitForEvent(String id, boolean idle) {
		waitFor(() -> events().contains(id), idle);
		// Events are only ever appended, so the index found by events() still points at the first
		// event with this id.
		return server.events().get(events().indexOf(id));
	}

	/** Asks for an ad as an app does and gives the intent of the screen that the SDK starts. */
	protected Intent adIntent(String siteId, String answer) {
		return adIntent(siteId, answer, "user-0001");
	}

	protected Intent adIntent(String siteId, String answer, String puid) {
		server.ad(siteId, answer);
		ASVAdManager manager = new ASVAdManager(app, app);
		manager.init(request(siteId, puid));
		// Peeking leaves the intent queued, so the get below takes this same one and a later call
		// sees the next.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** A private field of one of the SDK's screens. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes an AssertionError, so the test fails instead of
			// erroring.
			throw new AssertionError(e);
		}
	}

	protected String url(String path) {
		return "http://" + server.host() + path;
	}
}
