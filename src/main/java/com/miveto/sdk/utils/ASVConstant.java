/*
 * Collects shared string and boolean constants for the SDK: status messages, host names, URL and
 * text separators, the HTTP method name, and event codes kept as strings. As interface fields they
 * are implicitly public, static and final, so any class implementing the interface can use them
 * unqualified.
 */
package com.miveto.sdk.utils;

public interface ASVConstant {

	public static final String CLIENT = "androidsdk" ;
	public static final String VERSION = "1.7.4" ;

	public static final boolean resultCodeCLOSED = true;
	public static final boolean resultCodeOPENED = true;
	/**
	 * The status messages below are display text and carry no code number.
	 */
	public static final String resultCodeDISPLAY = "Going to get Display Ads"; 
	public static final String resultCodeVIDEO   = "Going to get Video Ads";   
	public static final String resultCodeNOADs   = "Sorry! No Ads";  
	public static final String resultCodeWORKING = "Working to get Ads.";  
	public static final String resultCodeResponse = "Oops! Server Timeout or Response is empty";
	public static final String resultCodeNOTONLINE = "Your device is not online.";  
	public static final String resultCodeSERVERNOTREACHABLE = "Something is wrong with the server";  
	public static final boolean resultCodeClicked = true;
	/**
	 * Host names carry no scheme; HTTP holds it separately, and only the dev host includes a port,
	 * 8090.
	 */
	public static final String DEVURL = "api-dev.adsdk.example:8090";
	public static final String QAURL  = "activityqa.adsdk.example";
	public static final String STGURL = "activitystg.adsdk.example";
	public static final String PRODURL = "activity.adsdk.example";
	public static final String EMPTY_STRING = "";
	public static final String NEWLINECHAR = "\n";
	public static final String SLASH = "/";
	public static final String HASH = "#";
	public static final String PERCENT = "%";
	/**
	 * Holds a backslash before the question mark, so when passed as a regex, as String.split
	 * expects, it matches a literal question mark rather than acting as a quantifier.
	 */
	public static final String QUESTION = "\\?";
	public static final String HTTP = "http://" ;
	public static final String GET = "GET" ;
	public static final String VIDEO = "video";
	public static final String DISPLAY = "display";
	/**
	 * Both extensions end in a question mark, so a query string can follow directly.
	 */
	public static final String EXTENSION = ".mob?";
	public static final String EXTENSIONJS = ".mobjs?";
	public static final String SEMICOLON = ";";
	public static final String SPACE = " ";
	public static final String COMMA = ",";
	public static final String QUOTE = "'";
	public static final String errorLoadingMessage = "Error Loading Advertisement...";
	public static final String loadingMessage = "Loading Advertisement...";
	public static final String ERRORVIDEOTEXT = "There was a problem loading the video";
	public static final String LOADINGVIDEOTEXT = "Loading Video ...";
	
	/**
	 * Event codes are strings, not ints, so they concatenate directly into text; each value below
	 * is distinct.
	 */
	public static final String NOAD = "2";
	public static final String CLICKEDAD = "7";
	public static final String OPENAD = "6";
	public static final String CLOSEAD = "14";
	public static final String USER_TAPS_INLINE_VIDEO_MAXBUTTON = "26";
	public static final String USER_TAPS_FULLSCREEN_VIDEO_PLAYER = "28";
	public static final String USER_TAPS_INLINE_VIDEO_PLAYER = "27";
	public static final String USER_TAPS_INLINE_VIDEO_ADFRAME = "32";
	public static final String VIDEO_START = "17";
	public static final String VIDEO_MIDPOINT = "19";
	public static final String VIDEO_QUARTILE_1 = "18";
	public static final String VIDEO_QUARTILE_3 = "20";
	public static final String VIDEO_COMPLETE = "21";	
	public static final String SKIPAD = "31";
	public static final String USER_TAPS_CALENDAR_LINK = "33";
	public static final String USER_TAPS_PHOTO_LINK = "34";
}
