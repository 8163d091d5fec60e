/*
 * Full-screen activity that shows one ad, whose HTML arrives in intent extras, in a WebView: a
 * plain WebView on Android 4 and later, an ASVCustomWebView before that. onCreate builds a loading
 * screen and a progress task, sends an open-ad tracking call, loads the HTML (through ASVUtils'
 * cache when enabled) and wires the script bridge's listeners to native actions: closing, video,
 * links, calendar data, saving a photo and launching apps. CustomWebViewClient hides the page when
 * loading starts and arms a 4-second timeout; onPageFinished cancels it and clears the static
 * flag, while a timeout shows an error view and closes the activity a second later. The static
 * flag and handlers are shared by every instance and are reset in onDestroy. Calendar details sent
 * by the script are only stored; they are inserted when the page later navigates to a "content:"
 * URL and the user confirms.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaScannerConnection;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Full-screen ad activity: shows the ad in a plain WebView on Android 4 and later
 * and in an ASVCustomWebView on older versions.
 */
public class ASVFSWebView extends Activity implements ASVConstant, View.OnTouchListener {

	/**
	 * Bridge exposed to the page's script; all its listeners are registered at the end of
	 * onCreate, so it must exist before then.
	 */
	private ASVJSInterface jsInterface = null;
	/**
	 * htmlAD is what actually gets loaded: adResponse as is, or wrapped with sdkFrameStyle by
	 * ASVUtils.placeAdResponseValue when a frame style was passed.
	 */
	private String htmlAD, adResponse, envURL, sdkFrameStyle;
	private Activity activity;
	private Context context;
	/**
	 * Exactly one of mWebView and cWebview is created in onCreate, chosen by
	 * ASVUtils.checkAndroid4Version; every later use repeats that same check to pick the live one.
	 */
	private ASVCustomWebView mWebView;
	/**
	 * Static, so shared by all instances: true means the page has not finished (or the timeout
	 * fired), false once onPageFinished ran; onDestroy sets it back to true.
	 */
	public static boolean flag = true;
	/**
	 * Taken from the "screenOrientation" extra and handed to ASVUtils.setOrientation before any
	 * view is built.
	 */
	public  String orientationValue=null;
	private WebView cWebview;
	/**
	 * The very object attached to cWebview inside rlwv; getWebView and onConfigurationChanged
	 * change its margins in place, and margins left from an earlier call stay when no size case
	 * matches.
	 */
	private RelativeLayout.LayoutParams rlWebView;
	private Display display;
	private int width, orientation;
	private FrameLayout.LayoutParams frameLayoutParams;
	/**
	 * Loading screen holding the loading text and the progress bar; hidden once the page finishes
	 * or the retained task already reached 100.
	 */
	private RelativeLayout rl;
	private ProgressBar bar = null;
	private TextView errorView,loadingView = null;

	/**
	 * Fake progress animation; handed over through onRetainNonConfigurationInstance so a recreated
	 * activity keeps the same count.
	 */
	private ProgressBarTask task = null;
	private VideoView mVideoView;
	/**
	 * Set only in onConfigurationChanged when mWebView reports a VideoView; onPause and onResume
	 * touch mVideoView only while this is true.
	 */
	private boolean bVideo;
	private RelativeLayout errorLayout;
	private RelativeLayout rlwv;
	private Uri eventsUri;
	private int rotation = 0;
	/**
	 * True when the ad's URL was found in the cache; onPageStarted then puts the loading screen in
	 * front.
	 */
	private boolean checkStatus = false;
	/**
	 * These calendar fields are filled by onAddToCalendar and read only when the user accepts the
	 * "content:" prompt in shouldOverrideUrlLoading.
	 */
	private String eventTitle  = null;
	private String location = null;
	private String description = null;
	private String startDate = null;
	private String endDate = null;
	private String alarms = null;
	private String hasAlarm = null;
	private String allDay = null;
	private String trackingURL = null;
	/**
	 * Passed along with envURL to every tracking URL builder, to ASVCustomWebView and to the video
	 * player.
	 */
	private String[] eventValue = null;
	private String calendarUriBase = null;
	/**
	 * Starts true and is set false after the first successful insert path, so one activity
	 * instance adds at most one calendar event.
	 */
	private boolean eventAlreadyAdded = true;
	/**
	 * alert_box asks about the calendar event; okDialog shows confirmations for both calendar and
	 * photo, and since both builders are reused, each setMessage or setPositiveButton replaces the
	 * earlier one.
	 */
	private AlertDialog.Builder alert_box,okDialog;
	private String adsAttachedImage;
	/**
	 * Photo downloaded by loadAdsImage; shown in the dialog and written to storage when Yes is
	 * pressed.
	 */
	private Bitmap bm;
	/**
	 * Copied from onAddToPhoto before the dialog is built, because getImageViewLO and the Yes
	 * handler read them.
	 */
	private String photo_HeadingMessage,photo_ConfirmationMessage,photo_YesButtonText,
	photo_NoButtonText,photo_BackgroundColor,photo_TrackingURL,photo_TextColor;
	private ImageView atpImageView = null;
	private String extStorageDirectory = null;
	private RelativeLayout.LayoutParams lpATPTable,mrlp,rlp,rlTv1;
	private TableRow.LayoutParams imgtrlp;
	private TableLayout tlDialog = null;
	private View horizontalLineView1,horizontalLineView2;
	private TextView textView = null;
	private Button No,Yes;
	/**
	 * One translucent dialog reused for every photo prompt; its content view is replaced each time
	 * and it is dismissed in onPause.
	 */
	private Dialog dialog;
	private String packageNameStr,classNameStr,appURLStr,browserURLStr;
	/**
	 * Kept between calls: if the package or class name is empty, the value from the previous app
	 * call (initially false) is used.
	 */
	private boolean intentAvailable = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; its static wasScreenOn is read in
	 * onPause and onResume.
	 */
	private ASVScreenReceiver screenReceiver;
	
	/**
	 * Callback method gets called when the activity is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any setContentView call, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity = this;
        display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        // Base context used for tracking URL builders and as the package context of the video
        // player intent.
        context = this.getBaseContext();
		alert_box = new AlertDialog.Builder(this);
		okDialog = new AlertDialog.Builder(this);
		dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ASVScreenReceiver();
		registerReceiver(screenReceiver, screenFilter);
		
		// With no extras every value stays null and is passed on as null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sdkFrameStyle = extras.getString("sdkFrameStyle");
			adResponse = extras.getString("adResponse");
			envURL = extras.getString("envURL");
			eventValue =  extras.getStringArray("eventValue");
			orientationValue = extras.getString("screenOrientation");
		}
		ASVUtils.setOrientation(orientationValue,this);

		rl = new RelativeLayout(this);
		// Horizontal bar drawn as a blue rounded rectangle clipped from the left, so a progress of
		// 40 out of the max of 100 fills 40% of its width.
		bar = new ProgressBar(this, null,android.R.attr.progressBarStyleHorizontal);		
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
				new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
		pgDrawable.getPaint().setColor(Color.BLUE);
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,ClipDrawable.HORIZONTAL);
		bar.setProgressDrawable(progress);
		bar.setMax(100);
		// The id must be set before getloadingTV runs, because the loading text is placed ABOVE
		// this id.
		bar.setId(1);		
		loadingView = new TextView(this);
		rl.addView(loadingView,getloadingTV());
		rl.addView(bar, getPBar(width));
	
		// After a rotation the retained task is reattached instead of restarted; at 100 the
		// loading screen is hidden right away.
		task = (ProgressBarTask) getLastNonConfigurationInstance();
		if (task == null) {
			task = new ProgressBarTask(this);
			task.execute();
		} else {
			task.attach(this);
			updateProgress(task.getProgress());
			if(task.getProgress() >= 100)
			{
				rl.setVisibility(View.GONE);
			}
		}
		
		// Error screen shown by loadingHandler when the page does not finish within the timeout.
		errorLayout = new RelativeLayout(this);
		errorLayout.setGravity(Gravity.CENTER);
		errorLayout.setBackgroundColor(Color.WHITE);
		errorView = new TextView(this);
		errorView.setText(errorLoadingMessage);
		errorView.setTextColor(Color.BLACK);
		errorLayout.addView(errorView);

		if (!ASVUtils.checkAndroid4Version()) {
			mWebView = new ASVCustomWebView(this,envURL,eventValue);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);		
			mWebView.clearCache(true);
			mWebView.setBackgroundDrawable(null);
		}
		else
		{
			rlwv = new RelativeLayout(this);
			cWebview = new WebView(this);
			rlwv.addView(cWebview, getWebView());
			cWebview.setBackgroundColor(Color.parseColor("#ffffff"));
			cWebview.getSettings().setJavaScriptEnabled(true);
			cWebview.setVerticalScrollBarEnabled(false);
			cWebview.setHorizontalScrollBarEnabled(false);
			// Returning true for ACTION_MOVE consumes drag events before the WebView sees them, so
			// the page cannot be scrolled; taps and other events still reach it.
			cWebview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});

		}
		// Both views use the same client, so link handling and the loading timeout behave the same
		// on every Android version.
		if (!ASVUtils.checkAndroid4Version()) {
			mWebView.setWebViewClient(new CustomWebViewClient());
		}
		else
		{
			cWebview.setWebViewClient(new CustomWebViewClient());
		}
		if (!ASVUtils.checkAndroid4Version()) {
			mWebView.setBackgroundColor(Color.WHITE);
		}
			/** Exposes the JavaScript interface to the ad content, only from Android 4.2 on, where
			 * script reaches no more than its @JavascriptInterface methods **/			
		if (!ASVUtils.checkAndroid4Version()) {
			jsInterface = new ASVJSInterface(mWebView);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				mWebView.addJavascriptInterface(jsInterface, "jsinterface");
		}
		else
		{
			jsInterface = new ASVJSInterface(cWebview);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				cWebview.addJavascriptInterface(jsInterface, "jsinterface");
		}
		// Any exception from tracking, caching or loading is only printed; the activity still sets
		// its content view afterwards.
		try 
		{
			/**This URLConnection will fire the Application ready Event which denotes SDK is ready too**/
			ASVUtils.adListenerStatus(107);		
			// The open-ad tracking call is made before loading, with status 107 passed to
			// ASVUtils.adListenerStatus just before it.
			ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(OPENAD, envURL,this.getBaseContext(),activity,eventValue));

			if (sdkFrameStyle != null) {
				htmlAD = ASVUtils.placeAdResponseValue(sdkFrameStyle, adResponse);
			} else {
				htmlAD = adResponse;
			}
			// ASVUtils.cacheToggle is read right after checkcache, which decides between the cache
			// path and a direct load.
			ASVUtils.checkcache(this.getApplicationContext());
			if(ASVUtils.cacheToggle)
			{	
					// Cache path: the URL that ASVUtils finds in the HTML is looked up; on a hit
					// the HTML is loaded with URLs rewritten by ASVUtils.replaceUrl and
					// checkStatus is set, on a miss the original HTML is loaded and then stored
					// with loadInCache.
					ASVAdSubManager.mySQLiteAdapter.openToRead();
					if(ASVAdSubManager.mySQLiteAdapter.isExist(ASVUtils.findURLFromHTML(htmlAD)))
					{	
						checkStatus = true;
						if(!ASVUtils.checkAndroid4Version())
							webViewLoadData(mWebView,ASVUtils.replaceUrl(this.getApplicationContext(),htmlAD));
						else
							webViewLoadData(cWebview,ASVUtils.replaceUrl(this.getApplicationContext(),htmlAD));	
					}
					else
					{
						if(!ASVUtils.checkAndroid4Version())
							webViewLoadData(mWebView,htmlAD);
						else
							webViewLoadData(cWebview,htmlAD);
						ASVAdSubManager.mySQLiteAdapter.openToWrite();
						ASVUtils.loadInCache(this.getApplicationContext(),htmlAD);
					}	
					if (ASVAdSubManager.mySQLiteAdapter != null)
					   ASVAdSubManager.mySQLiteAdapter.close();
			}
			else
			{
				ASVUtils.checkcache(this.getApplicationContext());
				if(!ASVUtils.checkAndroid4Version())
					webViewLoadData(mWebView,htmlAD);
				else
					webViewLoadData(cWebview,htmlAD);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Web view callbacks run on the main thread after onCreate returns, so onPageStarted and
		// onPageFinished can replace this content view later.
		if (!ASVUtils.checkAndroid4Version()) {
			setContentView(mWebView.getLayout());
		}
		else
			setContentView(rlwv);

		// Only the custom web view restores its saved state; the plain WebView always starts from
		// the freshly loaded HTML.
		if (savedInstanceState != null && !ASVUtils.checkAndroid4Version()) {
			mWebView.restoreState(savedInstanceState);
		}
		/** Listening for the jsListener's onExitApp  to exit the app**/
		jsInterface.setOnExitAppListener(new ASVOnExitAppListener() {
			@Override
			public void onAppExit() {
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLOSEAD, envURL, getBaseContext(), activity,eventValue));
					setResult(RESULT_FIRST_USER);
					finish();	
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		/** Listening for the jsListener's onPlayVideo to play the video**/
		jsInterface.setOnPlayVideoListener(new ASVOnPlayVideoListener() {
			@Override
			public void onPlayVideo(String videoPath) {
				try {
					if(videoPath.length() > 0 && videoPath != null)
					{
						// The video plays in ASVCustomVideoPlayer, which gets the same envURL and
						// eventValue for its own tracking.
						Intent dIntent = new Intent();
						dIntent.putExtra("envURL", envURL);
						dIntent.putExtra("eventValue", eventValue);
						dIntent.putExtra("videoPath", videoPath);
						dIntent.setClass(context, ASVCustomVideoPlayer.class);
						activity.startActivity(dIntent);
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		/** Listening for the jsListener's onActionButtonClick to report the action **/
		jsInterface.setOnActionButtonListener(new ASVOnActionButtonListener() {
			@Override
			public void onActionButtonClicked(String eventId,String adLabel) {
				try {
					// The action is reported only when a label is given; the result code is set
					// either way and the ad stays on screen.
					if (adLabel != null) {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLAction(eventId, adLabel, envURL, getBaseContext(), activity,eventValue));
					}
					setResult(RESULT_FIRST_USER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		/** Listening for the jsListener's onFrameTappedListener**/
		jsInterface.setOnFrameTappedListener(new ASVOnFrameTappedListener() {
			@Override
			public void onFrameTapped(String frameTappedUrl) {
				try {
					// An empty URL only sets the result code; otherwise any app that can view the
					// URL is started.
					if (frameTappedUrl.length() != 0) {
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(frameTappedUrl));
						startActivity(viewIntent);
					}
					setResult(RESULT_FIRST_USER);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		/** Listening for the jsListener's onAddToCalendarListener**/
		jsInterface.setOnAddToCalendarListener(new ASVOnAddToCalendarListener() {
			@Override
			public void onAddToCalendar(String calTitle,String calStartDate,
					String calEndDate, String calLocation,
					String calNotes, String calAlarm, String calAlarmStatus, String calIsAllDay,String calTrackURL) {
				try {
					// Nothing is inserted here; the values are kept for the "content:" prompt.
					// Empty or missing alarm values default to "15" minutes, hasAlarm "1" and
					// allDay "0".
					eventTitle = calTitle;
					startDate = ASVUtils.getDate(calStartDate);
					endDate = ASVUtils.getDate(calEndDate);
					location = calLocation;
					description = calNotes;
					trackingURL  = calTrackURL;
					if(calAlarm == null || calAlarm.length() == 0)
						alarms = "15";
					else
						alarms = calAlarm;

					if(calAlarmStatus == null || calAlarmStatus.length() == 0)
						hasAlarm = "1";
					else
						hasAlarm = calAlarmStatus;

					if(calIsAllDay == null || calIsAllDay.length() == 0)
						allDay = "0";
					else 
						allDay = calIsAllDay;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		/** Listening for the jsListener's onAddToPhotoListener**/
		jsInterface.setOnAddToPhotoListener(new ASVOnAddToPhotoListener() {
			@Override
			public void onAddToPhoto(String photoUrl,
					String headingMessage, String confirmationMessage, String yesButtonText, String noButtonText, String backgroundColor, String textColor, String trackURL) {
				// Stored first because getDialogView reads the texts and colors while building the
				// dialog.
				photo_HeadingMessage = headingMessage;
				photo_ConfirmationMessage = confirmationMessage;
				photo_YesButtonText = yesButtonText;
				photo_NoButtonText = noButtonText;
				photo_BackgroundColor = backgroundColor;
				photo_TrackingURL = trackURL;
				photo_TextColor = textColor;
				// The prompt appears only when the device is online and a photo path is given; the
				// path is prefixed with the HTTP constant.
				if (ASVUtils.isOnline(context) && photoUrl.length() > 0) {
					adsAttachedImage = HTTP+photoUrl;
					RelativeLayout rlATP = new RelativeLayout(ASVFSWebView.this);
					RelativeLayout.LayoutParams rllayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					rllayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					rlATP.setLayoutParams(rllayoutParams);

					// The color must be a string Color.parseColor accepts, such as "#RRGGBB" or
					// "#AARRGGBB"; without one a partly transparent black backdrop is used.
					if (photo_BackgroundColor != null && photo_BackgroundColor.length() > 0) {
						rlATP.setBackgroundColor(Color.parseColor(photo_BackgroundColor));
					} else {
                        rlATP.setBackgroundColor(0xAA000000);
					}
					ScrollView svATP = new ScrollView(ASVFSWebView.this);
					RelativeLayout.LayoutParams svlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					svlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					svATP.setLayoutParams(svlayoutParams);


					// getDialogView builds the table rows and replaces No and Yes with new
					// buttons, so the click listeners below, set after it, attach to the buttons
					// that are actually shown.
					tlDialog = new TableLayout(ASVFSWebView.this);
					No  = new Button(ASVFSWebView.this);
					Yes = new Button(ASVFSWebView.this);
					svATP.addView(tlDialog,getDialogView());
					rlATP.addView(svATP);
					dialog.setContentView(rlATP);

					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// A sample size of 1 decodes the photo at full resolution.
					bmOptions.inSampleSize = 1;
					if(!ASVUtils.isNullOrEmpty(adsAttachedImage)) {
						// atpImageView only exists after getDialogView, so that call must come
						// first; the download runs on the calling thread and yields null on
						// failure.
						bm = loadAdsImage(adsAttachedImage,bmOptions);
						atpImageView.setImageBitmap(bm);
					}
					No.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					Yes.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Writes bm as a PNG into the DCIM folder of external storage under a
							// name from ASVUtils.getGaussian, then asks the media scanner to index
							// it so it appears in the gallery; the PNG quality value has no effect
							// because PNG is lossless.
							extStorageDirectory = Environment.getExternalStorageDirectory().toString();	
							File file = new File(extStorageDirectory+"/DCIM", ASVUtils.getGaussian()+".PNG");					  
							OutputStream outStream = null;
							try {
								outStream = new FileOutputStream(file); 
								bm.compress(Bitmap.CompressFormat.PNG, 100,outStream);
								outStream.flush();
								String paths[] = new String[]{file.toString()};
								String mimeType[] = new String[]{"image/png"};
								MediaScannerConnection.scanFile(getBaseContext(),paths, mimeType, null);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {					   
								e.printStackTrace();
							} finally {
								try {
									if (outStream != null)
										outStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}


							// The confirmation and tracking steps below run even when writing the
							// file failed, since write errors are only printed.
							if(photo_ConfirmationMessage != null && photo_ConfirmationMessage.length() > 0)
								okDialog.setMessage(photo_ConfirmationMessage);
							else
								okDialog.setMessage("Ads image/attachment has been added to your gallery");

							try {
								// The photo tracking URL, if given, is prefixed with the HTTP
								// constant and called before the user-taps-photo event.
								if(photo_TrackingURL != null && photo_TrackingURL.length() != 0)
									ASVConnectionUtils.doHttpUrlConnectionAction(HTTP+photo_TrackingURL);
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(USER_TAPS_PHOTO_LINK, envURL, context, activity, eventValue));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Ok also dismisses the photo dialog, closing both at once.
							okDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInt, int which) {
									dialog.dismiss();
								}
							});
							okDialog.show();
						}
					});
					// Without a decoded bitmap the dialog is never shown, so a failed download
					// means no prompt.
					if (bm != null)
						dialog.show();
				}
			}
		});

		
		// Every branch of this callback finishes the activity after starting another one.
		jsInterface.setOnAppCallListener(new ASVOnAppCallListener() {
			@Override
			public void onCallAppOnDevice(String packageName,String className,String appURL, String browserURL) {
				
				packageNameStr = packageName;
				classNameStr = className;
				appURLStr = appURL;
				browserURLStr = browserURL;
				
				if(packageNameStr.length() > 0 && classNameStr.length() > 0)
				intentAvailable = isAppInstalled(packageNameStr);
				
				if(intentAvailable && appURLStr.length() > 0)
				{					
					if(appURLStr.startsWith("fb://"))
					{
						String s = appURLStr.substring(13);
						String facebookScheme = "fb://profile/"+s;
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
						startActivity(facebookIntent);
						finish();
					}
					else
					{
						// Other app URLs go straight to the named activity of the installed
						// package.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURLStr));	
						intent.setClassName(packageNameStr,classNameStr);
						startActivity(intent);	
						finish();
					}
				}
				else
				{
                    // When the app is missing or no app URL is given, the browser URL is opened
                    // with the HTTP constant prefixed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(HTTP+browserURLStr));
					startActivity(intent);	
					finish();	
				}

			}
		});

		
		/** Handler for handling the initial loading   **/
		loadingHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (flag) {
					rl.setVisibility(View.GONE);
					setContentView(errorLayout);
					errMsgService();
				}
				else {
					if(!ASVUtils.checkAndroid4Version())
						setContentView(mWebView.getLayout());
					else
						setContentView(rlwv);
				}
				startServiceHandler.removeMessages(0);
			}
		};

	}
	
	/**
	 * Builds the whole dialog table as a side effect through getImageViewLO, so it must run after
	 * tlDialog is created and the photo_ fields are set.
	 */
	private RelativeLayout.LayoutParams getDialogView()
	{
		lpATPTable = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);    
		lpATPTable.addRule(RelativeLayout.CENTER_IN_PARENT);
		getImageViewLO();
		return lpATPTable;
	}
	
	/**
	 * Fills tlDialog with six rows in order: photo, divider line, heading text, divider line, the
	 * No button and the Yes button.
	 */
	private void getImageViewLO()
	{
		float weightSum = 1;
		tlDialog.setWeightSum(weightSum);
		if (photo_BackgroundColor != null && photo_BackgroundColor.length() > 0) {
			tlDialog.setBackgroundColor(Color.parseColor(photo_BackgroundColor));
		} else {
			tlDialog.setBackgroundColor(Color.WHITE);
		}
		
		tlDialog.setGravity(Gravity.CENTER);
		tlDialog.setShrinkAllColumns(true);
		
		TableRow tr1 = new TableRow(this);
		TableRow.LayoutParams trlp1 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);   
	    trlp1.gravity = Gravity.CENTER;
		tr1.setLayoutParams(trlp1);
		atpImageView = new ImageView(this);
		// The image box is 800 by 800 pixels on Android 4 and later and 400 by 400 before,
		// whatever the screen size.
		if(ASVUtils.checkAndroid4Version()) {
			imgtrlp = new TableRow.LayoutParams(800, 800);
		}
		else {
			imgtrlp = new TableRow.LayoutParams(400, 400);
		}
		imgtrlp.gravity = Gravity.CENTER;
		atpImageView.setLayoutParams(imgtrlp);
		atpImageView.setPadding(20,20,20,20);
		atpImageView.setId(1);
		tr1.addView(atpImageView);
		
		TableRow tr2 = new TableRow(this);
		TableRow.LayoutParams trlp2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);   
	    trlp2.gravity = Gravity.CENTER;
		tr2.setLayoutParams(trlp2);
		horizontalLineView1 = new View(this);
		TableRow.LayoutParams view1Lp= new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,1);
		horizontalLineView1.setBackgroundColor(Color.rgb(51, 51, 51));
		horizontalLineView1.setLayoutParams(view1Lp);
		horizontalLineView1.setId(2);
		tr2.addView(horizontalLineView1);
	
			    
		TableRow tr3 = new TableRow(this);
		TableRow.LayoutParams trlp3 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);   
	    trlp2.gravity = Gravity.CENTER;
		tr2.setLayoutParams(trlp3);
		textView = new TextView(this);
		TableRow.LayoutParams textLp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(textLp);		
		// Each text and color falls back to a fixed default when the script sent nothing or an
		// empty string.
		if (photo_HeadingMessage != null && photo_HeadingMessage.length() > 0)
			textView.setText(photo_HeadingMessage);
		else
			textView.setText("The advertisement is attempting to add a photo  to your gallery. Would you like to add this photo?");
		textView.setTextSize(12);
		if (photo_TextColor != null && photo_TextColor.length() > 0) {
			textView.setTextColor(Color.parseColor(photo_TextColor));
		} else {
			textView.setTextColor(Color.BLACK);
		}
        textView.setPadding(10, 5, 10, 5);
        textView.setId(3);
		textView.setGravity(Gravity.CENTER);
		textView.setHorizontallyScrolling(false);
		tr3.addView(textView);
		
		TableRow tr4 = new TableRow(this);
		TableRow.LayoutParams trlp4 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);   
	    trlp2.gravity = Gravity.CENTER;
		tr2.setLayoutParams(trlp4);
		horizontalLineView2 = new View(this);
		TableRow.LayoutParams view2Lp= new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,1);
		horizontalLineView2.setBackgroundColor(Color.rgb(51, 51, 51));
		horizontalLineView2.setLayoutParams(view2Lp);
		horizontalLineView2.setId(2);
		tr4.addView(horizontalLineView2);
				
		TableRow tr5 = new TableRow(this);
		TableRow.LayoutParams trlp5 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);   
	    trlp5.gravity = Gravity.CENTER_VERTICAL;
		tr5.setLayoutParams(trlp5);
		No = new Button(this);

		TableRow.LayoutParams nobtnLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		No.setLayoutParams(nobtnLp);
		if (photo_NoButtonText != null && photo_NoButtonText.length() > 0) {
			No.setText(photo_NoButtonText);
		} else {
			No.setText("No");
		}

		tr5.addView(No);
		
		TableRow tr6 = new TableRow(this);
		TableRow.LayoutParams trlp6 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);   
	    trlp6.gravity = Gravity.CENTER_VERTICAL;
		tr6.setLayoutParams(trlp5);
		Yes = new Button(this);
				

		TableRow.LayoutParams yesbtnLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		Yes.setLayoutParams(yesbtnLp);

		if (photo_YesButtonText != null && photo_YesButtonText.length() > 0) {
			Yes.setText(photo_YesButtonText);
		} else {
			Yes.setText("Yes");
		}

		tr6.addView(Yes);
		
		tlDialog.addView(tr1,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
		tlDialog.addView(tr2,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
		tlDialog.addView(tr3,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
		tlDialog.addView(tr4,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
		tlDialog.addView(tr5,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
		tlDialog.addView(tr6,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Returns null when opening or reading the stream throws an IOException, or when the data
	 * cannot be decoded; the stream is closed in every case.
	 */
	private Bitmap loadAdsImage(String URL,BitmapFactory.Options options)
    {
		Bitmap bitmap = null;
		InputStream in = null;
		 try
		 {
			 in = ASVConnectionUtils.OpenHttpConnection(URL);			
			 bitmap = BitmapFactory.decodeStream(in, null, options);
		}catch(IOException e){
			
		}finally{
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	/**
	 * Besides returning fill-parent params, turns the loading screen white.
	 */
	public RelativeLayout.LayoutParams getmRL()
	{ 
		mrlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rl.setBackgroundColor(Color.WHITE);
		return mrlp; 
	}
	
	/**
	 * Centers the loading text above the progress bar, which needs bar's id set before this is
	 * called.
	 */
	public RelativeLayout.LayoutParams getloadingTV()
	{ 
		rlTv1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlTv1.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlTv1.addRule(RelativeLayout.ABOVE,bar.getId());
		loadingView.setText(loadingMessage);
		loadingView.setTextColor(Color.BLACK);
		loadingView.setVisibility(View.VISIBLE);
		return rlTv1; 
	}

	/**
	 * Maps common screen widths to a bar width 20 pixels narrower: 240 to 220, 320 to 300, 400 to
	 * 380, 480 to 460; any other width, such as 720, gets 600.
	 */
	public RelativeLayout.LayoutParams getPBar(int w)
	{ 
		if(w != 0)
		{
			switch (w) {
			case 240:
				rlp = new RelativeLayout.LayoutParams(
						220,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				break;
			case 320:
				rlp = new RelativeLayout.LayoutParams(
						300,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				break;
			case 400:
				rlp = new RelativeLayout.LayoutParams(
						380,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				break;
			case 480:
				rlp = new RelativeLayout.LayoutParams(
						460,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				break;

			default:
				rlp = new RelativeLayout.LayoutParams(
						600,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				break;
			}
		}
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		return rlp; 
	}

	/**
	 * Detaching stops the task from updating the old activity's bar; the new instance reattaches
	 * it in onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		task.detach();
		return (task);
	}
	/**
	 * Called on the main thread from ProgressBarTask.onProgressUpdate.
	 */
	void updateProgress(int progress) {
		bar.setProgress(progress);
	}

	/**
	 * Callback method gets called when the instance state gets saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/**
	 * Callback method gets called when there is a change in the display orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Width and height come from the current display; the orientation read here is what
		// ASVUtils.getScale uses.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		orientation = this.getResources().getConfiguration().orientation;
		final float scale = ASVUtils.getScale(width, height,orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Portrait screens larger than 320 by 480 get new layout: on Android 4 and later a 480
			// by 800 screen gets 5-pixel side margins and bigger screens a 60-pixel right margin.
			if (width > 320f && height > 480f) {
				frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				frameLayoutParams.gravity = Gravity.CENTER;
				if (ASVUtils.checkAndroid4Version()) {

					if (width == 480 && height == 800) {
						rlWebView.setMargins(5, 0, 5, 0);
					}
					if (width > 480 && height > 800) {
						rlWebView.setMargins(0, 0, 60, 0);
					}

					setContentView(rlwv);
				}
				else
					setContentView(mWebView.getLayout(),frameLayoutParams);
			}
			// The custom web view is told the new angle through the page's updateOrientation
			// function, and a video found in its video info is restarted and moved to its stored
			// seek position.
			if(!ASVUtils.checkAndroid4Version())
			{
				mWebView.loadUrl("javascript:updateOrientation(0);");
				if (mWebView.getVideoInfo().containsKey("vView")) {
					mVideoView = (VideoView) mWebView.getVideoInfo().get("vView");
					bVideo = true;
					mVideoView.start();							
					mVideoView.seekTo(mWebView.getSeekValue());	
				}
			}
		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape frame is 480 times the scale factor wide and full height; on Android 4 and
			// later 800 by 480 gets margins of 80 left and 10 top, 1196 by 720 gets 220 and 60,
			// and larger screens 300 and 60.
			if(width >= 480f && height > 320f )
			{

				frameLayoutParams = new FrameLayout.LayoutParams(
						(int) (480.0f * scale), height);
				frameLayoutParams.gravity = Gravity.CENTER;
				frameLayoutParams.setMargins(0,20, 0, 20);
				if (ASVUtils.checkAndroid4Version()) {

					if (width == 800 && height == 480) {
						rlWebView.setMargins(80, 10, 0, 0);
					}
					if (width == 1196 && height == 720) {
						rlWebView.setMargins(220, 60, 0, 0);
					}
					if (width > 1196 && height > 480) {
						rlWebView.setMargins(300, 60, 0, 0);
					}
					setContentView(rlwv);
				}
				else
					setContentView(mWebView.getLayout(),frameLayoutParams);
			}
			if(!ASVUtils.checkAndroid4Version())
			{
				mWebView.loadUrl("javascript:updateOrientation(90);");
				if (mWebView.getVideoInfo().containsKey("vView")) {
					mVideoView = (VideoView) mWebView.getVideoInfo().get("vView");
					bVideo = true;
					mVideoView.start();				
					mVideoView.seekTo(mWebView.getSeekValue());	
				}
			}

		}
	}
	
	/**
	 * Callback method gets called when the activity becomes visible
	 */
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	/**
	 * Callback method gets called when the activity comes to the foreground
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Video focus is restored only if the receiver saw the screen on and a video was found
		// during a rotation.
		if (ASVScreenReceiver.wasScreenOn && bVideo) {
			mVideoView.requestFocus();
		}
		if(!ASVUtils.checkAndroid4Version()) {
			mWebView.requestFocus();
			mWebView.invalidate();
		}

		
	}
	
	/**
	 * Callback method gets called when the activity leaves the foreground
	 */
	@Override
	protected  void onPause() {
		super.onPause();
		if (ASVScreenReceiver.wasScreenOn && bVideo) {
			mVideoView.pause();							
		}
		// The photo dialog is dismissed here so it is not left attached to a window that is going
		// away.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		
	}

	/**
	 * Callback method gets called when the activity gets destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must match the registration in onCreate; the adapter is closed in case the cache path
		// left it open.
		unregisterReceiver(screenReceiver);
		if (ASVAdSubManager.mySQLiteAdapter != null)
			ASVAdSubManager.mySQLiteAdapter.close();
		
		// Status 109 is passed to ASVUtils.adListenerStatus, then pending timeout and close
		// callbacks are dropped so they cannot act on this destroyed instance.
		ASVUtils.adListenerStatus(109);
		if (startServiceHandler != null)
			startServiceHandler.removeMessages(0);
		if (errMsgServiceHandler != null)
			errMsgServiceHandler.removeMessages(0);
		loadingHandler = null;
		errMsgHandler = null;
		// The static flag is reset so the next instance starts in the not-yet-loaded state.
		flag = true;
	}
	
	/**
	 * Callback method gets called when the activity is stopped
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(!ASVUtils.checkAndroid4Version())
		mWebView.stopLoading();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves a full-screen custom view of the custom web view and consumes the key;
		// otherwise it sends the close-ad event and finishes, and the key is still passed to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!ASVUtils.checkAndroid4Version() && mWebView.inCustomView())
			{
				mWebView.hideCustomView();
				return true;
			}
			else
			{
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLOSEAD, envURL, getBaseContext(),activity,eventValue));
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private final void webViewLoadData(WebView web,String html)
	{
		// A null base URL loads the HTML as about:blank, with UTF-8 text and no history URL.
		web.loadDataWithBaseURL(null,html, "text/html", "utf-8",null);
	}

	/**
	 * Closes the activity shortly after the error view has been shown
	 */
	private void errMsgService() {
		// Runs errMsgHandler after 1000 ms, which ends the activity a second after the error
		// screen appears.
		errMsgServiceHandler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				errMsgHandler.sendEmptyMessage(0);

			}
		};
		errMsgServiceHandler.postDelayed(r, 1000);
	}
	/**
	 * Centered wrap-content params for cWebview, with margins picked by exact pixel size for the
	 * current orientation, using the same table as onConfigurationChanged.
	 */
	private RelativeLayout.LayoutParams getWebView() {
		rlWebView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlWebView.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlWebView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlWebView.addRule(RelativeLayout.CENTER_VERTICAL);
		orientation = this.getResources().getConfiguration().orientation;
		Display display = getWindowManager().getDefaultDisplay();

		int wid = display.getWidth();
		int hei = display.getHeight();

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (wid == 800 && hei == 480) {
				rlWebView.setMargins(80, 10, 0, 0);
			}
			if (wid == 1196 && hei == 720) {
				rlWebView.setMargins(220, 60, 0, 0);
			}
			if (wid > 1196 && hei > 480) {
				rlWebView.setMargins(300, 60, 0, 0);
			}

		} else {
			if (wid == 480 && hei == 800) {
				rlWebView.setMargins(5, 0, 5, 0);
			}
			if (wid > 480 && hei > 800) {
				rlWebView.setMargins(0, 0, 60, 0);
			}

		}
		return rlWebView;

	}


	 Handler eHandler = new Handler();

	    private Runnable eUpdateTimeTask = new Runnable() {
			public void run() {
				finish();
			}
		};
		/**
		 * Created while the activity is constructed, so it posts to the main thread.
		 */
		Handler errMsgHandler = new Handler() {
			public void handleMessage(Message msg) {
				errMsgServiceHandler.removeMessages(0);
				finish();
			}
		};

		/**
		 * Static handlers are shared across instances; startServiceHandler is replaced on each
		 * page start.
		 */
		private static Handler errMsgServiceHandler;
		public static Handler loadingHandler ;
		private static Handler startServiceHandler;
		/**
		 * Animates progress without real loading data: 20 steps of 200 ms add 5 each, so the bar
		 * reaches 100 after about 4 seconds, the same span as the page timeout.
		 */
		static class ProgressBarTask extends AsyncTask<Void, Void, Void> {
			ASVFSWebView activity = null;
			int progress = 0;
			ProgressBarTask(ASVFSWebView activity) {
				attach(activity);
			}

			@Override
			protected Void doInBackground(Void... unused) {
				for (int i = 0; i < 20; i++) {
					SystemClock.sleep(200);
					publishProgress();
				}
				return (null);
			}

			@Override
			protected void onProgressUpdate(Void... unused) {
				// Steps published while detached are lost, so a task detached during three steps
				// ends at 85 instead of 100.
				if (activity != null) {
					progress += 5;
					activity.updateProgress(progress);
				}
			}

			@Override
			protected void onPostExecute(Void unused) {
			}

			void detach() {
				activity = null;
			}

			void attach(ASVFSWebView activity) {
				this.activity = activity;
			}

			int getProgress() {
				return (progress);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
		
		/**
		 * WebViewClient that hands links and special URL schemes to other apps and tracks the loading state
		 */
		private class CustomWebViewClient extends WebViewClient {

			@Override
			public void onLoadResource(WebView view, String url) 
			{
				// Records the display rotation on every resource load, using getOrientation up to
				// API 7 and getRotation from API 8.
				display = getWindowManager().getDefaultDisplay();
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
					rotation = display.getOrientation();
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					rotation = display.getRotation();
			}

			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean defReturn = false;
				if(url.startsWith(HTTP) || url.startsWith("https://"))
				{		
					defReturn = true; 
					try {
						// Web links also pass status 108 to ASVUtils.adListenerStatus and open
						// outside the ad.
						ASVUtils.adListenerStatus(108);						
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url))
							);
				}
				else if (url.startsWith("mailto:"))
				{
					defReturn = true;
					// The mailto fields are copied into a send intent; after that the page is
					// reloaded.
					MailTo mt = MailTo.parse(url);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_CC, mt.getCc());
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					startActivity(i);
					try {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}
					view.reload();
				}
				else if (url.startsWith("tel:"))
				{
					defReturn = true;
					Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(i);
					try {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				else if (url.startsWith("sms:"))
				{
					defReturn = true;
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					i.putExtra("compose_mode", true);
					startActivity(i);
					try {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(url.startsWith("market://"))
				{
					defReturn = true;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					try {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(url.startsWith("geo:"))
				{
					defReturn = true;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					try {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				else if(url.startsWith("vnd.youtube:"))
				{
					defReturn = true;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					try {
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(CLICKEDAD, envURL, context, activity, eventValue));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(url.startsWith("content:"))
				{
					defReturn = true;
					// A "content:" URL only triggers the prompt; the event data comes from the
					// fields stored by onAddToCalendar, not from the URL.
					alert_box.setTitle("Add Calendar Event Confirmation");
					alert_box.setMessage("The advertisement would like to add an event to your calendar.  Would you like to add this event?");				
					alert_box.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// Inserts only when both dates were stored and no event was added yet;
							// otherwise Yes just closes the prompt.
							if (eventAlreadyAdded && startDate != null && endDate != null) {
		
								// From API 8 the calendar provider authority differs from the
								// older one, so both the events URI and the reminders base follow
								// the SDK version.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
								{
									eventsUri = Uri.parse("content://com.android.calendar/events");
									calendarUriBase = "content://com.android.calendar/";
								}
								else
								{ 
									eventsUri = Uri.parse("content://calendar/events");
									calendarUriBase = "content://calendar/";
								}	
								ContentValues values = new ContentValues();
								values.put("calendar_id", 1);
								values.put("title", eventTitle); 
								values.put("description", description); 
								values.put("eventLocation", location); 
								if(ASVUtils.checkAndroid4Version())
								{
								values.put("eventTimezone", Time.getCurrentTimezone());
								}
								try {
									// Stored dates must match "yyyy-MM-dd HH:mm:ss"; on a
									// ParseException dtstart and dtend are left out of the row.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Date ds = null;
									Date de = null;
									if(startDate != null)
										ds = sdf.parse(startDate);
									if(endDate != null)
										de = sdf.parse(endDate);
									values.put("dtstart",ds.getTime());
									values.put("dtend",de.getTime());
								} catch (ParseException e) {
									e.printStackTrace();
								} 
								
								values.put("allDay", allDay);
								values.put("hasAlarm",hasAlarm);


								Uri eventURI = getContentResolver().insert(eventsUri, values);
								// A reminder row is added only when the insert returned a URI; its
								// last path segment is the new event id and the minutes come from
								// alarms, "15" by default.
								if (eventURI != null) {
									Uri REMINDERS_URI = Uri.parse(calendarUriBase + "reminders"); 
									ContentValues values1 = new ContentValues();
									values1.put("event_id", Long.parseLong(eventURI.getLastPathSegment()));
									values1.put("method", 1);
									values1.put("minutes", alarms);
									getContentResolver().insert(REMINDERS_URI, values1);
}
								try {
									if(trackingURL != null && trackingURL.length() != 0)
										ASVConnectionUtils.doHttpUrlConnectionAction(HTTP+trackingURL);
									ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(USER_TAPS_CALENDAR_LINK, envURL, context, activity, eventValue));
								} catch (Exception e) {
									e.printStackTrace();
								}
								okDialog.setMessage("The event has been added to your calendar");					
								okDialog.setPositiveButton(android.R.string.ok, null).create();
								okDialog.show();
								// Set last, so a failed insert still counts as added and blocks
								// another try.
								eventAlreadyAdded = false;
							}
						}
		         });
				 
				 // No does nothing beyond the dialog closing itself.
				 alert_box.setNegativeButton("No",new DialogInterface.OnClickListener() {
					 	@Override
						public void onClick(DialogInterface dialog, int which) {

					}
				 });
				 alert_box.show();

				}
				return defReturn;
			}


			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
					
				// The page stays invisible until onPageFinished; the timeout starts now, and for
				// cached ads the loading screen is shown in front.
				view.setVisibility(View.INVISIBLE);										
				startService();
				if(checkStatus)
					setContentView(rl, getmRL());

				}
				
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the loading screen, restores the web content, drops the pending timeout
				// and marks loading as done through the static flag.
				rl.setVisibility(View.GONE);	
				if(!ASVUtils.checkAndroid4Version())
					setContentView(mWebView.getLayout());
				else
					setContentView(rlwv);
				startServiceHandler.removeMessages(0);
				view.setVisibility(View.VISIBLE);
					flag = false;
				}

			/**
			 * Replaces the timeout handler and posts a runnable that, after 4000 ms, sets flag and
			 * messages loadingHandler, which then shows the error screen unless the page finished
			 * first.
			 */
			public void startService() {
		        if (startServiceHandler != null)
		            startServiceHandler.removeMessages(0);
		        startServiceHandler = new Handler();
		        Runnable startRun = new Runnable() {
		            public void run() {
		                flag = true;
		                loadingHandler.sendEmptyMessage(0);
		            }
		        };
		        startServiceHandler.postDelayed(startRun, 4000);
		    }
			
		}
		private boolean isAppInstalled(String packageName) {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is mapped to false.
			PackageManager pm = getPackageManager();
			boolean installed = false;
			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
			return installed;
		}

}
