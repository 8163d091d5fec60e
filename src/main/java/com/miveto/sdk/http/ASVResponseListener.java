/*
 * Receives the HTTP response of a request once it completes.
 */
package com.miveto.sdk.http;

import org.apache.http.HttpResponse;

public interface ASVResponseListener {

	public void onResponseReceived(HttpResponse httpResponse);

}
