/*
 * Receiver for ASVJSInterface.playVideo, getting the page-supplied video URL unchanged.
 */
package com.miveto.sdk.webview;

public interface ASVOnPlayVideoListener {
	
	public void onPlayVideo(String videoURL);

}
