/*
 * Static helpers that build tracking-pixel URLs, escape text for URLs, read device and network
 * state, cache ad images, write logs and pass status codes to a listener. EventURLType and
 * EventURLAction combine fixed AdMap entries with a device id (the caller's or a hash from
 * getUniqueDeviceID and computeMD5), the escaped WebView user agent, a Gaussian random value and
 * the network type. Image caching runs from findURLFromHTML, gated by findImageAttribute, into
 * loadInCache, which downloads through getImageFromWeb; replaceUrl later swaps the found URLs for
 * cache paths. Shared state is the static userAgent, three toggles, the listener, and
 * ASVAdSubManager.mySQLiteAdapter, which checkcache and setLog create on demand and open and close
 * around each use. Several methods block on the network or the UI thread.
 */
package com.miveto.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.init.ASVAdSubManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASVUtils implements ASVConstant {

	/**
	 * Holds the escaped user agent from the most recent escapeUserAgent call; each call overwrites
	 * it for the whole process.
	 */
	static String userAgent;
	/**
	 * Set by cacheEnable, jsEnable and VideoDebugEnable; all three stay false until those are
	 * called.
	 */
	public static boolean cacheToggle = false;
	public static boolean jsToggle = false;
	public static boolean videoDebugToggle = false;
	/**
	 * Single process-wide listener stored by takeAdListner and read by adListenerStatus; null
	 * means status codes are dropped.
	 */
	private static ASVAdListener adl;

	/**
	 * Reads the WebView's default user agent, then runs four regex passes that replace matches of
	 * SLASH, SPACE, SEMICOLON and COMMA with %2F, %20, %3B and %2C in that order. A new WebView is
	 * built on each call.
	 */
	public static final String escapeUserAgent(final Context ctx, Activity act) {

		if(checkAndroid4Version()){
			// Off the UI thread (the script bridge's calls) the caller waits until the UI thread has
			// read the user agent.
			final CountDownLatch read = new CountDownLatch(1);
			// Activity.runOnUiThread runs the task at once when already on the UI thread, so the
			// latch is zero before await and the UI thread never waits on itself.
			act.runOnUiThread(new Runnable() {
				public void run() {
					final WebView mWebView = new WebView(ctx);
					userAgent = mWebView.getSettings().getUserAgentString();
					if(!checkAndroid4Version())
						mWebView.setVisibility(View.GONE);
					read.countDown();
				}
			});	
			// If the wait is interrupted, execution continues with whatever userAgent holds at
			// that moment, which may be a previous call's value.
			try {
				read.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			// Below API 14 the WebView is created directly on the calling thread.
			final WebView mWebView = new WebView(ctx);
			userAgent = mWebView.getSettings().getUserAgentString();
			if(!checkAndroid4Version())
				mWebView.setVisibility(View.GONE);
		}
		// Each pass reads the output of the previous one; the result is stored back in the shared
		// field and returned.
		Pattern pattern = Pattern.compile(SLASH, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%2F");

		pattern = Pattern.compile(SPACE, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%20");

		pattern = Pattern.compile(SEMICOLON, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%3B");

		pattern = Pattern.compile(COMMA, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%2C");

		return userAgent;
	}


	/**This method is make to escape %,#,',?,
	 * 
	 * @param ParseUrl
	 * @return  : String
	 */

	public static final String parseHTML(String ParseUrl) {

		// Passes run in this order, each on the previous result; a null ParseUrl throws when the
		// first matcher is built.
		Pattern pattern = Pattern.compile(PERCENT, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(ParseUrl);
		ParseUrl = matcher.replaceAll("%25");

		pattern = Pattern.compile(HASH, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(ParseUrl);
		ParseUrl = matcher.replaceAll("%23");

		pattern = Pattern.compile(QUOTE, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(ParseUrl);
		ParseUrl = matcher.replaceAll("%27");

		pattern = Pattern.compile(QUESTION, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(ParseUrl);
		ParseUrl = matcher.replaceAll("%3f");

		return ParseUrl;
	}
	/**
	 * This method check that String is null or empty
	 * @param str
	 * @return boolean value true or false
	 */

	public static boolean isNullOrEmpty(String str) {
		return (str == null || str.length()==0);
	}

	/**
	 * Builds the tracking URL for an interaction event (numeric) or an interaction id
	 * 
	 * @param event
	 * @param environment
	 * @param context
	 * @param act
	 * @param AdMap
	 * @return tracking URL
	 */
	public static String EventURLType(String event, String environment, Context context, Activity act, String[] AdMap){

		// AdMap is read by fixed index: 0 asrId, 1 creativeId, 2 oasId, 3 act, 4 siteId, 5 the
		// caller's device identifier, so it must hold at least six entries. Only oasId is mapped
		// from null to an empty string; other null entries appear as the text null in the URL.
		String deviceIdentifier =AdMap[5];
		String oasID;
		if(AdMap[2] == null)
			oasID = "";
		else
			oasID =AdMap[2];
		boolean isDeviceID = false ;

		// A supplied identifier is kept only if it has 8 to 256 letters, digits, underscores,
		// hyphens or dots; "abc" (too short) or "ab cd efgh" (spaces) is replaced by the
		// 32-character hash from getUniqueDeviceID.
		if((deviceIdentifier != null) && (deviceIdentifier.length() >= 8) && deviceIdentifier.matches("^[a-zA-Z0-9_\\-\\.]+$") && (deviceIdentifier.length() <= 256)){
			isDeviceID = true;
		}

		if(!isDeviceID) // if device identifier is null or not matching criteria then getUniqueDeviceID
			deviceIdentifier = getUniqueDeviceID(context);

		String URL;

		// A numeric event such as "42" is sent as interactionEvent=42, anything else such as
		// "close" as interactionId=close; both URLs otherwise carry the same parameters in the
		// same order.
		if(isNumeric(event)){
			// Each build calls escapeUserAgent, which creates a WebView and may wait for the UI
			// thread, and getGaussian, so _r differs between two URLs for the same event.
			URL = HTTP+environment+"/ads/event/track.gif?"+"interactionEvent="+event+"&oasId="+oasID+"&creativeId="+AdMap[1]+"&siteId="+AdMap[4]+"&act="+AdMap[3]+"&puid="+deviceIdentifier+"&asrId="+AdMap[0]+"&_r="+getGaussian()+"&userAgent="+escapeUserAgent(context, act)+
						"&wifi="+getNetWorkInfo(context)+"&client="+CLIENT+"&version="+VERSION;
		}else{
			URL = HTTP+environment+"/ads/event/track.gif?"+"interactionId="+event+"&oasId="+oasID+"&creativeId="+AdMap[1]+"&siteId="+AdMap[4]+"&act="+AdMap[3]+"&puid="+deviceIdentifier+"&asrId="+AdMap[0]+"&_r="+getGaussian()+"&userAgent="+escapeUserAgent(context, act)+
					"&wifi="+getNetWorkInfo(context)+"&client="+CLIENT+"&version="+VERSION;
		}

		return URL;
	}	

	/**
	 * Builds the tracking URL for an interaction event with an interaction id
	 * 
	 * @param interEventID, interID, environment, context, act, AdMap
	 * 
	 * @return tracking URL
	 */
	public static String EventURLAction(String interEventID, String interID, String environment, Context context, Activity act, String[] AdMap){

		String deviceIdentifier = AdMap[5];
		String oasID;

		if(AdMap[2] == null){
			oasID = "";
		}else{
			oasID = AdMap[2];
		}

		// Same identifier rule as EventURLType.
		if((deviceIdentifier == null) || (deviceIdentifier.length() < 8) || !deviceIdentifier.matches("^[a-zA-Z0-9_\\-\\.]+$") || (deviceIdentifier.length() > 256)){
			deviceIdentifier = getUniqueDeviceID(context);
		}

		// Unlike EventURLType, both event parameters are always sent, interactionEvent first, with
		// no numeric test on either value.
		String URL = HTTP+environment+"/ads/event/track.gif?"+"interactionEvent="+interEventID+"&interactionId="+interID+"&oasId="+oasID+"&creativeId="+AdMap[1]+"&siteId="+AdMap[4]+"&act="+AdMap[3]+"&puid="+deviceIdentifier+"&asrId="+AdMap[0]+"&_r="+getGaussian()+"&userAgent="+escapeUserAgent(context, act)+
						"&wifi="+getNetWorkInfo(context)+"&client="+CLIENT+"&version="+VERSION;
		return URL;
	}


	/**
	 * String.matches needs the whole string to fit: "-7" and "3.5" pass, while "abc", "" and "7-"
	 * do not; a null str throws.
	 */
	private static boolean isNumeric(String str){
		return str.matches("-?\\d+(.\\d+)?");  //match a number with optional '-' and decimal.
	}

	/**
	 * Replaces every <!-- adResponse --> marker in frameHTML with adResponse; the marker must
	 * match exactly, spaces included, and HTML with no marker comes back unchanged.
	 */
	public static String placeAdResponseValue(CharSequence frameHTML, String adResponse){

		String regex = "<!-- adResponse -->";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(frameHTML);
		StringBuffer sb = new StringBuffer(frameHTML.length());
		while (matcher.find()) {
			// quoteReplacement keeps $ and backslash in adResponse literal; without it "$1" would
			// be read as a group reference and throw, since the pattern has no groups.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(adResponse));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * nextGaussian has mean 0 and standard deviation 1, so the result has mean 10 and standard
	 * deviation 5: about 95% of values fall between 0 and 20, and negative values are possible.
	 */
	public static double getGaussian() {
		Random fRandom = new Random();
		double MEAN = 10.0f;
		double VARIANCE = 5.0f;
		return MEAN + fRandom.nextGaussian() * VARIANCE;
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, IPv4 or IPv6, passed
	 * through parseHTML; null when there is no such address or the interface list can't be read.
	 */
	public static String getLocalIpAddress(){
		try {
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						return ASVUtils.parseHTML(inetAddress.getHostAddress());
					}
				}
			}
		} catch (SocketException ex) {

		}
		return null;
	}

	/**
	 * Hashes the string with MD5 and writes each of the 16 digest bytes as two hex digits, giving
	 * 32 uppercase characters.
	 */
	public static String computeMD5(String strConvertToMD5) {
		/*-------------------------------------*/
		/* Compute MD5                         */
		/*-------------------------------------*/
		MessageDigest md5Message = null;
		try {
			md5Message = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md5Message.update(strConvertToMD5.getBytes(), 0, strConvertToMD5.length());
		byte[] p_md5Data = md5Message.digest();
		int byteValue;
		String strUniqueID = "";
		for (int i=0; i<p_md5Data.length; i++) {
			// Masking with 0xff turns a negative byte into 0-255; values up to 15 get a leading
			// zero so every byte gives two digits, e.g. 0x0a becomes "0A" after upper-casing and
			// 0xc3 becomes "C3".
			byteValue = p_md5Data[i] & 0xff;
			if (byteValue <= 15) strUniqueID += "0";
			strUniqueID += Integer.toHexString(byteValue);
		}
		return strUniqueID.toUpperCase();
	}


	/**
	 * Joins "35", thirteen digits that are each the length of a Build field modulo 10 (a BOARD of
	 * 12 characters gives 2), and ANDROID_ID, then hashes the result with computeMD5. The 32 hex
	 * characters always pass the identifier check in the event URL builders.
	 */
	public static String getUniqueDeviceID(Context context){
		String strDevIDShort = "35" +(Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10); 
		String strAndroidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		return computeMD5(strDevIDShort + strAndroidID);
	}


	/**
	 * Counts a network that is still connecting as online; with no active network it returns
	 * false.
	 */
	public static boolean isOnline(Context applicationContext) {
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}	

	/**
	 * Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected gives "1"; mobile
	 * alone gives "0" and neither gives "NoNetwork". Connecting counts as in use in both checks.
	 */
	public static String getNetWorkInfo(Context applicationContext){
		String wifiState;

		if(isUsingWiFi(applicationContext)){
			wifiState="1";
		}else if(isUsingMobileData(applicationContext)){
			wifiState="0";
		}else{
			wifiState="NoNetwork";
		}

		return wifiState;
	}

	/**
	 * getNetworkInfo by type returns null when the device lacks that network type, which counts as
	 * not in use.
	 */
	private static boolean isUsingWiFi(Context applicationContext) {
		ConnectivityManager connectivity = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}else if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTING) {
			return true ;
		}else{
			return false;
		}
	}

	private static boolean isUsingMobileData(Context applicationContext) {
		ConnectivityManager connectivity = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTING) {
			return true ;
		}else{
			return false;
		}
	}


	/**
	 * Splits str around the last token equal to ":[TimeRemaining]". The tokenizer also returns the
	 * spaces as tokens, so joining tokens rebuilds the original spacing.
	 */
	public static Map<String, String> getDurationString(String str) {
		Map<Integer, String> arrMap=new TreeMap<Integer, String>();
		Map<String, String> durationStringMap=new TreeMap<String, String>();
		int indexKey=0,position=0;
		StringTokenizer st = new StringTokenizer(str," ",true);
		StringBuilder strPart= new StringBuilder();
		while(st.hasMoreTokens()){
			String key=st.nextToken();
			if(":[TimeRemaining]".equals(key)){
				position=indexKey;
			}
			arrMap.put(indexKey, key);
			indexKey++;
		}
		// Example: "Ends in :[TimeRemaining] sec" gives the tokens Ends, space, in, space, marker,
		// space, sec; position is 4, so beforeTime is "Ends in " and afterTime is " sec".
		for(int i=0;i<position;i++){
			strPart.append(arrMap.get(i));
		}
		String partBegin=strPart.toString(); 
		strPart= new StringBuilder();
		// If the marker is missing, position stays 0, so beforeTime is empty and afterTime holds
		// every token after the first; an empty str gives two empty parts.
		for(int i=position+1;i<arrMap.size();i++)
		{
			strPart.append(arrMap.get(i));
		}
		String partEnd=strPart.toString();
		durationStringMap.put("beforeTime", partBegin);
		durationStringMap.put("afterTime", partEnd);
		// timeRemaining is always the marker text itself, not a time value.
		durationStringMap.put("timeRemaining", ":[TimeRemaining]");
		return durationStringMap;
	}

	/**
	 * Finds a drawable field by name through reflection on the R$drawable class under the
	 * application's package name; returns 0 when the class or field is missing or can't be read.
	 */
	public static int  getResourceID(Context context , String name) {
		int id = 0;
		try {
			Class<?> res = Class.forName(context.getPackageName() + ".R$drawable");
			Field field = res.getField(name);
			id = field.getInt(null);
		} catch (Exception e) {
		}
		return id;      
	}

	/**
	 * Scales against a 480x320 landscape or 320x480 portrait baseline, and any orientation other
	 * than landscape takes the portrait branch. Landscape 800x480 gives 480/320 = 1.5 from height;
	 * landscape 320x240 gives 320/480 = 0.67 from width; portrait 480x800 gives 480/320 = 1.5 from
	 * width; portrait 240x320 gives 320/480 = 0.67 from height.
	 */
	public static float getScale(int width,int height,int orientation)
	{
		float scalevalue;
		int standardHeight_LandscapeMode = 320;
		int standardWidth_LandscapeMode = 480;
		int standardHeight_PortraitMode = 480;
		int standardWidth_PortraitMode = 320;
		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			if (width>standardWidth_LandscapeMode){
				scalevalue = (float)height/(float)standardHeight_LandscapeMode ;
			}else{ 
				scalevalue = (float)width/(float)standardWidth_LandscapeMode ;						
			}  
		}		
		else{
			if (width>standardWidth_PortraitMode){
				scalevalue = (float)width/(float)standardWidth_PortraitMode;
			}else{ 
				scalevalue = (float)height/(float)standardHeight_PortraitMode;						
			} 
		}
		return  scalevalue;
	}

	/**
	 * This method saves ad listener
	 * @param adlistener
	 */
	public static final synchronized void takeAdListner(ASVAdListener adlistener){

		// Each call replaces the previous listener; passing null stops all callbacks.
		adl = adlistener ;

	}

	/**
	 * Maps status codes to listener callbacks: 100 to 103 are failures, 104 to 106 are fetch
	 * attempts, 107 is opened, 108 is click-through and 109 is closed. Any other code is reported
	 * as SERVERNOTREACHABLE, the same as 101. With no listener stored the call does nothing.
	 */
	public static void adListenerStatus(int statusCode){


		if(null!=adl){
			switch(statusCode){

			case 100:
				adl.failedToReceiveAd(resultCodeNOTONLINE);
				break;

			case 101:
				adl.failedToReceiveAd(resultCodeSERVERNOTREACHABLE);
				break;

			case 102:
				adl.failedToReceiveAd(resultCodeResponse);
				break;

			case 103:
				adl.failedToReceiveAd(resultCodeNOADs);
				break;

			case 104:
				adl.attemptingToFetchAd(resultCodeWORKING);
				break;

			case 105:
				adl.attemptingToFetchAd(resultCodeDISPLAY);
				break;

			case 106:
				adl.attemptingToFetchAd(resultCodeVIDEO);
				break;

			case 107:
				adl.adOpened(resultCodeOPENED);
				break;

			case 108:
				adl.userClickedThrough(resultCodeClicked); 
				break;

			case 109:
				adl.userClosedAd(resultCodeCLOSED);
				break;

			default:
				adl.failedToReceiveAd(resultCodeSERVERNOTREACHABLE);
				break;

			}

		}

	}
	
	
	/**
	 * This method download image from given url
	 * @param url
	 * @return Bitmap image
	 */
	
	public static Bitmap getImageFromWeb(String url) {
		URL imgURL = null;
		Bitmap bmp = null;
		try {
			// Blocks on the network, so it must run off the UI thread on Android versions that
			// forbid network access there. Returns null for a malformed URL, an I/O failure, or
			// data BitmapFactory can't decode.
			imgURL = new URL(url);
			InputStream in = (InputStream) imgURL.getContent();
			try {
				bmp = BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	
	/**
	 * This method collects image urls from <img> tags, but only if the image
	 * width and height found in the tags are both greater than 10.
	 * It also collects CSS url(...) values.
	 * 
	 * @param htmlData
	 * @return list of urls
	 */
	
	public static ArrayList<String> findURLFromHTML(String htmlData) {
		Pattern pattern;
		Matcher matcher;
		
		ArrayList<String> imgLists = new ArrayList<String>();
		// The size check covers the whole document, not each tag: if findImageAttribute fails, no
		// <img> URL is taken at all.
		boolean flag = findImageAttribute(htmlData);

		if (flag) {
			// Matches only tags written as <img src="..." with src first after a single space and
			// no whitespace in the URL.
			pattern = Pattern.compile("<img src=\"(\\S*)\"");
			matcher = pattern.matcher(htmlData);
			while (matcher.find()) {
				imgLists.add(matcher.group(1));
			}
		}
		
		// CSS url('...') or url("...") values are always collected, after the <img> ones;
		// duplicates are kept, which changes the count replaceUrl checks.
		pattern = Pattern.compile("url\\(['\"](\\S*)['\"]\\)");
		matcher = pattern.matcher(htmlData);
		while (matcher.find()) {
			imgLists.add(matcher.group(1));
		}
		
		return imgLists;
	}
	
	
	/**
	 * This method used for to determine that image is visible or not by finding <image> width and height attribute
	 * 
	 * @param htmlData
	 * @return
	 */
	
	public static boolean findImageAttribute(String htmlData) {
		int intWidth = 0, intHeight = 0;
		boolean flag = false;
		Pattern pattern;
		Matcher matcher;

		// Each loop keeps only its last match, so the last width and height attributes found
		// decide: width="5" followed by width="300" gives 300. A missing attribute leaves 0, and
		// the result is false.
		pattern = Pattern.compile("<img[^>]*width=\"([^\"]*)");
		matcher = pattern.matcher(htmlData);

		while (matcher.find()) {
			intWidth = getNotNullValue(matcher.group(1)); // group(1) contains width value ...
		}

		pattern = Pattern.compile("<img[^>]*height=\"([^\"]*)");
		matcher = pattern.matcher(htmlData);
		while (matcher.find()) {
			intHeight = getNotNullValue(matcher.group(1)); // group(1) contains height value ...
		}

		// Both values must exceed 10, so 11x11 passes while 1x1 or 10x200 does not.
		if (intHeight > 10 && intWidth > 10) {
			flag = true;
		}
		
		return flag;
	}
	
	/**
	 * This method cache files into cache directory
	 * @param context
	 * @param htmlData
	 */
	
	public static void loadInCache(Context context, String htmlData){
		
		Bitmap bmp;
		// Needs ASVAdSubManager.mySQLiteAdapter to exist already; checkcache and setLog create it,
		// but this method does not. URLs the adapter already knows are skipped, and a failed
		// download is skipped without a retry.
		ArrayList<String> imgLists = findURLFromHTML(htmlData);
		for (String imgSrc : imgLists) {
			if(!ASVAdSubManager.mySQLiteAdapter.isUrlExist(imgSrc)){
			bmp = getImageFromWeb(imgSrc);
				if(bmp!=null){
				ASVCacheStore.saveCacheFile(context, imgSrc, bmp);
				}
			}
		}
	}
	
	/**
	 * This method checks cache data
	 * @param ctx
	 */
	
	public static void checkcache(Context ctx){
		// The adapter is opened only around cleanCaches and closed afterwards, so other users of
		// the shared adapter must open it themselves.
		if (ASVAdSubManager.mySQLiteAdapter == null) 
			ASVAdSubManager.mySQLiteAdapter = new ASVSQLiteAdapter(ctx);
		ASVAdSubManager.mySQLiteAdapter.openToRead();
		ASVCacheStore.cleanCaches(ctx);
		ASVAdSubManager.mySQLiteAdapter.close();
	}
	
	/**
	 * This method replace remote url by cache url
	 * @param context
	 * @param htmlData
	 * @return
	 */
	
	public static String replaceUrl(Context context, String htmlData){
		
		ArrayList<String> webURLs= findURLFromHTML(htmlData);
		Pattern pattern; 
		Matcher matcher; 
		// Rewriting happens only when exactly two or three URLs were found; other counts return
		// the HTML unchanged. Each URL is matched as plain text.
		if(webURLs !=null && webURLs.size()==3){
    		// Later passes run on text already rewritten by earlier ones, and each cache path has
    		// its surrounding double quotes removed before use.
    		pattern = Pattern.compile(Pattern.quote(webURLs.get(0)));
    		matcher = pattern.matcher(htmlData);
    		htmlData=matcher.replaceAll(ASVUtils.stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(context, webURLs.get(0))));

    		pattern = Pattern.compile(Pattern.quote(webURLs.get(1)));
    		matcher = pattern.matcher(htmlData);
    		htmlData=matcher.replaceAll((ASVUtils.stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(context, webURLs.get(1)))));
    		
    		pattern = Pattern.compile(Pattern.quote(webURLs.get(2)));
    		matcher = pattern.matcher(htmlData);
    		htmlData=matcher.replaceAll((ASVUtils.stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(context, webURLs.get(2)))));       		
    	
    		
    	}else if(webURLs !=null && webURLs.size()==2){	
    		pattern = Pattern.compile(Pattern.quote(webURLs.get(0)));
    		matcher = pattern.matcher(htmlData);
    		htmlData=matcher.replaceAll(ASVUtils.stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(context, webURLs.get(0))));

    		pattern = Pattern.compile(Pattern.quote(webURLs.get(1)));
    		matcher = pattern.matcher(htmlData);
    		htmlData=matcher.replaceAll((ASVUtils.stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(context, webURLs.get(1)))));   
       	}
		
		return htmlData;
	}
	
	/**
	 * This method strips a leading and a trailing double quote from the given string, each if present
	 * @param str
	 * @return
	 */
	 
	public static String stripLeadingAndTrailingQuotes(String str) {
		// Removes at most one quote from each end: a lone quote character becomes an empty string,
		// a value wrapped in two quotes on each side keeps one on each side, and null is returned
		// as null.
		if (str!=null) {
			if (str.startsWith("\"")) {
				str = str.substring(1, str.length());
			}
			if (str.endsWith("\"")) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	/**
	 * This method activate the caching system
	 * 
	 *  @param Value
	 */
	
	public static void cacheEnable(String Value){
		// Only the exact, case-sensitive string "ON" enables; "on" or "OFF" disables, and a null
		// Value throws.
		if(Value.equals("ON")){
			cacheToggle = true;
		}else{
			cacheToggle = false;
		}		
	}
	
	/**
	 * This method activate the JS system
	 * 
	 *  @param Value
	 */
	
	public static void jsEnable(String Value){
		// Same rule as cacheEnable: only the exact string "ON" sets the flag.
		if(Value.equals("ON")){
			jsToggle = true;
		}else{
			jsToggle = false;
		}		
	}
	
	/**
	 * This method activate the videoDebug system
	 * 
	 *  @param Value
	 */
	
	public static void VideoDebugEnable(String Value){
		// Same rule as cacheEnable: only the exact string "ON" sets the flag.
		if(Value.equals("ON")){
			videoDebugToggle = true;
		}else{
			videoDebugToggle = false;
		}		
	}

	/**
	 * This method returns current date time
	 * @return
	 */
	
	private static String getCurrentDateTime() {
		// Android's DateFormat reads "kk" as the 24-hour clock (00-23) on every version, so morning
		// and afternoon times stay apart.
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
	}
	
	
	
	/**
	 * This method saves current data in sqlite database
	 * @param log
	 * @param ctx
	 */
	
	public static void setLog(String log, Context ctx) {
		// Creates the shared adapter on first use, then on every call opens it for writing,
		// inserts one row of timestamp and message, and closes it.
		if (ASVAdSubManager.mySQLiteAdapter == null) 
			ASVAdSubManager.mySQLiteAdapter = new ASVSQLiteAdapter(ctx);
		ASVAdSubManager.mySQLiteAdapter.openToWrite();
		ASVAdSubManager.mySQLiteAdapter.insert(getCurrentDateTime(),log);
		ASVAdSubManager.mySQLiteAdapter.close();
	}
	
	/**
	 * This method returns 0 if string is blank and also
	 * cast value of string into integer
	 * 
	 * @param propertyValue
	 * @return
	 */
		
	private static int getNotNullValue(String propertyValue) {
		int propertyVal;
		
		// A null value throws here. A unit or percent after the number is dropped, so "100%" and
		// "50px" give 100 and 50; a value with no leading digits maps to 0.
		propertyValue = propertyValue.trim().replaceAll("(?s)\\D.*", "");
		if (propertyValue.equals("")) {
			propertyVal = 0;
		} else {
			propertyVal = Integer.valueOf(propertyValue);
		}
		return propertyVal;
	}
	
	/**
	 * Returns 0 below API 8 (FROYO) and 1 from API 8 up.
	 */
	public static int checkSDKVersion(){

		
		final int sdkVersion = android.os.Build.VERSION.SDK_INT;

		if (sdkVersion < android.os.Build.VERSION_CODES.FROYO) {

			return 0;
		}
		else 
			return 1;

	}
	
	/**
	 * True from API 14 (ICE_CREAM_SANDWICH) up; escapeUserAgent uses it to choose the UI-thread
	 * path.
	 */
	public static boolean checkAndroid4Version() {
		boolean checkVersion = false;
		 
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 checkVersion = true;
		    } 
		 return checkVersion;   
	 }

	
	/**
	 * This method set orientation of landing pages based on integer string
	 * 
	 * @param Value, act
	*/
	
	public static void setOrientation(String Value, Activity act){
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		// The match is on the text "null", not a null reference, and a null Value throws. Values
		// other than "null" and "1" to "4" leave the orientation unchanged.
		if(Value.equals("null")){
			
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			
		}else if(Value.equals("1")){
			
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}else if(Value.equals("2")){
			
			// SENSOR_LANDSCAPE and REVERSE_LANDSCAPE exist from API 9 (GINGERBREAD); older devices
			// fall back to fixed landscape, so "2", "3" and "4" behave alike there.
			if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD){
	        	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	         } else{
	        	 act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	         }
			
		}else if(Value.equals("3")){
			
			if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD){
	        	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	         } else{
	        	 act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	         }
			
			
		}else if(Value.equals("4")){
			
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
	}
	
	public static String getDate(String Value) throws ParseException{
		// The input must be "yyyy-MM-dd HH:mm:ss" with no offset. A fixed -0400 is appended before
		// parsing, and the instant is formatted in the device's default zone with its offset. For
		// example, 12:00:00 read at -0400 comes out as 16:00:00 +0000 on a device at +0000, and
		// the date moves when the shift crosses midnight. Parse failures throw ParseException.
		Value = Value +" -0400";
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(TimeZone.getTimeZone(tz.getID()));
		date = sdf.parse(Value);
		return sdf.format(date);
	}


	/**
	 * Accepts exactly three single digits, each pair optionally separated by one dot or space:
	 * "1.2.3", "123" and "1 2.3" pass; "1.10.0" and "1..2.3" fail; a null Value throws.
	 */
	public static boolean isVersionValid(String Value){
		
		boolean isValid = false;
		String expression = "^\\d{1}[. ]?\\d{1}[. ]?\\d{1}$";
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(Value);
		if (matcher.matches()) {
			isValid = true;
		}
		
		return isValid;
	}
	
	/**
	 * Performs a blocking GET and returns the body with NEWLINECHAR appended after every line,
	 * including the last; an empty body gives an empty string. Only a 5-second read timeout is
	 * set, and an HTTP error status surfaces as an IOException from getInputStream, which is
	 * rethrown to the caller.
	 */
	public static String doHttpUrlConnectionAction(String desiredUrl) throws Exception
    {
       URL url = null;
       BufferedReader reader = null;
       StringBuilder stringBuilder = null;
        
       try
       {
           // create the HttpURLConnection
           url = new URL(desiredUrl);
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
           // just want to do an HTTP GET here
           connection.setRequestMethod(GET);
            
           // give it 5 seconds to respond
           connection.setReadTimeout(5*1000);
           connection.connect();
            
           // read the output from the server
           reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
           stringBuilder = new StringBuilder();

           String line = null;
           while ((line = reader.readLine()) != null)
           {
        	   stringBuilder.append(line + NEWLINECHAR);
           }
           return stringBuilder.toString();
       }
       catch (Exception e)
       {
           // the caller gets the real cause
           throw e;
       }
       finally
       {
           // close the reader; this can throw an exception too, so
           // wrap it in another try/catch block.
           if (reader != null)
           {
               // A failure while closing is only printed, so it never replaces the returned body
               // or an exception already being thrown.
               try
               {
                   reader.close();
               }
               catch (IOException ioe)
               {
                   ioe.printStackTrace();
               }
           }
       }
    }
	
}
