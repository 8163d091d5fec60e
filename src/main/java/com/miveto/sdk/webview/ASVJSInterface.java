/*
 * Bridge that page JavaScript calls into: each annotated method forwards its string arguments
 * unchanged to one registered listener, and nativeToggle calls back into the page. The setters
 * carry no @JavascriptInterface annotation, so on API 17 and later the page cannot call them.
 * Listeners must be set before the page calls the matching method, since each forwarding method
 * calls its listener directly and a missing one throws NullPointerException.
 */
package com.miveto.sdk.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ASVJSInterface {

	private ASVOnAppCallListener appCallListener;
	private ASVOnAddToPhotoListener addToPhotoListener;
	private ASVOnAddToCalendarListener addToCalendarListener;
	private ASVOnActionButtonListener actionListener;
	private ASVOnExitAppListener exitListener;
	private ASVOnFrameTappedListener frameTappedListener;
	private ASVOnPlayVideoListener playVideoListener;
	private WebView webView;

	/**
	 * The WebView is used only by nativeToggle.
	 */
	public ASVJSInterface(WebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public void nativeToggle() {
		// Runs the page's jsToggle() function by loading a javascript: URL in the same WebView.
		webView.loadUrl("javascript:jsToggle()");
	}

	@JavascriptInterface
	public void exitApp() {
		// Methods called from page JavaScript run on the thread WebView uses for those calls, not
		// the UI thread, so listeners that touch views must switch threads themselves.
		exitListener.onAppExit();
	}

	@JavascriptInterface
	public void playVideo(String videoURL) {
		playVideoListener.onPlayVideo(videoURL);
	}

	@JavascriptInterface
	public void actionButton(String eventId, String adLabel) {
		actionListener.onActionButtonClicked(eventId, adLabel);
	}

	@JavascriptInterface
	public void frameTapped(String frameTappedUrl) {
		frameTappedListener.onFrameTapped(frameTappedUrl);
	}

	@JavascriptInterface
	public void addToCalendar(String eventTitle, String eventStartDate,
			String eventEndDate, String eventLocation, String eventNotes,
			String eventAlarm, String eventHasAlarm, String eventAllDay,
			String trackURL) {
		// Arguments are passed through as strings in the same order; parsing dates and flags is up
		// to the listener.
		addToCalendarListener.onAddToCalendar(eventTitle, eventStartDate,
				eventEndDate, eventLocation, eventNotes, eventAlarm,
				eventHasAlarm, eventAllDay, trackURL);
	}

	@JavascriptInterface
	public void addToPhoto(String photoURL, String HeadingMessage,
			String ConfirmationMessage, String YesButtonText,
			String NoButtonText, String BackgroundColor, String TextColor,
			String trackURL) {
		addToPhotoListener.onAddToPhoto(photoURL, HeadingMessage,
				ConfirmationMessage, YesButtonText, NoButtonText,
				BackgroundColor, TextColor, trackURL);
	}

	@JavascriptInterface
	public void callAppOnDevice(String packageName, String className,
			String appURL, String browserURL) {
		appCallListener.onCallAppOnDevice(packageName, className, appURL,
				browserURL);
	}

	public void setOnExitAppListener(ASVOnExitAppListener aListener) {
		exitListener = aListener;
	}

	public void setOnActionButtonListener(ASVOnActionButtonListener aListener) {
		actionListener = aListener;
	}

	public void setOnFrameTappedListener(ASVOnFrameTappedListener aListener) {
		frameTappedListener = aListener;
	}

	public void setOnAddToCalendarListener(ASVOnAddToCalendarListener aListener) {
		addToCalendarListener = aListener;
	}

	public void setOnAddToPhotoListener(ASVOnAddToPhotoListener aListener) {
		addToPhotoListener = aListener;
	}

	public void setOnPlayVideoListener(ASVOnPlayVideoListener aListener) {
		playVideoListener = aListener;
	}

	public void setOnAppCallListener(ASVOnAppCallListener aListener) {
		appCallListener = aListener;
	}

}
