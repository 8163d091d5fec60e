/*
 * Full-screen activity that plays one video from the "videoPath" intent extra and reports playback
 * progress using the "envURL" and "eventValue" extras. onCreate builds the layout, wires the
 * VideoView listeners and sends VIDEO_START. When the video is prepared, fireEventTask starts
 * polling the playback position on the main thread and sends the three quartile events in order.
 * Completion sends VIDEO_COMPLETE and CLOSEAD and closes the activity, and onDestroy removes the
 * polling task from fireEventHandler.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVUtils;

public class ASVCustomVideoPlayer extends Activity {

	private RelativeLayout rl;
	private VideoView mVideoView;
	private String SrcPath;
	private RelativeLayout.LayoutParams lpVideo;
	/**
	 * Static, so it is shared across instances; shown in onCreate and dismissed when the video is
	 * prepared, when no path is given, or on back.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Keeps VIDEO_START to one request per activity instance.
	 */
	private boolean videoStart = true;
	private String[] eventValue;
	private String envURL;
	private Activity activity;
	private int videoDuration;
	/**
	 * One-shot flags for the three quartile events; reset in onPrepared and set by fireEventTask
	 * once each event is sent.
	 */
	private boolean check25, check50, check75;
	Handler fireEventHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity = this;
		// Relative layout to hold video control
		rl = new RelativeLayout(this);
		// set content view to view
		setContentView(rl);
		// get video path
		Bundle extras = getIntent().getExtras();
		// Without extras SrcPath stays null, so the else branch below dismisses the dialog and
		// finishes.
		if (extras != null) {
			SrcPath = extras.getString("videoPath");
			envURL = extras.getString("envURL");
			eventValue = extras.getStringArray("eventValue");
		}
		// Create the view that displays the video
		mVideoView = new VideoView(this);
		progressDialog = ProgressDialog.show(this, "", "Loading Video...", true);
		rl.addView(mVideoView, getVideoPlayer());
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressDialog.dismiss();
				videoDuration = mVideoView.getDuration();
				check25 = false;
				check50 = false;
				check75 = false;
				// Polling starts 2 seconds after preparation, once the duration the quartile
				// windows depend on is known.
				fireEventHandler.postDelayed(fireEventTask, 2000);
			}
		});

		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// report completion and close the player
				try {
					// Requests are sent in order, VIDEO_COMPLETE then CLOSEAD; an exception from
					// either skips the rest of the block, including finish().
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType(ASVConstant.VIDEO_COMPLETE,
									envURL, getBaseContext(), activity,
									eventValue));
					ASVConnectionUtils
							.doHttpUrlConnectionAction(ASVUtils
									.EventURLType(
											ASVConstant.CLOSEAD,
											envURL, getBaseContext(), activity,
											eventValue));
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		mVideoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false reports the error as unhandled, so the platform's default error
				// handling applies.
				return false;
			}
		});
		// play only when a video path was given
		if (SrcPath != null && SrcPath.length() > 0) {
			mVideoView.setVideoURI(Uri.parse(SrcPath));
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();
			// Start playing
			mVideoView.start();
			// VIDEO_START is sent right after start() is called, before the prepared callback
			// runs.
			if (videoStart) {
				try {
					ASVConnectionUtils
							.doHttpUrlConnectionAction(ASVUtils
									.EventURLType(
											ASVConstant.VIDEO_START,
											envURL, getBaseContext(), activity,
											eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				videoStart = false;
			}
		} else {
			// video url not found so finish the video player
			progressDialog.dismiss();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the loading dialog is up dismisses it before the default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (progressDialog != null)) {
			progressDialog.dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// fireEventTask reposts itself on every run, so removing it here is what ends the loop
		// once the activity is destroyed.
		fireEventHandler.removeCallbacks(fireEventTask);
	}

	private RelativeLayout.LayoutParams getVideoPlayer() {
		lpVideo = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpVideo.addRule(RelativeLayout.CENTER_IN_PARENT);
		return lpVideo;
	}

	/**
	 * Runs on the main thread through fireEventHandler and reposts itself with no delay, so the
	 * position is checked continuously. Only the first unsent quartile is tested per run, so the
	 * midpoint is tested only after quartile 1 was sent. Example with a 60000 ms video: quartile 1
	 * needs 14634 < position < 15000, midpoint 28571 < position < 30000, quartile 3 45000 <
	 * position < 54000.
	 */
	private Runnable fireEventTask = new Runnable() {

		public void run() {
			try {
				if (!check25) {
					if ((int) (videoDuration / 4.1) < mVideoView
							.getCurrentPosition()
							&& mVideoView.getCurrentPosition() < videoDuration / 4) {
						ASVConnectionUtils
								.doHttpUrlConnectionAction(ASVUtils
										.EventURLType(
												ASVConstant.VIDEO_QUARTILE_1,
												envURL, getBaseContext(),
												activity, eventValue));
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
												envURL, getBaseContext(),
												activity, eventValue));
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
												envURL, getBaseContext(),
												activity, eventValue));
						check75 = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reposted even after an exception or after all three events are sent; only
			// removeCallbacks in onDestroy ends it.
			fireEventHandler.post(this);
		}
	};
}
