/*
 * WebView that wraps itself in a frame hierarchy and plays HTML5 video full screen through its
 * chrome client while sending tracking events. init nests this view in mContentView beside
 * mCustomViewContainer inside the layout returned by getLayout(), which is what the host adds to
 * its window. When the page shows a custom view holding a VideoView, listeners are attached that
 * send VIDEO_START on prepare, start fireEventTask for the quartile events, and send
 * VIDEO_COMPLETE and close the custom view on completion. shutdownRequested is shared by those
 * listeners and the polling task to stop the loop.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVUtils;

import java.util.HashMap;
import java.util.Map;

public class ASVCustomWebView extends WebView {

	private FrameLayout mLayout;
	private View mCustomView;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mBrowserFrameLayout;
	private VideoView mVideoView;
	private Context mContext;
	private ProgressDialog dialog;
	private MyWebChromeClient mWebChromeClient;
	/**
	 * One-shot guards so VIDEO_START and VIDEO_COMPLETE are each sent at most once per web view,
	 * across all videos it plays.
	 */
	private boolean videoStart = true, videoClose = true;
	private Activity activity;
	private String[] eventValue;
	private String envURL;
	private int videoDuration, videoSeek;
	/**
	 * Set once a VideoView has been prepared; getVideoInfo only returns the player after that.
	 */
	private boolean bVideo;
	private boolean check25, check50, check75;
	/**
	 * Public so the host can stop the polling loop; fireEventTask stops reposting once it is true.
	 */
	public boolean shutdownRequested = false;
	Handler fireEventHandler = new Handler();

	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	/**
	 * Leaves envURL, eventValue and activity null; only the String[] constructor sets the tracking
	 * data.
	 */
	public ASVCustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ASVCustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/* Constructor used when event tracking data is supplied */
	public ASVCustomWebView(Context context, String URL, String[] data) {
		super(context);
		init(context);
		envURL = URL;
		eventValue = data;
		// Throws ClassCastException unless the context is an Activity.
		activity = (Activity) context;
	}

	private void init(Context context) {
		mContext = context;
		mLayout = new FrameLayout(context);

		// Create the center for the video
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This one params object is shared by mContentView and mCustomViewContainer.
		frameLayoutParams.gravity = Gravity.CENTER;

		mContentView = new FrameLayout(mContext);
		mContentView.setVisibility(View.VISIBLE);
		mContentView.setLayoutParams(frameLayoutParams);

		// Create the custom view container (for playing videos)
		mCustomViewContainer = new FrameLayout(mContext);
		mCustomViewContainer.setVisibility(View.VISIBLE);
		mCustomViewContainer.setLayoutParams(frameLayoutParams);

		mBrowserFrameLayout = new FrameLayout(mContext);
		mBrowserFrameLayout.addView(mContentView);
		mBrowserFrameLayout.addView(mCustomViewContainer);

		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);

		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// Wide viewport and overview mode are only enabled when ASVUtils.checkAndroid4Version()
		// returns false.
		if (!ASVUtils.checkAndroid4Version()) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setDomStorageEnabled(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Gives this web view mContentView as its parent, so the host must add getLayout() rather
		// than this view.
		mContentView.addView(this);

	}

	/**
	 * Returns an empty map until a video has been prepared; after that it pauses the video as a
	 * side effect and returns it under "vView".
	 */
	public Map<String, Object> getVideoInfo() {
		Map<String, Object> videoInfo = new HashMap<String, Object>();
		if (bVideo) {
			mVideoView.pause();
			videoInfo.put("vView", mVideoView);
		}
		return videoInfo;
	}

	public int getSeekValue() {
		return videoSeek;
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	/**
	 * True while a custom view is showing; onKeyDown uses the same test to skip history
	 * navigation.
	 */
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	private class MyWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Denies location access for every origin without remembering the choice, so the page
			// is asked again next time.
			callback.invoke(origin, false, false);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The web view is hidden first, so the custom view, once added, takes its place on
			// screen.
			setVisibility(View.GONE);
			// Only one custom view at a time: a second request is declined through its own
			// callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				if (mContentView instanceof FrameLayout) {
					// Tracking listeners are attached only when the custom view's focused child is
					// a VideoView; any other view is still shown, without tracking.
					FrameLayout fView = (FrameLayout) view;
					mCustomViewCallback = callback;
					if (fView.getFocusedChild() instanceof VideoView) {
						mVideoView = (VideoView) fView.getFocusedChild();
						mVideoView
								.setOnCompletionListener(new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										if (videoClose) {
											try {
												ASVConnectionUtils
														.doHttpUrlConnectionAction(ASVUtils
																.EventURLType(
																		ASVConstant.VIDEO_COMPLETE,
																		envURL,
																		mContext,
																		activity,
																		eventValue));
											} catch (Exception e) {
												e.printStackTrace();
											}
											videoClose = false;
										}
										// Set whether or not the completion event was sent, so the
										// polling task stops at its next run.
										shutdownRequested = true;
										mp.stop();
										hideCustomView();
									}
								});
						// Listening for video start event after video loading
						// progress dialog stop
						mVideoView
								.setOnPreparedListener(new OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										// The dialog is the one created by
										// getVideoLoadingProgressView.
										dialog.dismiss();
										mVideoView.start();
										bVideo = true;
										videoDuration = mVideoView.getDuration();
										if (videoStart) {
											try {
												ASVConnectionUtils
														.doHttpUrlConnectionAction(ASVUtils
																.EventURLType(
																		ASVConstant.VIDEO_START,
																		envURL,
																		mContext,
																		activity,
																		eventValue));
											} catch (Exception e) {
												e.printStackTrace();
											}
											videoStart = false;
										}
										// Each prepare resets the stop flag and quartile flags, so
										// a replayed or new video is tracked again from quartile
										// 1, while VIDEO_START stays one-shot.
										shutdownRequested = false;
										check25 = false;
										check50 = false;
										check75 = false;
										fireEventHandler.postDelayed(
												fireEventTask, 1000);

									}
								});
						// Listening for any error occur
						mVideoView
								.setOnErrorListener(new OnErrorListener() {
									@Override
									public boolean onError(MediaPlayer mp,
											int what, int extra) {
										return false;
									}
								});
					}
				}
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mCustomViewContainer.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onHideCustomView() {
			// Returns early when no custom view is showing, so repeated calls do nothing.
			if (mCustomView == null)
				return;
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// The callback is notified only after the view is removed, then the web view is shown
			// again.
			mCustomViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}

		// If video poster not provided by the video metadata
		public Bitmap getDefaultVideoPoster() {
			// Decoded once on first request and cached; the resource ID is looked up by name at
			// run time.
			if (mDefaultVideoPoster == null) {
				mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(),
						ASVUtils.getResourceID(mContext,"default_video_poster"));
			}
			return mDefaultVideoPoster;
		}

		// While video loading after clicking on video before video start
		// playing
		public View getVideoLoadingProgressView() {
			// A new spinner dialog is shown only if none is showing, so repeated calls don't stack
			// dialogs; cancelling it closes the custom view.
			if (dialog == null || !dialog.isShowing()) {
				dialog = new ProgressDialog(mContext);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				dialog.setMessage(ASVConstant.LOADINGVIDEOTEXT);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						onHideCustomView();
					}
				});
				dialog.show();
			}
			return mVideoProgressView;
		}

		/**
		 * Casts mContext to Activity and mirrors the page title onto it.
		 */
		public void onReceivedTitle(WebView view, String title) {
			((Activity) mContext).setTitle(title);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back steps through web history only when no video is shown full screen and history
		// exists, and the key is then consumed; otherwise default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mCustomView == null) && (this.canGoBack())) {
			this.goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Same quartile polling as in ASVCustomVideoPlayer, but guarded by shutdownRequested: once it
	 * is true the task neither checks nor reposts. With a 40000 ms video the windows are 9756 <
	 * position < 10000, 19047 < position < 20000 and 30000 < position < 36000.
	 */
	private Runnable fireEventTask = new Runnable() {

		public void run() {
			if (!shutdownRequested) {
				try {

					if (!check25) {
						if ((int) (videoDuration / 4.1) < mVideoView
								.getCurrentPosition()
								&& mVideoView.getCurrentPosition() < videoDuration / 4) {
							ASVConnectionUtils
									.doHttpUrlConnectionAction(ASVUtils
											.EventURLType(
													ASVConstant.VIDEO_QUARTILE_1,
													envURL, mContext, activity,
													eventValue));
							check25 = true;
						}
					} else if (!check50) {
						if ((int) (videoDuration / 2.1) < mVideoView
								.getCurrentPosition()
								&& mVideoView.getCurrentPosition() < videoDuration / 2) {
							ASVConnectionUtils
									.doHttpUrlConnectionAction(ASVUtils
											.EventURLType(
													ASVConstant.VIDEO_MIDPOINT,
													envURL, mContext, activity,
													eventValue));
							check50 = true;
						}
					} else if (!check75) {
						if ((int) (videoDuration * 0.75) < mVideoView
								.getCurrentPosition()
								&& mVideoView.getCurrentPosition() < (int) (videoDuration * 0.9)) {
							ASVConnectionUtils
									.doHttpUrlConnectionAction(ASVUtils
											.EventURLType(
													ASVConstant.VIDEO_QUARTILE_3,
													envURL, mContext, activity,
													eventValue));
							check75 = true;
							// Sending quartile 3 ends the loop, since no later event is polled
							// for.
							shutdownRequested = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				fireEventHandler.post(this);
			}
		}
	};

}
