package com.miveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.webview.ASVFSWebView;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASVCacheTest extends SdkTestBase {

	@Before
	public void serveImages() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/background.png")) {
			byte[] png = in.readAllBytes();
			for (String name : new String[] { "/a.png", "/b.png", "/c.png" })
				server.file(name, png);
		}
	}

	private boolean cached(String url) {
		// Both checks are needed: a row can outlive its file, and saveCacheFile writes the file
		// before it inserts the row.
		return ASVAdSubManager.mySQLiteAdapter.isUrlExist(url)
				&& new File(Uri.parse(ASVCacheStore.getCacheFile(app, url)).getPath()).exists();
	}

	private int requestsOf(String path) {
		// Counts requests whose path matches exactly.
		return Collections.frequency(server.requests(), path);
	}

	@Test
	public void siteFramesAreCachedOnce() throws Exception {
		// An incomplete JSON request sends nothing to the server.
		ASVAdSubManager.getInstance(app).init("{\"siteId\":");
		assertTrue(server.requests().isEmpty());

		server.frames("sf", new JSONObject().put("response", "true").put("adFrameImages", new JSONArray().put(url("/a.png")).put(url("/b.png"))).toString());
		ASVAdSubManager.getInstance(app).init(request("sf", null));
		// Downloads run in the background, so the test polls until both images are cached.
		waitFor(() -> cached(url("/a.png")) && cached(url("/b.png")));

		// The second answer adds c.png; a and b are already cached, so each of them was fetched
		// only once.
		server.frames("sf", new JSONObject().put("response", "true").put("adFrameImages",
				new JSONArray().put(url("/a.png")).put(url("/b.png")).put(url("/c.png"))).toString());
		ASVAdSubManager.getInstance(app).init(request("sf", null));
		waitFor(() -> cached(url("/c.png")));
		assertEquals(1, requestsOf("/a.png"));
		assertEquals(1, requestsOf("/b.png"));
	}

	@Test
	public void displayAdLoadsItsImagesFromTheCacheOnceCached() throws Exception {
		ASVUtils.cacheEnable("ON");
		// The second image's URL has a query, and its sizes a unit
		String b = url("/b.png") + "?v=1";
		String html = "<img src=\"" + url("/a.png") + "\" width=\"100\" height=\"100\"><img src=\"" + b + "\" width=\"100%\" height=\"100px\">";
		String answer = new JSONObject().put("response", "true").put("adFormat", "display").put("adResponse", html).put("screenOrientation", "null").toString();

		ASVFSWebView first = Robolectric.buildActivity(ASVFSWebView.class, adIntent("d2", answer)).setup().get();
		// On the first showing the HTML is loaded unchanged while its images are stored.
		assertEquals(html, shadowOf((android.webkit.WebView) field(first, "cWebview")).getLastLoadDataWithBaseURL().data);
		assertTrue(cached(url("/a.png")) && cached(b));

		ASVFSWebView second = Robolectric.buildActivity(ASVFSWebView.class, adIntent("d2", answer)).setup().get();
		String loaded = shadowOf((android.webkit.WebView) field(second, "cWebview")).getLastLoadDataWithBaseURL().data;
		assertTrue(loaded.contains(ASVCacheStore.getCacheFile(app, url("/a.png"))));
		assertTrue(loaded.contains(ASVCacheStore.getCacheFile(app, b)));
		assertFalse(loaded.contains("http://"));
		assertEquals(1, requestsOf("/a.png"));
	}

	@Test
	public void checkcacheForgetsImagesWhoseFileIsGone() {
		ASVUtils.checkcache(app);
		// loadInCache has finished storing when it returns, since the next line checks at once.
		ASVUtils.loadInCache(app, "<img src=\"" + url("/a.png") + "\" width=\"20\" height=\"20\">");
		assertTrue(cached(url("/a.png")));
		// Deleting the file leaves its row behind, which is the case that checkcache handles.
		new File(Uri.parse(ASVCacheStore.getCacheFile(app, url("/a.png"))).getPath()).delete();
		ASVUtils.checkcache(app);
		// The second check removes the row of the missing file.
		assertFalse(ASVAdSubManager.mySQLiteAdapter.isUrlExist(url("/a.png")));
	}

	@Test
	public void setLogStoresADatedRow() {
		ASVUtils.setLog("ad shown", app);
		// Opens the adapter's file directly, read-only, by its database name.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("asvsdk.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor rows = db.rawQuery("SELECT date, log FROM log", null)) {
			assertTrue(rows.moveToFirst());
			// The date is a four-digit year followed by month, day, hour, minute and second of two
			// digits each.
			assertTrue(rows.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertEquals("ad shown", rows.getString(1));
		} finally {
			db.close();
		}
	}
}
