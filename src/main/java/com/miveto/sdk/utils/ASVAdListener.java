package com.miveto.sdk.utils;

/**
 * The app's callback for the ad's progress, failures and the user's actions.
 */
public interface ASVAdListener {

	/**
	 * Failures and progress carry a text. The three user steps carry a flag.
	 */
	public void failedToReceiveAd(String message);

	public void attemptingToFetchAd(String message);

	public void adOpened(boolean opened);

	public void userClickedThrough(boolean clicked);

	public void userClosedAd(boolean closed);

}
