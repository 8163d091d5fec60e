/*
 * Receiver for ASVJSInterface.callAppOnDevice, getting its four page-supplied strings unchanged.
 */
package com.miveto.sdk.webview;

public interface ASVOnAppCallListener {

	public void onCallAppOnDevice(String packageName, String className,
			String appURL, String browserURL);

}
