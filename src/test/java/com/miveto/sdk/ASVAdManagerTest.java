/*
 * Robolectric tests that call ASVAdManager.init with a JSON request against the inherited test
 * server. Each then checks the screen intent that was started, the values it carries and the
 * status codes reported, in order. The cases are display, video and script answers, a no-ad answer
 * and its event, failures before any request, empty and malformed bodies, and a server that
 * accepts the connection but never answers.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.videoview.ASVFSVideoView;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.webview.ASVFSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASVAdManagerTest extends SdkTestBase {

	@Test
	public void displayAnswerStartsTheWebViewWithItsValues() {
		Intent intent = adIntent("site1", "{\"response\":\"true\",\"adFormat\":\"display\",\"adResponse\":\"<b>ad</b>\","
				+ "\"sdkFrameStyle\":\"<div><!-- adResponse --></div>\",\"screenOrientation\":\"1\",\"oasId\":\"o1\",\"creativeId\":\"c1\",\"asrId\":\"a1\"}");
		// A display answer opens the web screen and passes the ad HTML unchanged as adResponse.
		assertEquals(ASVFSWebView.class.getName(), intent.getComponent().getClassName());
		assertEquals("<b>ad</b>", intent.getStringExtra("adResponse"));
		assertEquals("1", intent.getStringExtra("screenOrientation"));
		assertEquals(server.host(), intent.getStringExtra("envURL"));
		// eventValue holds asrId, creativeId and oasId from the answer, then act, siteId and puid,
		// which do not come from the answer.
		assertArrayEquals(new String[] { "a1", "c1", "o1", "act1", "site1", "user-0001" }, intent.getStringArrayExtra("eventValue"));
		// WORKING is always reported before the format code.
		assertEquals(ASVConstant.resultCodeWORKING, status.get(0));
		assertEquals(ASVConstant.resultCodeDISPLAY, status.get(1));
	}

	@Test
	public void videoAnswerStartsTheVideoView() {
		Intent intent = adIntent("site2", "{\"response\":\"true\",\"adFormat\":\"video\",\"Android3GUrl\":\"http://v/3g.mp4\",\"SkipCuePoint\":\"5\"}");
		assertEquals(ASVFSVideoView.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://v/3g.mp4", intent.getStringExtra("Android3GUrl"));
		assertEquals("5", intent.getStringExtra("SkipCuePoint"));
		// For video the status list is exactly WORKING then VIDEO, and the stream URL and cue
		// point are passed as strings.
		assertEquals(Arrays.asList(ASVConstant.resultCodeWORKING, ASVConstant.resultCodeVIDEO), status);
	}

	@Test
	public void noAdFiresTheNoAdEventWithEachValueInItsField() {
		// A false response starts no screen; the NOAD event carries each id from the answer and
		// from the request in a field of its own.
		server.ad("site3", "{\"response\":\"false\",\"oasId\":\"o3\",\"creativeId\":\"c3\",\"asrId\":\"a3\"}");
		new ASVAdManager(app, app).init(request("site3", "user-0003"));
		Map<String, String> event = waitForEvent(ASVConstant.NOAD);
		assertEquals(Arrays.asList(ASVConstant.resultCodeWORKING, ASVConstant.resultCodeNOADs), status);
		assertEquals("site3", event.get("siteId"));
		assertEquals("act1", event.get("act"));
		assertEquals("o3", event.get("oasId"));
		assertEquals("c3", event.get("creativeId"));
		assertEquals("a3", event.get("asrId"));
		assertEquals("user-0003", event.get("puid"));
	}

	@Test
	public void jsModeAsksTheScriptEndpointAndOpensTheWebView() {
		// Switches the request to the script endpoint.
		ASVUtils.jsEnable("ON");
		Intent intent = adIntent("site4", "{\"response\":\"true\",\"client\":\"jssdk\",\"adResponse\":\"<script></script>\",\"screenOrientation\":\"null\"}");
		assertEquals(ASVFSWebView.class.getName(), intent.getComponent().getClassName());
		ASVFSWebView screen = Robolectric.buildActivity(ASVFSWebView.class, intent).setup().get();
		// The script in adResponse reaches the web view unchanged.
		assertEquals("<script></script>", shadowOf((WebView) field(screen, "cWebview")).getLastLoadDataWithBaseURL().data);
		// The first request goes to /ads/mobilejs/<siteId>.mobjs with the query appended.
		assertTrue(server.requests().get(0).startsWith("/ads/mobilejs/site4.mobjs?"));
	}

	@Test
	public void offlineOrNotJsonFailsAtOnce() {
		// A request that is not complete JSON fails with NOTONLINE at once.
		new ASVAdManager(app, app).init("{\"siteId\":");
		assertEquals(Collections.singletonList(ASVConstant.resultCodeNOTONLINE), status);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a valid request fails with the same code, and neither case sends
		// anything to the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		new ASVAdManager(app, app).init(request("site5", null));
		assertEquals(Arrays.asList(ASVConstant.resultCodeNOTONLINE, ASVConstant.resultCodeNOTONLINE), status);
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void emptyAndMalformedAnswersFail() {
		// An empty body gives only resultCodeResponse, with no WORKING before it.
		server.ad("empty", "");
		new ASVAdManager(app, app).init(request("empty", null));
		waitFor(() -> status.size() == 1);
		assertEquals(ASVConstant.resultCodeResponse, status.get(0));

		// A body that is not JSON gives WORKING, then SERVERNOTREACHABLE.
		server.ad("bad", "{not json");
		new ASVAdManager(app, app).init(request("bad", null));
		waitFor(() -> status.size() == 3);
		assertEquals(Arrays.asList(ASVConstant.resultCodeResponse, ASVConstant.resultCodeWORKING, ASVConstant.resultCodeSERVERNOTREACHABLE), status);

		// For a path the server does not serve, doHttpUrlConnectionAction lets
		// FileNotFoundException reach the caller.
		assertThrows(FileNotFoundException.class, () -> ASVUtils.doHttpUrlConnectionAction(url("/ads/none")));
	}

	@Test
	public void noAnswerWithinFiveSecondsFails() throws Exception {
		// A bound socket that never accepts: connections wait in its backlog of 50, so the client
		// waits rather than being refused.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Points the request at the silent port by replacing the host.
			new ASVAdManager(app, app).init(request("site6", null).replace(server.host(), "127.0.0.1:" + silent.getLocalPort()));
			// Nothing is reported at 4900 ms of main-looper time; 100 ms later SERVERNOTREACHABLE
			// is the only status, so the 5-second time-out runs on the main looper's clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
			assertTrue(status.isEmpty());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(Collections.singletonList(ASVConstant.resultCodeSERVERNOTREACHABLE), status);
		}
	}
}
