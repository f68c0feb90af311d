package utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import model.Song;

public class Utils {

	/**
	 * The title part of "Artist - Title", without the text in brackets such as "(Official Video)".
	 * Without a " - " the whole string is the title.
	 */
	public static String GetSongTitleFromString(String fullTitle) {
		if (fullTitle == null)
			return null;
		int dash = fullTitle.indexOf(" - ");
		String title = dash < 0 ? fullTitle : fullTitle.substring(dash + 3);
		String stripped = title.replaceAll("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]", "").trim();
		return stripped.isEmpty() ? title.trim() : stripped;
	}

	/**
	 * The artist part of "Artist - Title", or "" when there is no " - ".
	 */
	public static String GetArtistNameFromString(String fullTitle) {
		if (fullTitle == null)
			return "";
		int dash = fullTitle.indexOf(" - ");
		return dash < 0 ? "" : fullTitle.substring(0, dash).trim();
	}

	/**
	 * The folder of the offline songs and of the database, created if needed. It ends with a
	 * separator.
	 */
	public static String GetRealExternalPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * Downloads the picture at the url and sets it, blurred, on the image view.
	 */
	public static class SetBitmapBackground extends AsyncTask<String, Void, Bitmap> {
		private Activity activity;
		private ImageView imageView;

		public SetBitmapBackground(Activity activity, ImageView imageView) {
			this.activity = activity;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return getBitmapFromUri(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (image == null || imageView == null || activity == null || activity.isFinishing())
				return;
			try {
				try {
					imageView.setImageBitmap(fastblur(image, 18));
				} catch (OutOfMemoryError e) {
					imageView.setImageBitmap(fastblur(
							Bitmap.createScaledBitmap(image, image.getWidth() / 4, image.getHeight() / 4, false), 18));
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Downloads and decodes a picture. Null on any failure.
	 */
	public static Bitmap getBitmapFromUri(String uri) {
		try {
			InputStream in = new URL(uri).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A blurred copy of the bitmap: a horizontal then a vertical box blur of the given radius,
	 * each run twice.
	 */
	public static Bitmap fastblur(Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pix, tmp, w, h, 1, w, radius);
			boxBlur(tmp, pix, h, w, w, 1, radius);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Blurs lines of len pixels, step apart inside a line and lineStep apart between lines.
	private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			int div = radius * 2 + 1;
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int p = in[base + Math.min(i + radius + 1, len - 1) * step];
				int q = in[base + Math.max(i - radius, 0) * step];
				a += (p >>> 24) - (q >>> 24);
				r += ((p >> 16) & 0xff) - ((q >> 16) & 0xff);
				g += ((p >> 8) & 0xff) - ((q >> 8) & 0xff);
				b += (p & 0xff) - (q & 0xff);
			}
		}
	}

	/**
	 * The banner of the screen, the adView its layout holds; callers hide it for VIP users.
	 */
	public static AdView getAdMobView(Activity activity) {
		return (AdView) activity.findViewById(R.id.adView);
	}

	/**
	 * True when Google Play services is not installed or is disabled on the device.
	 */
	public static boolean isGooglePlayServicesDisabled(Context context) {
		try {
			return !context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/**
	 * True when the app was installed by the Amazon Appstore.
	 */
	public static boolean isAppOnTheAmazonStore(Context context) {
		try {
			return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static String UCFirst(String s) {
		if (s == null || s.isEmpty())
			return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * The file name of a path, without its extension.
	 */
	public static String removeExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Pads the list by the height of the mini player while it is shown.
	 */
	public static void setBottomPadding(Application application, ListView list) {
		MyApplication app = (MyApplication) application;
		if (app.getShowingBottomBar())
			list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), app.bottomBarHeight);
	}

	/**
	 * The songs in a shuffled order, as a new list.
	 */
	public static ArrayList<Song> createIntelliMix(ArrayList<Song> songs) {
		ArrayList<Song> mix = new ArrayList<Song>(songs);
		Collections.shuffle(mix);
		return mix;
	}
}
