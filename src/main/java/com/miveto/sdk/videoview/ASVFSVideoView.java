/*
 * Plays a video ad in a full-screen activity, optionally framed inside a downloaded background
 * image, with a remaining-time label, a bar holding skip, learn-more and max buttons, and a debug
 * panel. onCreate copies layout numbers and URLs from intent extras and builds its views into one
 * RelativeLayout, with margins derived from the display size and a scale factor. It then starts a
 * thread whose run sends one message to playHandler, which picks the WiFi or 3G URL and starts
 * playback. After preparation, self-reposting runnables refresh the label and fire quartile
 * tracking URLs, while completion, skip, learn-more and taps send their own event URLs. The layout
 * helpers share mutable LayoutParams fields and the display, orientation and scale fields, so each
 * builder that creates a LayoutParams must run before the helpers that set its margins.
 */
package com.miveto.sdk.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.sensor.ASVOrientationListener;
import com.miveto.sdk.sensor.ASVOrientationManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONArray;

public class ASVFSVideoView extends Activity implements Runnable, ASVOrientationListener {
	
	/**
	 * The string fields from here to envURL are copied in onCreate from intent extras of the same
	 * name and stay null when the intent has no extras. Numeric ones are parsed with
	 * Integer.parseInt each time they are used, and colours with Color.parseColor.
	 */
	private String BackgroundImageUrl;
	private String VideoHeight;
	private String VideoWidth;				
	private String VideoTopPad;
	private String VideoLeftPad;
	private String VideoTopPadPortrait;
	private String VideoLeftPadPortrait;
	private String TapToWebUrl;
	private String VideoStartUrl;
	private String AndroidWiFiUrl;
	private String Skippable; 
	private String SkipCuePoint;
	private String Android3GUrl;
    private String Text;
    private String FontColor;
    private String FontPadding;
    private String BackgroundHeight;
    private String FontSize;
    private String BackgroundColor;
    private String BackgroundOpacity;
    private String envURL;
    /**
     * Passed with envURL to every ASVUtils.EventURLType call that builds a tracking URL.
     */
    private String[] eventValue; 
    /**
     * Last path handed to the video view; playHandler compares the chosen path with it to decide
     * between a fresh start and a plain resume.
     */
    private String current; 	
    /**
     * Cropped copy of the downloaded bitmap that mImageView shows; stays null until a download
     * succeeds, and onConfigurationChanged re-crops only when it is set.
     */
    private Bitmap croppedBmp;
	/**
	 * Set to the newest instance in onCreate and handed out by the static getContext.
	 */
	private static Context ctx;
	private ImageView mImageView;
	private TextView mTv;
	private ASVCustomVideoView mVideoView;
	private TableLayout mTl;
	private ProgressBar spinner;
	private TextView pTv;
	private TextView eTv;
	private TableLayout debugTl;
	private RelativeLayout.LayoutParams lpTable;
	private RelativeLayout.LayoutParams debugLp;
	private RelativeLayout.LayoutParams lpText;
	private RelativeLayout.LayoutParams lpImage;
	private RelativeLayout.LayoutParams lpBtn;
	private RelativeLayout.LayoutParams lpVideo;
	private RelativeLayout.LayoutParams lProgressBarLayoutParms;
	private RelativeLayout.LayoutParams lProgressBarTextLayoutParms;
	private RelativeLayout.LayoutParams  lErrorMsgTextLayoutParms;
	private TableRow.LayoutParams urltrlp;
	private TableRow.LayoutParams maxtrlp;
	private ImageButton sBtn;
	private ImageButton skip;
	private ImageButton learnMore;
	private ImageButton max;
	private Activity activity;
	/**
	 * Configuration orientation value; refreshed by setDisplayWidthHeightOrientationScale_Values
	 * and by the image task's onPostExecute.
	 */
	private int orientation;
	private Display display;
	private RelativeLayout rl;
	/**
	 * Factor from ASVUtils.getScale that converts the ad's pixel values (pads, video size, label
	 * height) to display pixels.
	 */
	private float scale; 
	private int width;
	private int height;
    /**
     * Width-derived spacing used for the learn-more and max button margins; recomputed in
     * getDimensionFunctionBar, onConfigurationChanged and onPostExecute.
     */
    private float w;
	private int loadingTextPosCenter = 0;
	/**
	 * Full downloaded image, written by DownloadImageTask; the crops in onConfigurationChanged are
	 * taken from it.
	 */
	private Bitmap bitmap;
	/**
	 * Offset taken off the spinner's left margin; 0 until a landscape or portrait spinner helper
	 * sets it to 80.
	 */
	private int spinnerPosCenter;
	private int errorTextCenter;
	private int vViewCenter;
	/**
	 * Offsets taken off the display-relative position of the error text when the video pads are
	 * not all supplied.
	 */
	private int errorMsgPosLeft = 95;
	private int errorMsgPosTop = 10;
	/**
	 * With check50 and check75, marks a quartile event as sent, so each quartile URL goes out at
	 * most once per activity instance.
	 */
	private boolean check25;
	private boolean check50;
	private boolean check75;
	/**
	 * Duration in milliseconds, read in onPrepared; the quartile windows in fireEventTask are
	 * measured against it.
	 */
	private int videoDuration;
	/**
	 * Playback position saved in onSaveInstanceState; onResume seeks to it, so the first resume
	 * seeks to 0.
	 */
	private int videoSeek;
	/**
	 * Becomes null once the activity is locked to landscape for lack of portrait pads;
	 * getProgressBar then uses landscape placement and the portrait text helpers are skipped.
	 */
	private String defaultOrientation = "both";
	/**
	 * Multiplier used in place of scale for some sizes on 320-wide landscape and 240-wide portrait
	 * displays.
	 */
	private float videoConstantValue = 0.76f;
	/**
	 * True only when a background image URL was supplied. Then taps switch the video between its
	 * framed size and the full display; otherwise taps just show or hide the label and bar.
	 */
	boolean isInlineVideo;
	/**
	 * skipTimeTask is posted here SkipCuePoint seconds after preparation, or at once by
	 * errorHandler, to enable the skip button and swap its image.
	 */
	Handler skipHandler = new Handler();
	private  Runnable skipTimeTask = new Runnable() {
		public void run() {
			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "skipenabled"));
			skip.setEnabled(true);
		}
	};	
	Handler dHandler = new Handler();
	/**
	 * Refreshes the remaining-time label and the debug texts, then re-posts itself with no delay,
	 * so it runs again on each pass of the main looper.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
	        int duration = mVideoView.getDuration();
			int currentPosition = mVideoView.getCurrentPosition();	
			int restTime = duration - currentPosition;	
			// The map's beforeTime and afterTime entries are placed around the remaining whole
			// seconds: a 30000 ms video at 12500 ms leaves 17500 ms, shown as 17.
			Map<String,String> m = ASVUtils.getDurationString(Text);
			String videoTime = m.get("beforeTime") + restTime/1000 + m.get("afterTime") ;
			mTv.setText(videoTime);
			
			// Position in seconds with at most one decimal: 12500 ms shows as "12.5 s".
			currentTxt.setText("current: " + new DecimalFormat("#.#").format((float)mVideoView.getCurrentPosition()/1000) + " s");
			bufferTxt.setText("buffer: " +  mVideoView.getBufferPercentage());
			dHandler.post(this);
		}
	};
	/**
	 * Created on the main thread, so the message sent from run() on the worker thread is handled
	 * there, after onCreate has returned and all views exist.
	 */
	Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String videoPath;
			// A "0" result selects the 3G URL; any other result selects the WiFi URL.
			if(ASVUtils.getNetWorkInfo(getBaseContext())=="0") {
				videoPath = Android3GUrl;
			}else{
				videoPath = AndroidWiFiUrl;
			}
			try {
				// No URL for the current network closes the activity without playing anything.
				if(videoPath==null || videoPath.length()==0) {
					finish();
				}else{
					// A new path starts playback, schedules the five-second start check, sends the
					// open-ad event and requests each URL in the VideoStartUrl JSON array; the
					// same path only resumes playback.
					if (!videoPath.equals(current) || mVideoView == null) {
						current = videoPath;
						mVideoView.setVideoPath(videoPath);
						mVideoView.start();
						startService();
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.OPENAD, envURL, getBaseContext(), activity, eventValue));
						
						// VideoStartUrl must be a JSON array of URL strings; a malformed value
						// throws, and the catch below stops playback and closes the activity.
						JSONArray arr = new JSONArray(VideoStartUrl);
						for(int i=0; i<arr.length(); i++){
							ASVConnectionUtils.doHttpUrlConnectionAction(arr.getString(i));
						}
						mVideoView.requestFocus();
					}else {
						mVideoView.start();
						mVideoView.requestFocus();
					}
				}
			} catch (Exception e) {
				// Any failure in the steps above stops playback and closes the activity.
				if(mVideoView != null){
					mVideoView.stopPlayback();
					finish();
				}
			}
		}
	};
	Handler fireEventHandler = new Handler();
	/**
	 * The checks run in order: the midpoint is tested only after the first quartile has been sent,
	 * and the third only after the midpoint, so a position that passes a window unseen leaves the
	 * later checks unreached.
	 */
	private Runnable fireEventTask = new Runnable() {
		public void run() {
			try {
                if(!check25) {
                	// With a 100000 ms video, 100000/4.1 truncates to 24390 and 100000/4 is 25000,
                	// so the first event fires only while the position lies between those two
                	// values.
                	if( ((int)(videoDuration/4.1) < mVideoView.getCurrentPosition()) && (mVideoView.getCurrentPosition() < (videoDuration/4))) {
                		ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.VIDEO_QUARTILE_1, envURL, getBaseContext(), activity, eventValue));
                		check25 = true;
                	}
                }else {
                	if(!check50) {
                		// With a 100000 ms video, the window runs from 47619 (100000/2.1
                		// truncated) to 50000.
                		if( ((int)(videoDuration/2.1) < mVideoView.getCurrentPosition()) && (mVideoView.getCurrentPosition() < videoDuration/2) ) {
                			ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.VIDEO_MIDPOINT, envURL, getBaseContext(), activity, eventValue));
                    		check50 = true;
                		}
                	}else {
                		// The third event uses a wide window. With a 100000 ms video it is
                		// anywhere between 75000 and 90000 ms.
                		if(!check75 && ( ((int)(videoDuration*0.75) < mVideoView.getCurrentPosition()) && (mVideoView.getCurrentPosition() < (int)(videoDuration*0.9)) )) {
                			ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.VIDEO_QUARTILE_3, envURL, getBaseContext(), activity, eventValue));
                    		check75 = true;
                		}
                	}
                }
                
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Re-posts with no delay, so the quartile checks repeat on each pass of the main
			// looper.
			fireEventHandler.post(this);
		}
	};
	/**
	 * Runs when the start check finds the video not playing: shows the bar, enables skip at once,
	 * replaces the loading spinner and text with the error text.
	 */
	Handler errorHandler = new Handler(){
		public void handleMessage(Message msg) {
			mTl.setVisibility(View.VISIBLE);
			skipHandler.postDelayed(skipTimeTask, 0);

			spinner.setVisibility(View.INVISIBLE);
			pTv.setVisibility(View.INVISIBLE);
		
    	   // eTv has no parent until here, so its position is computed from getErrorText at the
    	   // moment the error is shown.
    	   rl.addView(eTv,getErrorText());
    	   eTv.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Sends the video-start event once the start check has seen the video playing; a failure is
	 * only printed.
	 */
	Handler videoStartHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.VIDEO_START, envURL, getBaseContext(), activity, eventValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private TextView currentTxt;
	private TextView bufferTxt;
	/**
	 * Registered in onCreate for screen on and off broadcasts and unregistered in onDestroy;
	 * onResume and onPause read ASVScreenReceiver.wasScreenOn.
	 */
	private ASVScreenReceiver screenReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, which comes a few lines
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		activity = this;
		// Display size, orientation and scale are read once here; most later layout helpers
		// refresh them first.
		orientation = activity.getResources().getConfiguration().orientation;
		display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
	    height = display.getHeight();
	    scale = ASVUtils.getScale(width, height, orientation);
		rl = new RelativeLayout(this);
		setContentView(rl);
		ASVFSVideoView.ctx = this;
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ASVScreenReceiver();
		registerReceiver(screenReceiver, screenFilter);
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			BackgroundImageUrl = extras.getString("BackgroundImageUrl"); 
			VideoHeight = extras.getString("VideoHeight");
			VideoWidth = extras.getString("VideoWidth");				
			VideoTopPad = extras.getString("VideoTopPad");
			VideoLeftPad = extras.getString("VideoLeftPad");
			VideoTopPadPortrait = extras.getString("VideoTopPadPortrait");
			VideoLeftPadPortrait = extras.getString("VideoLeftPadPortrait");
			TapToWebUrl = extras.getString("TapToWebUrl");
			VideoStartUrl = extras.getString("VideoStartUrl");
			AndroidWiFiUrl = extras.getString("AndroidWiFiUrl");
			Skippable = extras.getString("Skippable");
			SkipCuePoint = extras.getString("SkipCuePoint");
			Android3GUrl = extras.getString("Android3GUrl");
            Text = extras.getString("Text");
            FontColor = extras.getString("FontColor");
            FontPadding = extras.getString("FontPadding");
            BackgroundHeight = extras.getString("BackgroundHeight");
            FontSize = extras.getString("FontSize");
            BackgroundColor = extras.getString("BackgroundColor");
            BackgroundOpacity = extras.getString("BackgroundOpacity");
            envURL = extras.getString("envURL");
            eventValue =  extras.getStringArray("eventValue");
		}
        // Without both portrait pads the activity is locked to landscape and defaultOrientation is
        // cleared, which the progress and error layout helpers check.
        if(noVideoPortrait()) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);   
        	defaultOrientation = null;
        }
        // The thread only sends one message to playHandler, so playback setup still runs on the
        // main thread after the views below are built.
        Thread t = new Thread(this);
        t.start();
        mImageView = new ImageView(this);
        mTv = new TextView(this);
        mVideoView = new ASVCustomVideoView(this);
        mTl = new TableLayout(this);
        spinner = new ProgressBar(this);
        pTv = new TextView(this);
        eTv = new TextView(this);
        debugTl = new TableLayout(this);
        // Opened for writing here and closed by the skip button or onDestroy.
        ASVAdSubManager.mySQLiteAdapter.openToWrite();
		// With caching on, a cached copy is shown when the URL is already known; otherwise the
		// remote URL is shown and the image is fetched again to be saved to the cache.
		if(BackgroundImageUrl != null) {
			ASVUtils.checkcache(getApplicationContext());
			if(ASVUtils.cacheToggle) {
				if(ASVAdSubManager.mySQLiteAdapter.isUrlExist(BackgroundImageUrl)) {
					String cacheUrl =ASVCacheStore.getCacheFile(getApplicationContext(), BackgroundImageUrl);
					// The cached path, with surrounding quotes stripped, is loaded instead of the
					// remote URL.
					rl.addView(mImageView,getImageView(ASVUtils.stripLeadingAndTrailingQuotes(cacheUrl)));
				}else {						
					rl.addView(mImageView,getImageView(BackgroundImageUrl));
					ASVUtils.checkcache(getApplicationContext());
					Bitmap bmp = ASVUtils.getImageFromWeb(BackgroundImageUrl);
					ASVCacheStore.saveCacheFile(getApplicationContext(), BackgroundImageUrl, bmp);
				}
			}else {
				rl.addView(mImageView,getImageView(BackgroundImageUrl));
			}
			isInlineVideo = true;
		}
		// Order matters: the video params give the view id 3, which getDurationView aligns to, and
		// the function bar and debug frame builders create skip, learnMore, max and sBtn, which
		// get listeners below.
		rl.addView(mVideoView,getVideoPlayer());
        rl.addView(spinner,getProgressBar());
        rl.addView(pTv,getProgressBarText());
		rl.addView(mTv,getDurationView());
		rl.addView(mTl,getFunctionbarView());
		rl.addView(debugTl,getVideoDebugFrame());
		eTv.setVisibility(View.INVISIBLE);
		mTv.setVisibility(View.INVISIBLE);
		debugTl.setVisibility(View.INVISIBLE);
		if(ASVUtils.videoDebugToggle) {
			debugTl.setVisibility(View.VISIBLE);
		}
		// Hides the loading views, records the duration, disables skip and schedules its enabling
		// after SkipCuePoint seconds ("5" gives 5000 ms), then starts the label updates after 100
		// ms and the quartile checks after 2000 ms.
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				spinner.setVisibility(View.INVISIBLE);
				pTv.setVisibility(View.INVISIBLE);
				videoDuration = mVideoView.getDuration();
				if(SkipCuePoint != null)
					skipHandler.postDelayed(skipTimeTask, Integer.parseInt(SkipCuePoint)*1000);
				
				skip.setEnabled(false);
				mTv.setVisibility(View.VISIBLE);
				
				dHandler.postDelayed(mUpdateTimeTask, 100);
				fireEventHandler.postDelayed(fireEventTask, 2000);
			}
		});
		// Sends the complete and close events in that order, then closes the activity.
		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.VIDEO_COMPLETE, envURL, getBaseContext(), activity, eventValue));
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.CLOSEAD, envURL, getBaseContext(), activity, eventValue));
					ASVFSVideoView.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		// The debug panel's button closes the activity without sending any event.
		sBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
	    			ASVFSVideoView.this.finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Closes the database adapter, sends the skip and close events, then closes the activity.
		skip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(ASVAdSubManager.mySQLiteAdapter != null)
						ASVAdSubManager.mySQLiteAdapter.close();
	    			ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.SKIPAD, envURL, getBaseContext(), activity, eventValue));
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.CLOSEAD, envURL, getBaseContext(), activity, eventValue));
					ASVFSVideoView.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Pauses the video, opens TapToWebUrl with an ACTION_VIEW intent, reports status 108 and
		// sends the clicked event; a null URL makes Uri.parse throw, which is only printed.
		learnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mVideoView.pause();
					Uri uri = Uri.parse(TapToWebUrl);
				    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    startActivity(intent);
				    ASVUtils.adListenerStatus(108);

				    ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.CLICKEDAD, envURL, getBaseContext(), activity, eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// For an inline video, a view that already fills the display returns to its framed size
		// with label and bar shown; any other size grows to the display with label and bar hidden.
		// Without a background image the button only hides both views.
		max.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if(isInlineVideo) {		
			       if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			    	   setDisplayWidthHeightOrientationScale_Values();
			    	   // The video counts as full screen when its current size equals the display
			    	   // size.
			    	   if(mVideoView.getWidth() == display.getWidth() &&  mVideoView.getHeight() == display.getHeight()) {
			    		   getDimensionVideoPlayer();
						   getLandscapeVideoPlayer();
				    	   mTv.setVisibility(View.VISIBLE);
						   mTl.setVisibility(View.VISIBLE);
						   checkVersionForVideoResume();
						   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_MAXBUTTON, envURL, getBaseContext(), activity, eventValue));						   
						   } catch (Exception e) {
								e.printStackTrace();
						   }
			    	   }else {
			    		   mTv.setVisibility(View.INVISIBLE);
						   mTl.setVisibility(View.INVISIBLE);
						   lpVideo.setMargins(0,0,0,0);
						   mVideoView.setDimensions(display.getWidth(), display.getHeight());
						   checkVersionForVideoResume();
					   	   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_MAXBUTTON, envURL, getBaseContext(), activity, eventValue));
						   } catch (Exception e) {
								e.printStackTrace();
						   }
			    	   }
			       }else {
			    	   setDisplayWidthHeightOrientationScale_Values();
			    	   if(mVideoView.getWidth() == display.getWidth() &&  mVideoView.getHeight() == display.getHeight()) {
			    		   getDimensionVideoPlayer();
			    		   getPortraitVideoPlayer();
				    	   mTv.setVisibility(View.VISIBLE);
						   mTl.setVisibility(View.VISIBLE);
						   checkVersionForVideoResume();
						   try {
						      ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_ADFRAME, envURL, getBaseContext(), activity, eventValue));							   
						   } catch (Exception e) {
							    e.printStackTrace();
						   }
			    	   }else {
			    		   mTv.setVisibility(View.INVISIBLE);
						   mTl.setVisibility(View.INVISIBLE);
			    		   getVideoPlayerAspectRatio();
						   // The portrait grow path sends no event, unlike the landscape grow path
						   // above.
						   mVideoView.setDimensions(display.getWidth(), display.getHeight());
						   checkVersionForVideoResume();
			    	   }
			       }
                }else {
                	if(mTv.getVisibility()==View.VISIBLE && mTl.getVisibility()==View.VISIBLE) {
                		mTv.setVisibility(View.INVISIBLE);
                		mTl.setVisibility(View.INVISIBLE);
                	}
                }
			}
		});
		// Same framed and full switching as the max button, but each branch sends a player-tap
		// event and, without a background image, the tap toggles the label and bar both ways.
		// Returning false leaves the event unconsumed.
		mVideoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isInlineVideo) {		
			       if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			    	   setDisplayWidthHeightOrientationScale_Values();
			    	   if(mVideoView.getWidth() == display.getWidth() &&  mVideoView.getHeight() == display.getHeight()) {
			    		   getDimensionVideoPlayer();
						   getLandscapeVideoPlayer();
					       mTv.setVisibility(View.VISIBLE);
					       mTl.setVisibility(View.VISIBLE);
					       checkVersionForVideoResume();
						   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_FULLSCREEN_VIDEO_PLAYER, envURL, getBaseContext(), activity, eventValue));						   
						   } catch (Exception e) {
								e.printStackTrace();
						   }
			    	   }else {
					   	   // In this path the inline-tap event is sent before the video is
					   	   // resized.
					   	   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_PLAYER, envURL, getBaseContext(), activity, eventValue));
						   } catch (Exception e) {
								e.printStackTrace();
						   }
			    		   mTv.setVisibility(View.INVISIBLE);
						   mTl.setVisibility(View.INVISIBLE);
						   getVideoPlayerAspectRatio();
						   mVideoView.setDimensions(display.getWidth(), display.getHeight());
						   checkVersionForVideoResume();
			    	   }
			       }else {
			    	   setDisplayWidthHeightOrientationScale_Values();
			    	   if(mVideoView.getWidth() == display.getWidth() &&  mVideoView.getHeight() == display.getHeight()) {
			    		   getDimensionVideoPlayer();
			    		   getPortraitVideoPlayer();
				    	   mTv.setVisibility(View.VISIBLE);
						   mTl.setVisibility(View.VISIBLE);
						   checkVersionForVideoResume();
					   	   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_ADFRAME, envURL, getBaseContext(), activity, eventValue));			  
						   } catch (Exception e) {
								e.printStackTrace();
						   }
			    	   }else {
			    		   mTv.setVisibility(View.INVISIBLE);
						   mTl.setVisibility(View.INVISIBLE);
			    		   getVideoPlayerAspectRatio();
						   mVideoView.setDimensions(display.getWidth(), display.getHeight());
						   checkVersionForVideoResume();
			    	   }
			       }
                }else {
                	if(mTv.getVisibility()==View.VISIBLE && mTl.getVisibility()==View.VISIBLE) {
                		mTv.setVisibility(View.INVISIBLE);
                		mTl.setVisibility(View.INVISIBLE);
                	}else {
                		mTv.setVisibility(View.VISIBLE);
                		mTl.setVisibility(View.VISIBLE); 
                	}
                }
				return false;					 
			}
		});
		//ImageView MotionEvent
		mImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isInlineVideo) {		
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 	    	setDisplayWidthHeightOrientationScale_Values();
			    	    if(mVideoView.getWidth() == display.getWidth() &&  mVideoView.getHeight() == display.getHeight()) {
			    	    	getDimensionVideoPlayer();
					    	getLandscapeVideoPlayer();
						    mTv.setVisibility(View.VISIBLE);
					     	mTl.setVisibility(View.VISIBLE);
						    checkVersionForVideoResume();
						   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_ADFRAME, envURL, getBaseContext(), activity, eventValue));						   
						   } catch (Exception e) {
							    e.printStackTrace();
						   }
			    	   }else {
			    		   mTv.setVisibility(View.INVISIBLE);
						   mTl.setVisibility(View.INVISIBLE);
			    		   getVideoPlayerAspectRatio();
						   mVideoView.setDimensions(display.getWidth(), display.getHeight());
						   checkVersionForVideoResume();
			    	   }
			       }else {
			    	   setDisplayWidthHeightOrientationScale_Values();
			    	   if(mVideoView.getWidth() == display.getWidth() &&  mVideoView.getHeight() == display.getHeight()) {
			    		   getDimensionVideoPlayer();
			    		   getPortraitVideoPlayer();
				    	   mTv.setVisibility(View.VISIBLE);
						   mTl.setVisibility(View.VISIBLE);
						   checkVersionForVideoResume();
						   try {
							   ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(ASVConstant.USER_TAPS_INLINE_VIDEO_ADFRAME, envURL, getBaseContext(), activity, eventValue));			  
						   } catch (Exception e) {
							    e.printStackTrace();
						   }
			    	   }else {
			    		   mTv.setVisibility(View.INVISIBLE);
						   mTl.setVisibility(View.INVISIBLE);
			    		   getVideoPlayerAspectRatio();
						   mVideoView.setDimensions(display.getWidth(), display.getHeight());
						   checkVersionForVideoResume();
			    	   }
			       }
                }else {
                	if(mTv.getVisibility()==View.VISIBLE && mTl.getVisibility()==View.VISIBLE) {
                		mTv.setVisibility(View.INVISIBLE);
                		mTl.setVisibility(View.INVISIBLE);
                	}else {
                		mTv.setVisibility(View.VISIBLE);
                		mTl.setVisibility(View.VISIBLE); 
                	}
                }
				return false;		
			}
		});
	}           	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Back presses are ignored; the activity ends through skip, completion, the debug button or a
	 * playback error.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	/**
	 * Repeats the landscape lock for the missing-portrait case, starts the orientation sensor when
	 * available and reports status 107.
	 */
	@Override
    protected void onStart() {
       super.onStart();
       if(noVideoPortrait()) {
       	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);   
           defaultOrientation = null;	
       }
       if(ASVOrientationManager.isSupported()){
   			ASVOrientationManager.startListening(this);
   	   }
       ASVUtils.adListenerStatus(107);
    }
	/**
	 * Resumes from the saved position; a negative videoSeek requests finish, but the seek and
	 * start below still run in that call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(ASVScreenReceiver.wasScreenOn) {
			checkVersionForVideoResume();
		}
		if(ASVOrientationManager.isSupported()){
			ASVOrientationManager.startListening(this);
	   	}  
		if(videoSeek < 0)
		   this.finish();
		mVideoView.requestFocus();
        checkVersionForVideoResume();
        mVideoView.seekTo(videoSeek);
        // VideoView.resume exists only from API 8, so older platforms skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        	mVideoView.resume();
		mVideoView.start();
	}
	/**
	 * Pauses the video and stops the sensor while the activity is hidden.
	 */
	@Override
	protected void onPause() {
        if(ASVScreenReceiver.wasScreenOn) {
           mVideoView.pause();
		}
		super.onPause();
		mVideoView.pause(); 
		// The sensor is listened to again in onResume.
		if(ASVOrientationManager.isSupported()){
			ASVOrientationManager.stopListening();
	    }
	}
	/**
	 * Unregisters the screen receiver, closes the database adapter, clears pending what=0 messages
	 * on the handlers and reports status 109.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenReceiver);
		if(ASVAdSubManager.mySQLiteAdapter != null)
			ASVAdSubManager.mySQLiteAdapter.close();
		skipHandler.removeMessages(0);
		playHandler.removeMessages(0);
		dHandler.removeMessages(0);
		fireEventHandler.removeMessages(0);
		ASVUtils.adListenerStatus(109);
		if(ASVOrientationManager.isSupported()){
			ASVOrientationManager.stopListening();
	    }
	}
	/**
	 * Stores the position in the field as well as the bundle, so onResume can seek to it without
	 * reading the bundle back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		videoSeek = mVideoView.getCurrentPosition();
		outState.putInt("videoSeek", videoSeek);
		super.onSaveInstanceState(outState);
	}				
	/**
	 * Recomputes scale, the button spacing w, the loading views, the video frame, the label height
	 * and the image crop for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Scale uses the orientation field as it was before this change; the layout helpers called
        // below refresh it.
        scale = ASVUtils.getScale(display.getWidth(),display.getHeight(),orientation);
	    w = display.getWidth();
	    // Keeps the debug panel 150 px from the right edge of the current width.
	    debugTl.setPadding((int)w-150,10,0,0);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// An 800-wide landscape display gives w = 800/4.8 ≈ 166.7.
			w = w/4.8f;
			getLandscapeProgressBar();
			getLandscapeProgressBarText();
			getLandscapeVideoPlayer();
			if(BackgroundHeight != null) {
				mTv.setHeight((int)(Integer.parseInt(BackgroundHeight)*scale));
			}
			if(croppedBmp!= null) {
			   // Re-crops the full downloaded bitmap rather than the previous crop. As in
			   // DownloadImageTask, images up to 480 px tall are used whole and taller ones lose their
			   // bottom 480 rows.
			   croppedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() <= 480 ? bitmap.getHeight() : bitmap.getHeight()-480);
		    }
		}else {
			// Portrait widths of 240 or 320 are divided by 6 (320 gives ≈53.3), widths of 480 or
			// more by 8 (480 gives 60); other widths keep w equal to the display width.
			if(w != 240 && w != 320) {
				if(w >= 480) {
					w = w/8f;
				}
			}else {
				w = w/6f;
			}
			getPortraitProgressBar();
			getPortraitProgressBarText();
			getPortraitVideoPlayer();
			if(BackgroundHeight != null) {
				mTv.setHeight((int)(Integer.parseInt(BackgroundHeight)*scale));
			}
			if(croppedBmp != null) {
			   // Drops the top 320 rows and the right 160 columns, so the bitmap must be wider
			   // than 160 and taller than 320 or createBitmap throws IllegalArgumentException.
			   croppedBmp = Bitmap.createBitmap(bitmap, 0, 320, bitmap.getWidth()-160, bitmap.getHeight()-320);
			}
		}
	    // FIT_CENTER is chosen only when the divided w still reaches 480, for example a landscape
	    // width of 2400 (w = 500).
	    if(w >= 480) {
		   mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    }else {
		   mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    }
	    mImageView.setImageBitmap(croppedBmp);
 		getImageViewScaleType();	   
		getDimensionVideoPlayer();
		// Keeps the learn-more and max buttons spaced by the recomputed w, matching
		// getDimensionFunctionBar.
		urltrlp.setMargins((int)w-20, 0, 0, 0);
        maxtrlp.setMargins((int)w/2, 0, 0, 0);
	}
	/**
	 * Returns the context stored by the newest onCreate; null before any instance is created.
	 */
	public static Context getContext() {
		return ASVFSVideoView.ctx;
	}
	/**
	 * Builds fresh wrap-content params pinned to the parent's top right and keeps them in lpBtn.
	 */
	public RelativeLayout.LayoutParams getSkipToggleBtn() {
		 this.lpBtn = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
		 this.lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 this.lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 return this.lpBtn;
	}
	/**
	 * Starts an asynchronous download of path and returns fill-parent params at once; the image
	 * appears when DownloadImageTask finishes.
	 */
	private RelativeLayout.LayoutParams getImageView(String path) {
		lpImage = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		mImageView.setAdjustViewBounds(true);
        DownloadImageTask getImage = new DownloadImageTask();
        getImage.execute(path);
		getImageViewScaleType();
        return lpImage;
	}
	/**
	 * Displays at least 480 px wide letterbox the image with FIT_CENTER; narrower ones stretch it
	 * with FIT_XY.
	 */
	private void getImageViewScaleType() {
		if(display.getWidth() >=480) {
		   mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    }else {
		   mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    }
	}
	/**
	 * lpVideo must exist before the orientation helpers set its margins, so it is created first;
	 * the dimension call also gives the view the id used by getDurationView.
	 */
	private RelativeLayout.LayoutParams getVideoPlayer() { 
		lpVideo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    getLandscapeVideoPlayer();
		}else {
			getPortraitVideoPlayer();
		}
 		getDimensionVideoPlayer();
		lpVideo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return lpVideo;
	}
	/**
	 * With both landscape pads, a 320-wide display uses them directly, with videoConstantValue on
	 * the top pad; wider displays scale the pads and centre a 480*scale wide design horizontally.
	 * Narrower displays leave the margins unchanged.
	 */
	private void getLandscapeVideoPlayer() {
		setDisplayWidthHeightOrientationScale_Values();
		if((VideoTopPad != null) && VideoLeftPad != null) {
			if(display.getWidth() == 320) {
				lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPad)*scale), (int)(Integer.parseInt(VideoTopPad)*videoConstantValue), 0 , 0);
			}else if(display.getWidth() > 320) {
				// If scale were 1.5 on an 800-wide display with left pad 20: 30 + (800 - 720)/2 =
				// 70 px left margin.
				lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPad)*scale)+(display.getWidth()-(int)(480*scale))/2, (int)(Integer.parseInt(VideoTopPad)*scale) , 0 , 0);
			}	   
	    }else {
           lpVideo.setMargins(0, 0, 0, 0);
	    }	   
	}
	/**
	 * Places the video from the portrait pads, adding half the height left over beyond a 480*scale
	 * tall design on displays at least 480 high and 320 wide; without portrait pads the margins
	 * are zero.
	 */
	private void getPortraitVideoPlayer() {
		setDisplayWidthHeightOrientationScale_Values();
		if(!noVideoPortrait()) {
		    if(display.getHeight() >= 480 && display.getWidth() >= 320) { 
		       // If scale were 1.5 on an 800-high display with top pad 40: 60 + (800 - 720)/2 =
		       // 100 px top margin.
		       lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPadPortrait)*scale), (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+(display.getHeight()-(int)(480*scale))/2, 0 , 0);   
            }else {
			   lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPadPortrait)*scale), (int)(Integer.parseInt(VideoTopPadPortrait)*scale), 0 , 0);
            } 
		}else {
			lpVideo.setMargins(0, 0, 0 , 0);
		}
	}
	/**
	 * Sizes the framed video only when VideoWidth, VideoHeight and BackgroundImageUrl are all set;
	 * otherwise the size is left as it was. The surface buffer is fixed to the display size in
	 * both orientation branches.
	 */
	private void getDimensionVideoPlayer() {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
		   if(VideoWidth != null && VideoHeight != null && BackgroundImageUrl != null) {
			  if(display.getWidth() == 320) {
				  // On 320-wide landscape displays the height uses videoConstantValue: a
				  // VideoHeight of 200 gives 152.
				  mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)*scale), (int)(Integer.parseInt(VideoHeight)*videoConstantValue));
			  }else if(display.getWidth() > 320){
			      mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)*scale), (int)(Integer.parseInt(VideoHeight)*scale));
			  }
		      mVideoView.getHolder().setFixedSize(display.getWidth(), display.getHeight());
		   }
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
		   if(VideoWidth != null && VideoHeight != null && BackgroundImageUrl != null) {
			  if(display.getWidth() == 240) {
			      // On 240-wide portrait displays the width uses videoConstantValue and the scaled
			      // height gets one extra pixel.
			      mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)*videoConstantValue), (int)(Integer.parseInt(VideoHeight)*scale)+1);
			  }else if(display.getWidth() > 240) {
			      mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)*scale), (int)(Integer.parseInt(VideoHeight)*scale));
			  }
		 	  mVideoView.getHolder().setFixedSize(display.getWidth(), display.getHeight());
		   }
		}else {
		   // Reached only for an orientation that is neither landscape nor portrait; parses
		   // VideoWidth and VideoHeight without null checks.
		   mVideoView.getHolder().setFixedSize((int)(Integer.parseInt(VideoWidth)*scale), (int)(Integer.parseInt(VideoHeight)*scale));
		   mVideoView.setDimensions(display.getWidth(), display.getHeight());
		}
		mVideoView.requestFocus();
		// getDurationView aligns the time label to this id.
		mVideoView.setId(3);
	}
	/**
	 * Refreshes the display values and clears the video margins so it can be sized to the whole
	 * display.
	 */
	private void getVideoPlayerAspectRatio() {
		setDisplayWidthHeightOrientationScale_Values();
	    if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
 	       lpVideo.setMargins(0, 0, 0, 0);
	    }else {
	       lpVideo.setMargins(0, 0, 0, 0);
	    }
	}
	/**
	 * Without all four video values the spinner goes near the display centre, offset by
	 * spinnerPosCenter; the spinner is shown and fixed at 40 x 40 px.
	 */
	private RelativeLayout.LayoutParams getProgressBar() {
		lProgressBarLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if((VideoTopPad != null) && VideoLeftPad != null && VideoWidth != null && VideoHeight != null) {
		    if( (orientation == Configuration.ORIENTATION_LANDSCAPE) || (defaultOrientation==null) ) {
		        getLandscapeProgressBar();
		    }else if(orientation==Configuration.ORIENTATION_PORTRAIT) {
			   getPortraitProgressBar();
		    }
		}else {
		    lProgressBarLayoutParms.setMargins(display.getWidth()/2 - spinnerPosCenter, display.getHeight()/2, 0 , 0);
		}
		lProgressBarLayoutParms.height = 40;
		lProgressBarLayoutParms.width = 40;
		spinner.setVisibility(View.VISIBLE);
		return lProgressBarLayoutParms;
	}
	private void getLandscapeProgressBar() {
		if(VideoLeftPad != null || VideoTopPad != null) {
			// Horizontal centre of the framed video: with pad 20, width 300 and scale 1, m = 20 +
			// 150 = 170, and the spinner's left margin is 170 - 80 = 90.
			int m = (int)(Integer.parseInt(VideoLeftPad)*scale) + (int)(Integer.parseInt(VideoWidth) * scale)/2;
		    int n = (int)(Integer.parseInt(VideoTopPad)*scale)+ (int)(Integer.parseInt(VideoHeight) * scale)/2;
		    spinnerPosCenter = 80;
		    lProgressBarLayoutParms.setMargins(m-spinnerPosCenter, n, 0, 0);
	    } 
	}
	private void getPortraitProgressBar() {
		// Uses the portrait left pad with the shared video size; the top margin is the vertical
		// centre of the portrait frame.
		if(VideoLeftPadPortrait.length() > 0 || VideoWidth.length() > 0) {
		    int o = (int)(Integer.parseInt(VideoLeftPadPortrait)*scale)+ (int)(Integer.parseInt(VideoWidth) * scale)/2;
			int p = (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+ (int)(Integer.parseInt(VideoHeight) * scale)/2;
			spinnerPosCenter = 80;
			lProgressBarLayoutParms.setMargins(o-spinnerPosCenter, p, 0,0);
		}
	}
	/**
	 * Portrait placement is used only when portrait pads exist and the activity is not locked to
	 * landscape; other orientations keep zero margins.
	 */
	private RelativeLayout.LayoutParams getProgressBarText() {
		lProgressBarTextLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if((VideoTopPad != null) && VideoLeftPad != null && VideoWidth != null && VideoHeight != null) {
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getLandscapeProgressBarText();
			}else if(orientation==Configuration.ORIENTATION_PORTRAIT && defaultOrientation!=null && !noVideoPortrait()) {
				getPortraitProgressBarText();
			}
		}else {
			// loadingTextPosCenter is 0, so the right margin here is 0.
			lProgressBarTextLayoutParms.setMargins(display.getWidth()/2, display.getHeight()/2, -loadingTextPosCenter , 0);
		}
		pTv.setText(ASVConstant.LOADINGVIDEOTEXT);
		return lProgressBarTextLayoutParms;
	}
	private void getLandscapeProgressBarText() {
		if(VideoLeftPad != null || VideoTopPad != null) {
			int m = (int)(Integer.parseInt(VideoLeftPad)*scale) + (int)(Integer.parseInt(VideoWidth) * scale)/2;
		    int n = (int)(Integer.parseInt(VideoTopPad)*scale)+ (int)(Integer.parseInt(VideoHeight) * scale)/2;
		    lProgressBarTextLayoutParms.setMargins(m, n, -loadingTextPosCenter, 0);
	    }
	}
	private void getPortraitProgressBarText() {
		int o = (int)(Integer.parseInt(VideoLeftPadPortrait)*scale)+ (int)(Integer.parseInt(VideoWidth) * scale)/2;
		int p = (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+ (int)(Integer.parseInt(VideoHeight) * scale)/2;
		lProgressBarTextLayoutParms.setMargins(o, p, -loadingTextPosCenter,0);
	}
	/**
	 * Centres the error message over the framed video: text width from getStringWidth, video width
	 * from VideoWidth*scale, each halved.
	 */
	private RelativeLayout.LayoutParams getErrorText() {
		 lErrorMsgTextLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		 if((VideoTopPad != null) && VideoLeftPad != null && VideoWidth != null && VideoHeight != null) {
			String msg = ASVConstant.ERRORVIDEOTEXT; 
			int errorTextWidth = getStringWidth(msg);
 			errorTextCenter =  errorTextWidth/2;
			int vViewWidth = (int)(Integer.parseInt(VideoWidth)*scale);
		    vViewCenter = vViewWidth/2;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {	
				getLandscapeErrorText();
			}else if(orientation == Configuration.ORIENTATION_PORTRAIT && defaultOrientation!=null && !noVideoPortrait() ) {
       			getPortraitErrorText();
			 }
		}else {
			lErrorMsgTextLayoutParms.setMargins(display.getWidth()/3 - errorMsgPosLeft, display.getHeight()/2 - errorMsgPosTop, 0, 0);
		}
		eTv.setText(ASVConstant.ERRORVIDEOTEXT);
		return lErrorMsgTextLayoutParms;
	}
	private void getLandscapeErrorText() {
		// With a 300 px video and 100 px text, k = 150 - 50 = 100, added to the scaled left pad.
		int k = vViewCenter-errorTextCenter;
		int l = (int)(Integer.parseInt(VideoLeftPad)*scale);
		int n = (int)(Integer.parseInt(VideoTopPad)*scale)+ (int)(Integer.parseInt(VideoHeight) * scale)/2;
		lErrorMsgTextLayoutParms.setMargins(k+l, n, 0, 0);
	}
	private void getPortraitErrorText() {
		 // The portrait position is shifted a further 60 px left.
		 int q = vViewCenter-errorTextCenter-60;
		 int o = (int)(Integer.parseInt(VideoLeftPadPortrait)*scale);
		 int p = (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+ (int)(Integer.parseInt(VideoHeight) * scale)/2;
		 lErrorMsgTextLayoutParms.setMargins(o+q, p, 0, 0);
	}
	/**
	 * Measures s with text size 20 on screens wider than 480 px and 11 otherwise, truncating the
	 * width to whole pixels.
	 */
	private int getStringWidth(String s)
	{
		Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        if(widthPixels > 480)
            mPaint.setTextSize(20);
        else
            mPaint.setTextSize(11);
		float w = mPaint.measureText(s, 0, s.length());
		return (int) w;
	}
	/**
	 * Aligns the label to the video's top-left corner through id 3, then applies the optional font
	 * and background extras.
	 */
	private RelativeLayout.LayoutParams getDurationView() {
		lpText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpText.addRule(RelativeLayout.ALIGN_TOP, mVideoView.getId());
		lpText.addRule(RelativeLayout.ALIGN_LEFT, mVideoView.getId());
		if(FontSize != null)
		   mTv.setTextSize(Integer.parseInt(FontSize));
		if(BackgroundColor != null)
		   mTv.setBackgroundColor(Color.parseColor(BackgroundColor));
		if(BackgroundHeight != null) {
			mTv.setHeight((int)(Integer.parseInt(BackgroundHeight)*scale));
		}
		if(FontPadding != null) {
		    mTv.setPadding(Integer.parseInt(FontPadding), 0, 0, 0);
		}
		if(FontColor != null) {
			mTv.setTextColor(Color.parseColor(FontColor));
		}
		if(BackgroundOpacity != null) {
			// Alpha is 0 to 255 and relies on the background drawable set from BackgroundColor
			// above.
			mTv.getBackground().setAlpha(Integer.parseInt(BackgroundOpacity));
		}
        return lpText;
	}
	/**
	 * Builds the debug panel: current position and buffer rows, read by mUpdateTimeTask, and the
	 * sBtn button row; left padding puts the content 150 px from the right edge.
	 */
	private RelativeLayout.LayoutParams getVideoDebugFrame() {
		int w = display.getWidth();
		
		debugLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		debugTl.setGravity(Gravity.TOP | Gravity.RIGHT);
		debugTl.setPadding(w-150, 10, 0, 0);
		
		TableRow tr1 = new TableRow(this);
		tr1.setBackgroundColor(Color.TRANSPARENT);
        currentTxt = new TextView(this);
		currentTxt.setTextColor(Color.BLACK);
		currentTxt.setText("current: ");
		tr1.addView(currentTxt);
		
		TableRow tr2 = new TableRow(this);	
		tr2.setBackgroundColor(Color.TRANSPARENT);
		bufferTxt = new TextView(this);
		bufferTxt.setTextColor(Color.BLACK);
		bufferTxt.setText("buffer: ");
		tr2.addView(bufferTxt);
		
		TableRow tr3 = new TableRow(this);	
		tr3.setBackgroundColor(Color.TRANSPARENT);
		sBtn = new ImageButton(this);
		sBtn.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "skip"));
		tr3.addView(sBtn);
		
		debugTl.addView(tr1, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		debugTl.addView(tr2, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		debugTl.addView(tr3, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return debugLp;
	}
	/**
	 * Fill-parent params for the function bar; the bar itself is built by getDimensionFunctionBar.
	 */
	private RelativeLayout.LayoutParams getFunctionbarView() {
		lpTable = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		getDimensionFunctionBar();
		return lpTable;
	}
	/**
	 * Also creates skip, learnMore and max. Their listeners and the onPrepared handler use them, so
	 * this has to run during onCreate, before those are attached.
	 */
	private void getDimensionFunctionBar() {
		// Landscape divides the width by 4.8, portrait 240 or 320 by 6 and 480 or more by 8. A 320
		// portrait screen gives w ≈ 53.3, so learnMore gets a 33 px left margin and max 26 px.
		w = display.getWidth();
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			w = w/4.8f;
		}else if((w==240 ||w==320)) {
			w = w/6f;
		}else if(w>=480) {
			w = w/8f;
		}
		mTl.setWeightSum(1);
		mTl.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mTl.setOrientation(LinearLayout.HORIZONTAL);
				
		//mTl items in one row
 		TableRow tr = new TableRow(this);
 		tr.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "toolbarlandscape"));
 		TableRow.LayoutParams trlp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        trlp.gravity = Gravity.CENTER_HORIZONTAL;  		
 		tr.setLayoutParams(trlp);
 		
 		skip = new ImageButton(this);
 		TableRow.LayoutParams skiptrlp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
 		skiptrlp.gravity = Gravity.CENTER_VERTICAL;
 		skip.setLayoutParams(skiptrlp);
 		// Skippable "true", in any letter case, starts the button with the disabled image; any
 		// other value or null shows the enabled image.
 		if(Boolean.parseBoolean(Skippable)) {
 			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "skipdisabled"));
 		}else {
 			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "skipenabled"));
 		}
 		tr.addView(skip);
 		
		learnMore = new ImageButton(this);
        urltrlp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        urltrlp.setMargins((int)w-20, 0, 0, 0);
        learnMore.setLayoutParams(urltrlp);
        urltrlp.gravity = Gravity.CENTER;
        learnMore.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "learnmore"));
 		tr.addView(learnMore);
 		
 		max = new ImageButton(this);
 		maxtrlp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
 		maxtrlp.setMargins((int)w/2, 0, 0, 0);
 		max.setLayoutParams(maxtrlp);
 		maxtrlp.gravity = Gravity.RIGHT;
 		max.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "max"));
 		tr.addView(max);
 		
 		mTl.addView(tr,new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Runs on the worker thread started in onCreate and only posts to playHandler.
	 */
	@Override
	public void run() {
		playHandler.sendEmptyMessage(0);
	}
	public void checkVersionForVideoResume() {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
			}else {
			}
		}
	}
	/**
	 * Five seconds after playback is requested, checks whether the video is actually playing. If
	 * it is, the "playing" event goes out through videoStartHandler. If it is not, the error text is
	 * shown, playback is stopped, and waitService closes the activity one second later.
	 */
	private void startService() {
		final Handler timerTask = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mVideoView.isPlaying()) {
					timerTask.removeMessages(0);
					videoStartHandler.sendEmptyMessage(0);
				}else {
					waitService();
					errorHandler.sendEmptyMessage(0);
                    mVideoView.stopPlayback();
                    mVideoView.suspend();
				}
			}
		};
		// The check runs 5000 ms after playback was requested.
		timerTask.postDelayed(runnable,5000);	
	}	
	/**
	 * Closes the activity 1000 ms after being called.
	 */
	private void waitService() {
		final Handler waitServiceHandler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				waitServiceHandler.removeMessages(0);
				ASVFSVideoView.this.finish();
			}
		};
		waitServiceHandler.postDelayed(r, 1000);
	}
	/**
	 * Re-reads the display, its size, the orientation and the scale so later margin math matches
	 * the current rotation.
	 */
	private void setDisplayWidthHeightOrientationScale_Values() {
		display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
	    height = display.getHeight();
		orientation = getResources().getConfiguration().orientation;
		scale = ASVUtils.getScale(width, height ,orientation);
	}
	/**
	 * Downloads the background image off the main thread and shows a crop of it when done.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				if(urls[0] != null) {
				URL url = new URL(urls[0]);
				// URL.getContent opens the resource, and the stream is decoded into the shared
				// bitmap field.
				bitmap = BitmapFactory.decodeStream((InputStream)url.getContent());
				// Content that is not an image decodes to null.
				if(bitmap != null) {
					mImageView.setMaxWidth((int)(bitmap.getWidth()*scale));
					mImageView.setMaxHeight((int)(bitmap.getHeight()*scale)); 
				}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On failure the field's earlier value is returned, null on the first download.
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
 			// Runs on the main thread; recomputes orientation, scale and w before cropping.
 			bitmap = result;
            if (result != null) {
            	orientation = ASVFSVideoView.this.getResources().getConfiguration().orientation;
				scale = ASVUtils.getScale(display.getWidth(), display.getHeight(), orientation);
                w = display.getWidth();
         		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
         			// Landscape images up to 480 px tall are used whole. Taller images lose their
         			// bottom 480 rows.
         			if(result.getHeight() <= 480) {
         			   croppedBmp = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight());					
         			}else {
         				croppedBmp = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight()-480);
         			}
         		}else{ 
       			    // Portrait crops drop the top 320 rows and the right 160 columns, so the image
       			    // must be wider than 160 and taller than 320.
       			    croppedBmp = Bitmap.createBitmap(result, 0, 320, result.getWidth()-160, result.getHeight()-320);		
         		}
         		mImageView.setImageBitmap(croppedBmp);
            }            	
		}
	}	
	/**
	 * Sensor callbacks arrive while listening is active but change nothing; layout follows
	 * onConfigurationChanged.
	 */
	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
	}
	@Override
	public void onLeftUp() {
	}
	@Override
	public void onRightUp() {
	}
	@Override
	public void onBottomUp() {	
	}
	@Override
	public void onTopUp() {
	}
	/**
	 * True when either portrait pad is missing or empty; callers then lock to landscape and use
	 * zero portrait margins.
	 */
	private boolean noVideoPortrait() {
		return (VideoLeftPadPortrait==null || VideoTopPadPortrait==null || VideoLeftPadPortrait.length()==0 || VideoTopPadPortrait.length()==0);
	}
}
