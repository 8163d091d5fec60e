package com.miveto.sdk.init;

import android.content.Context;
import android.graphics.Bitmap;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.http.ASVClient;
import com.miveto.sdk.http.ASVResponseListener;
import com.miveto.sdk.utils.ASVAd;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVEnvironment;
import com.miveto.sdk.utils.ASVJSONUtils;
import com.miveto.sdk.utils.ASVUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/*
 ASVAdSubManager class implements the business logic of the SDK for image ad images persistence
 */
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class ASVAdSubManager implements ASVConstant, ASVAd, ASVResponseListener {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ASVAdSubManager INSTANCE = null;
    private static Context context;
    private String result;
    private HttpGet getRequest;
    private Timer timer;
    private String envURL;
    private Map<String, String> apiRequestParams;
    private ArrayList<String> imgUrl;
    /**
     * Public and static so ASVAdManager uses the same adapter; whichever class runs first creates
     * it.
     */
    public static ASVSQLiteAdapter mySQLiteAdapter;

    /**
     * SDK Constructor to store context and to create the database adapter if there is none yet.
     *
     * @param context
     */
    public ASVAdSubManager(final Context context) {

        // The context field is static, so every new instance replaces the context used by all
        // instances, INSTANCE included.
        this.context = context;

        if (mySQLiteAdapter == null) {

            mySQLiteAdapter = new ASVSQLiteAdapter(this.context);
        }
    }

    @Override
    public void setAdListener(ASVAdListener adsl) {

        ASVUtils.takeAdListner(adsl);
    }

    /**
     * ASVAdSDK initializer
     *
     * @param apiRequestString JSON string of api request parameters.
     */
    public void init(String apiRequestString) {


        // Without network or request nothing is fetched and the shared adapter is closed; the
        // field still holds the closed adapter, so the null checks elsewhere do not recreate it.
        if (ASVUtils.isOnline(context) && apiRequestString != null) {

            try {
                apiRequestParams = ASVJSONUtils.getJsonValues(apiRequestString);
            } catch (JSONException e1) {

                e1.printStackTrace();
                return;
            }

            // A missing or empty env falls back to the default host.
            if (ASVUtils.isNullOrEmpty(apiRequestParams.get("env"))) {

                envURL = "adserver.example";
            } else {

                envURL = ASVEnvironment.takeAction(apiRequestParams.get("env"));
            }

            String mobileSiteFrames = HTTP + envURL + "/ads/mobileSiteFrames?siteId=" + apiRequestParams.get("siteId") + "&client=" + CLIENT + "&version=" + VERSION;
            getRequest = new HttpGet(mobileSiteFrames);

            //A timer starts to wait for the image ads responses, then the request is sent
            startService();
            // The timer is started before sending so that a request that never answers is aborted
            // after 5 seconds.
            ASVClient.sendRequest(getRequest, this);
        } else {

            if (mySQLiteAdapter != null) mySQLiteAdapter.close();
        }
    }

    /**
     * Precondition: result holds the response body. A missing "response" or "adFrameImages" throws
     * JSONException, which onResponseReceived only logs; parseBoolean is true only for "true" in
     * any case, so any other value caches nothing.
     */
    public void cacheAdsImages() throws JSONException {

        JSONObject obj = new JSONObject(result);
        if (Boolean.parseBoolean(obj.getString("response"))) {

            imgUrl = new ArrayList<String>();

            JSONArray arr = obj.getJSONArray("adFrameImages");
            for (int i = 0; i < arr.length(); i++) {

                imgUrl.add(arr.getString(i));
            }

            //Start storing the image ad in cache
            caching(imgUrl);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /*
    starts firing image urls, if there is no cache file corresponding to the url then url is stored in the cache.
     */
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void caching(ArrayList<String> urlList) {

        //Create the database adapter if there is none yet.
        if (mySQLiteAdapter == null) {

            mySQLiteAdapter = new ASVSQLiteAdapter(context);
        }

        //Open the database for reading and, if that succeeds, also for writing.
        if (mySQLiteAdapter.openToRead() != null) {

            mySQLiteAdapter.openToWrite();
        }

        //Start getting urls and downloading images those urls are not already in the database
        for (final String url : urlList) {

            //here we check if the remote image url location exists in the database.
            if (!mySQLiteAdapter.isUrlExist(url)) {

                //Here we fire the url to an image and download the image file as bitmap.
                final Bitmap bmp = ASVUtils.getImageFromWeb(url);
                // Nothing is saved for a url whose download fails.
                if (bmp != null) {

                    //Here we try to cache downloaded url
                    ASVCacheStore.saveCacheFile(context, url, bmp);
                }
            }
        }
    }

    /**
     * Synchronized so that two threads passing the unguarded check in getInstance together still
     * create only one instance.
     */
    private synchronized static void createInstance(final Context ctx) {

        if (INSTANCE == null) {

            INSTANCE = new ASVAdSubManager(ctx);
        }
    }

    /**
     * Once INSTANCE exists, the ctx of later calls is not used here.
     */
    public static ASVAdSubManager getInstance(final Context ctx) {

        if (INSTANCE == null) createInstance(ctx);
        return INSTANCE;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /*
    Collects the event data (site, activity and ad ids) as an array of values used to fire ad events, for example a click or a view.
     */
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public String[] setEventMapValue(Map<String, String> apiResponseParams) {

        // Precondition: init must have parsed the request, else apiRequestParams is null. The five
        // values come out in HashMap iteration order, not in the order of the puts.
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("siteId", apiRequestParams.get("siteId"));
        eventMap.put("act", apiRequestParams.get("act"));
        eventMap.put("oasId", apiResponseParams.get("oasId"));
        eventMap.put("creativeId", apiResponseParams.get("creativeId"));
        eventMap.put("asrId", apiResponseParams.get("asrId"));

        return eventMap.values().toArray(new String[eventMap.size()]);
    }


    @Override
    public void onResponseReceived(HttpResponse httpResponse) {

        // Cancelled first so the 5 second abort cannot fire while the body is being read.
        timer.cancel();

        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream buffer = null;
        try {

            is = httpResponse.getEntity().getContent();
            bis = new BufferedInputStream(is);
            buffer = new ByteArrayOutputStream();

            // The body is read in 16 KiB chunks and decoded as UTF-8 only once complete, so a
            // multibyte character split across two chunks stays intact.
            final byte[] bytesRecvd = new byte[16384];
            int numRead;
            numRead = bis.read(bytesRecvd);
            while ((numRead != -1) && (numRead <= 16384)) {

                buffer.write(bytesRecvd, 0, numRead);
                numRead = bis.read(bytesRecvd);
            }
            if (numRead != -1) {
                buffer.write(bytesRecvd, 0, numRead);
            }
            result = bytesRecvd == null ? "" : new String(buffer.toByteArray(), "UTF-8");

            buffer.close();

        } catch (Exception e) {

            //A response that cannot be read is dropped
            result = null;
        } finally {

            try {
                if (bis != null) bis.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        try {

            // An empty or unread response caches nothing; parse failures are only logged.
            if (!ASVUtils.isNullOrEmpty(result)) cacheAdsImages();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void startService() {

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                // Aborting ends the pending request; cancelling stops the timer thread, since this
                // is its only task.
                getRequest.abort();
                timer.cancel();
            }
        };

        this.timer = new Timer();
        //The image ads request is aborted if no response arrives in time
        timer.schedule(timerTask, 5000);
    }
}
