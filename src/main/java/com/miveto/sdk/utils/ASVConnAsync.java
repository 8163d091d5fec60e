/*
 * Sends one HTTP GET to a caller-supplied URL on an AsyncTask background thread, started from the
 * constructor, and reports nothing back. The constructor stores the URL in a field that the inner
 * task reads when it runs, so the field is assigned before execute is called.
 */
package com.miveto.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ASVConnAsync {

	String Url;
	Context ctx;
	
	public ASVConnAsync(String url)
	{
		Url = url;
		
		// Execute returns at once; the constructor does not wait for the request to finish or
		// fail.
		FireEvent event = new FireEvent();
		event.execute();
		
	}
	
	
	// Fire-and-forget GET request; the response body is read but not used.
	private class FireEvent extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			BufferedReader br = null;

			URL url = null;
			try
			{
                url = new URL(Url);
			} catch (Exception e1)
			{
				e1.printStackTrace();
				return null;
			}
			
			try
			{
                HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
                httpConn.setRequestMethod(ASVConstant.GET);
                // Only a 5000 ms read timeout is set; any failure lands in the catch below.
                httpConn.setReadTimeout(5000);
                httpConn.connect();
                br = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                        sb.append(line+ASVConstant.NEWLINECHAR);
                        
                }
                
			}catch(Exception ex)
			{
			     ex.printStackTrace();
			}
	        finally {
               // Still null when the connection failed before a reader was built, so the close
               // step is skipped.
               if (br != null) {
                    try {
                            br.close();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
                }
            }
			return null;
			
		}
		
	}
}
