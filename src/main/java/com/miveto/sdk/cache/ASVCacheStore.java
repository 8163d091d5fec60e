package com.miveto.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.utils.ASVUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps downloaded ad images as PNG files in the app's cache folder, each recorded by its
 * remote URL in the SDK's database.
 */
public class ASVCacheStore {

	/**
	 * The name is the MD5 of the whole URL, so a URL with a query gets a file of its own. The file
	 * is always PNG, whatever the source format was.
	 */
	private static File getFile(Context ctx, String url) {
		return new File(ctx.getCacheDir(), ASVUtils.computeMD5(url) + ".png");
	}

	public static void saveCacheFile(Context ctx, String url, Bitmap bitmap) {
		if (bitmap == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(getFile(ctx, url));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// The URL is recorded only once the file is written and closed. An IOException leaves
			// it unrecorded.
			ASVAdSubManager.mySQLiteAdapter.insertUrl(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the file:// URL of the cached copy of the given image.
	 */
	public static String getCacheFile(Context ctx, String url) {
		// Gives the path whether or not the file exists. Callers check the database or the file
		// first.
		return "file://" + getFile(ctx, url).getAbsolutePath();
	}

	/**
	 * Forgets each recorded URL whose file is gone, as Android empties cache folders on its own.
	 */
	public static void cleanCaches(Context ctx) {
		for (String url : ASVAdSubManager.mySQLiteAdapter.getUrls()) {
			if (!getFile(ctx, url).exists())
				ASVAdSubManager.mySQLiteAdapter.deleteUrl(url);
		}
	}
}
