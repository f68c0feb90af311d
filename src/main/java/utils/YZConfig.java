/*
 * Sets up the shared image loader with defaults that cache each picture both in memory and on
 * disc. Later display calls that pass no options of their own use these defaults.
 */
package utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class YZConfig {

	/**
	 * Configures the shared image loader: pictures are kept in memory and on disc.
	 */
	public static void initImgLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// Uses the application context, so a caller may pass an activity here.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
	}
}
