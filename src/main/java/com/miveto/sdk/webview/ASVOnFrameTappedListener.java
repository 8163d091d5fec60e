/*
 * Receives the URL of a tapped frame.
 */
package com.miveto.sdk.webview;

public interface ASVOnFrameTappedListener {

	public void onFrameTapped(String frameTappedUrl);

}
