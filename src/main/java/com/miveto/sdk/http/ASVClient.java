package com.miveto.sdk.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends a request on a background thread and hands its response to the listener on that
 * thread; a request that fails or is aborted hands nothing on.
 */
public class ASVClient {

	@SuppressWarnings("deprecation")
	public static void sendRequest(final HttpUriRequest request, final ASVResponseListener listener) {
		new Thread() {
			@Override
			public void run() {
				HttpResponse response;
				try {
					// A new client is made for each request, so no connections are shared between
					// requests.
					response = new DefaultHttpClient().execute(request);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Runs outside the try, so a listener's exception is not taken as a failed
				// request. UI work must be posted to the main thread.
				listener.onResponseReceived(response);
			}
		}.start();
	}
}
