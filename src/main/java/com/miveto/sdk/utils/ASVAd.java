package com.miveto.sdk.utils;

/**
 * An ad manager that reports to an app's ASVAdListener.
 */
public interface ASVAd {

	/**
	 * The manager reports the ad's progress and the user's actions to this listener.
	 */
	public void setAdListener(ASVAdListener adsl);

}
