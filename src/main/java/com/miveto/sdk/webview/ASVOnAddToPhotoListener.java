/*
 * Receiver for ASVJSInterface.addToPhoto, getting its eight page-supplied strings unchanged and in
 * order.
 */
package com.miveto.sdk.webview;

public interface ASVOnAddToPhotoListener {

	public void onAddToPhoto(String photoURL, String HeadingMessage,
			String ConfirmationMessage, String YesButtonText,
			String NoButtonText, String BackgroundColor, String TextColor,
			String trackURL);

}
