/*
 * Has a single method, called with no arguments when an exit is signalled.
 */
package com.miveto.sdk.webview;

public interface ASVOnExitAppListener {

	public void onAppExit();

}
