/*
 * Receives the event id and the ad label when the action button is used.
 */
package com.miveto.sdk.webview;

public interface ASVOnActionButtonListener {

	public void onActionButtonClicked(String eventId, String adLabel);

}
