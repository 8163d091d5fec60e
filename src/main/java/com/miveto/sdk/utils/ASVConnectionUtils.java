package com.miveto.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ASVConnectionUtils {

	/**
	 * Fires a tracking GET on a background thread and returns at once.
	 */
	public static void doHttpUrlConnectionAction(String url) {
		// The caller gets nothing back and cannot wait for or check the request.
		new ASVConnAsync(url);
	}

	/**
	 * Opens a GET to the given URL and gives the body's stream.
	 */
	public static InputStream OpenHttpConnection(String url) throws IOException {
		HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
		httpConn.setRequestMethod(ASVConstant.GET);
		httpConn.connect();
		// An HTTP error status throws here, as FileNotFoundException for 404. The caller must
		// close the stream.
		return httpConn.getInputStream();
	}
}
