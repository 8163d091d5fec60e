package com.miveto.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.utils.ASVAd;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVEnvironment;
import com.miveto.sdk.utils.ASVJSONUtils;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.videoview.ASVFSVideoView;
import com.miveto.sdk.webview.ASVFSWebView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/*
 ASVAdManager class implements the business logic of all ad formats to port JS and image banner in single SDK
 */
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class ASVAdManager implements ASVConstant, ASVAd {

    /**
     * Written by FireAsync on its background thread and read by getAds after onPostExecute.
     */
    private String result_res;
    private Context context;
    private Activity activity;
    private Map<String, String> apiRequestParams;
    private String envURL;
    /**
     * "0" is sent unless the request gives both width and height.
     */
    private String width = String.valueOf(0);
    private String height = String.valueOf(0);
    private FireAsync fireAsync;

    public ASVAdManager(Context ctx, Activity act) {

        context = ctx;
        activity = act;
        // Shares the static adapter with ASVAdSubManager; whichever class runs first creates it.
        if (ASVAdSubManager.mySQLiteAdapter == null) {

            ASVAdSubManager.mySQLiteAdapter = new ASVSQLiteAdapter(context);
        }
    }

    @Override
    public void setAdListener(ASVAdListener adsl) {

        ASVUtils.takeAdListner(adsl);
    }

    /**
     * Ad SDK initializer
     *
     * @param apiRequestString JSON string of api request parameters.
     */
    public void init(String apiRequestString) {


        //Proceed only when online with a request and a valid SDK version
        if (ASVUtils.isOnline(context)) {
            if ((apiRequestString != null) && (ASVUtils.isVersionValid(VERSION))) {

                try {
                    apiRequestParams = ASVJSONUtils.getJsonValues(apiRequestString);
                } catch (JSONException e1) {

                    e1.printStackTrace();
                    //A request that is not JSON is no request
                    ASVUtils.adListenerStatus(100);
                    // Returns before the timeout is posted, so the listener gets only 100.
                    return;
                }

                if (ASVUtils.isNullOrEmpty(apiRequestParams.get("env"))) {

                    envURL = "adserver.example";
                } else {

                    envURL = ASVEnvironment.takeAction(apiRequestParams.get("env"));
                }

                // Both must be present; one alone leaves both at "0".
                if (!ASVUtils.isNullOrEmpty(apiRequestParams.get("width")) && !ASVUtils.isNullOrEmpty(apiRequestParams.get("height"))) {

                    width = apiRequestParams.get("width");
                    height = apiRequestParams.get("height");
                }

                // jsToggle chooses the mobilejs endpoint with EXTENSIONJS over mobile with
                // EXTENSION; the query parameters are the same for both.
                if (ASVUtils.jsToggle) {

                    String url = HTTP + envURL + "/ads/mobilejs/" + apiRequestParams.get("siteId") + EXTENSIONJS + "&act=" + apiRequestParams.get("act")
                            + "&pos=" + apiRequestParams.get("pos") + "&frame=" + apiRequestParams.get("frame") + "&height=" + height
                            + "&width=" + width + "&seg=" + apiRequestParams.get("seg") + "&puid=" + getPuid() + "&_r=" + ASVUtils.getGaussian()
                            + "&client=" + CLIENT + "&version=" + VERSION + "&" + "userAgent=" + ASVUtils.escapeUserAgent(context, activity)
                            + "&display=" + ASVUtils.checkSDKVersion();

                    // wifi is always the last query parameter.
                    url = url + "&" + "wifi=" + ASVUtils.getNetWorkInfo(context);

                    fireAsync = new FireAsync();
                    fireAsync.execute(url);
                } else {

                    String url = HTTP + envURL + "/ads/mobile/" + apiRequestParams.get("siteId") + EXTENSION + "&act=" + apiRequestParams.get("act")
                            + "&pos=" + apiRequestParams.get("pos") + "&frame=" + apiRequestParams.get("frame") + "&height=" + height
                            + "&width=" + width + "&seg=" + apiRequestParams.get("seg") + "&puid=" + getPuid() + "&_r=" + ASVUtils.getGaussian()
                            + "&client=" + CLIENT + "&version=" + VERSION + "&" + "userAgent=" + ASVUtils.escapeUserAgent(context, activity)
                            + "&display=" + ASVUtils.checkSDKVersion();

                    url = url + "&" + "wifi=" + ASVUtils.getNetWorkInfo(context);

                    //Here a async task is created and user full url to fire on the endpoint is executed.
                    fireAsync = new FireAsync();
                    fireAsync.execute(url);
                }

                //Timer to wait for response
                timeoutHandler.postDelayed(responseTimeoutTask, 5000L);
            } else {

                //Missing request or invalid SDK version
                ASVUtils.adListenerStatus(100);
            }
        } else {

            //No network connection
            ASVUtils.adListenerStatus(100);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /*
    This method starts processing and displaying html or sdk as well javascript or image banner ad ready for display.
     */
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void getAds() throws JSONException {

        // A JSONException here propagates to onPostExecute, which reports 101.
        Map<String, String> apiResponseParams = ASVJSONUtils.getJsonValues(result_res);
        //You have valid response so start processing suitable ad depending upon your Ad format
        if (!Boolean.parseBoolean(apiResponseParams.get("response"))) {

            // The listener gets 103 before the no-ad event is fired; a failure firing that event
            // is only logged.
            try {

                //No Ad is available: notify the listener and fire the no-ad event
                ASVUtils.adListenerStatus(103);
                ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(NOAD, envURL, context, activity, setEventMapValue(apiResponseParams)));
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {

            //Controller to differentiate between video and non video placements to detect and pass control to the suitable ads processing controller.
            if (DISPLAY.equals(apiResponseParams.get("adFormat"))) {

                // Checks run in order: adFormat DISPLAY, then client "jssdk", then adFormat VIDEO.
                // A response matching none starts no activity and sends no status after 104.
                Intent dIntent = new Intent();
                dIntent.putExtra("sdkFrameStyle", apiResponseParams.get("sdkFrameStyle"));
                dIntent.putExtra("adResponse", apiResponseParams.get("adResponse"));
                dIntent.putExtra("envURL", envURL);
                dIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
                dIntent.putExtra("screenOrientation", apiResponseParams.get("screenOrientation"));

                dIntent.setClass(context, ASVFSWebView.class);
                //Ad responded and about to process
                ASVUtils.adListenerStatus(105);
                // The activity starts the screen; context only resolves the target class.
                activity.startActivity(dIntent);

            } else if ("jssdk".equals(apiResponseParams.get("client"))) {

                // Unlike the display case, no sdkFrameStyle is passed.
                Intent dIntent = new Intent();
                dIntent.putExtra("adResponse", apiResponseParams.get("adResponse"));
                dIntent.putExtra("envURL", envURL);
                dIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
                dIntent.putExtra("screenOrientation", apiResponseParams.get("screenOrientation"));

                dIntent.setClass(context, ASVFSWebView.class);
                //Ad responded and about to process
                ASVUtils.adListenerStatus(105);
                activity.startActivity(dIntent);

            } else if (VIDEO.equals(apiResponseParams.get("adFormat"))) {

                // Values are forwarded as the strings the response gave, null where a key is
                // missing.
                Intent fsvIntent = new Intent();
                fsvIntent.putExtra("adHeight", apiResponseParams.get("adHeight"));
                fsvIntent.putExtra("adTitle", apiResponseParams.get("adTitle"));
                fsvIntent.putExtra("BackgroundImageUrl", apiResponseParams.get("BackgroundImageUrl"));
                fsvIntent.putExtra("VideoTopPad", apiResponseParams.get("VideoTopPad"));
                fsvIntent.putExtra("VideoHeight", apiResponseParams.get("VideoHeight"));
                fsvIntent.putExtra("VideoLeftPad", apiResponseParams.get("VideoLeftPad"));
                fsvIntent.putExtra("VideoWidth", apiResponseParams.get("VideoWidth"));
                fsvIntent.putExtra("VideoTopPadPortrait", apiResponseParams.get("VideoTopPadPortrait"));
                fsvIntent.putExtra("VideoLeftPadPortrait", apiResponseParams.get("VideoLeftPadPortrait"));
                fsvIntent.putExtra("TapToWebUrl", apiResponseParams.get("TapToWebUrl"));
                fsvIntent.putExtra("AS_adTitle", apiResponseParams.get("AS_adTitle"));
                fsvIntent.putExtra("AndroidWiFiUrl", apiResponseParams.get("AndroidWiFiUrl"));
                fsvIntent.putExtra("Skippable", apiResponseParams.get("Skippable"));
                fsvIntent.putExtra("SkipCuePoint", apiResponseParams.get("SkipCuePoint"));
                fsvIntent.putExtra("Android3GUrl", apiResponseParams.get("Android3GUrl"));
                fsvIntent.putExtra("VideoStartUrl", apiResponseParams.get("VideoStartUrl"));
                fsvIntent.putExtra("Text", apiResponseParams.get("Text"));
                fsvIntent.putExtra("FontColor", apiResponseParams.get("FontColor"));
                fsvIntent.putExtra("FontPadding", apiResponseParams.get("FontPadding"));
                fsvIntent.putExtra("BackgroundHeight", apiResponseParams.get("BackgroundHeight"));
                fsvIntent.putExtra("Font", apiResponseParams.get("Font"));
                fsvIntent.putExtra("FontSize", apiResponseParams.get("FontSize"));
                fsvIntent.putExtra("BackgroundColor", apiResponseParams.get("BackgroundColor"));
                fsvIntent.putExtra("BackgroundOpacity", apiResponseParams.get("BackgroundOpacity"));
                fsvIntent.putExtra("VideoTimeout", apiResponseParams.get("VideoTimeout"));
                fsvIntent.putExtra("AdTimeout", apiResponseParams.get("AdTimeout"));
                fsvIntent.putExtra("envURL", envURL);
                fsvIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));

                fsvIntent.setClass(context, ASVFSVideoView.class);
                //Video ad responded and about to process
                ASVUtils.adListenerStatus(106);
                activity.startActivity(fsvIntent);
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /*
    Collects the event data (site, activity, ad ids and puid) as an array of values used to fire ad events, for example a click or a view.
     */
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String[] setEventMapValue(Map<String, String> apiResponseParams) {
        //Kept in the order that ASVUtils.EventURLType and EventURLAction read: asrId, creativeId, oasId, act, siteId, puid
        Map<String, String> eventMap = new LinkedHashMap<String, String>();
        // The keys are distinct, so the array always has six entries, null where a value is
        // missing.
        eventMap.put("asrId", apiResponseParams.get("asrId"));
        eventMap.put("creativeId", apiResponseParams.get("creativeId"));
        eventMap.put("oasId", apiResponseParams.get("oasId"));
        eventMap.put("act", apiRequestParams.get("act"));
        eventMap.put("siteId", apiRequestParams.get("siteId"));
        // This is the puid as given in the request, not the cleaned or device-derived value from
        // getPuid.
        eventMap.put("puid", apiRequestParams.get("puid"));

        return eventMap.values().toArray(new String[eventMap.size()]);
    }

    private String getPuid() {

        String puid;
        if (apiRequestParams.get("puid") != null) {

            // Whitespace is removed before the checks: " ab cd 12 34 " becomes "abcd1234", 8
            // characters, and is accepted; "abc 123" becomes "abc123", 6 characters, and the
            // device ID is used instead.
            puid = apiRequestParams.get("puid").replaceAll("\\s", "");
            //The given puid is used only if it has 8 to 256 letters, digits, '_', '-' or '.'
            if (!puid.equals("") && puid.length() >= 8 && puid.matches("^[a-zA-Z0-9_\\-\\.]+$") && puid.length() <= 256) {

                return puid;
            }
        }

        // Used when puid is missing or fails the checks.
        puid = ASVUtils.getUniqueDeviceID(context);
        return puid;
    }

    private class FireAsync extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            try {

                //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                /* here firing url on the endpoint to fetch a suitable ad where args[0] has the request url;
                   the raw response is kept for processing.
                 */
                ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

                if (args[0] != null) result_res = ASVUtils.doHttpUrlConnectionAction(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On an exception the field keeps what it held before, null on first use, and
            // onPostExecute treats that as the body.
            return result_res;

        }

        protected void onPostExecute(String result) {

            // Runnables posted with postDelayed carry what 0, so this drops the pending timeout
            // before any status is reported.
            timeoutHandler.removeMessages(0);
            try {
                if (!ASVUtils.isNullOrEmpty(result)) {
                    //Ad responded and about to process
                    ASVUtils.adListenerStatus(104);
                    getAds();
                } else {

                    //Error on response of ad
                    ASVUtils.adListenerStatus(102);
                }
            } catch (Exception e) {

                // Any exception while processing, malformed JSON included, is reported as 101.
                ASVUtils.adListenerStatus(101);

                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Created on the thread that constructs ASVAdManager; that thread must have a Looper, or the
     * Handler constructor throws.
     */
    Handler timeoutHandler = new Handler();
    private Runnable responseTimeoutTask = new Runnable() {
        public void run() {

            // cancel(true) interrupts the task, and a cancelled AsyncTask never runs
            // onPostExecute, so after a timeout only 101 reaches the listener.
            if (fireAsync != null) fireAsync.cancel(true);
            //With No response
            ASVUtils.adListenerStatus(101);
        }
    };
}
