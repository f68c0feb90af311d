/*
 * Runs stream-url extraction as a Runnable. extractUrl or updateYoutubeDl configures the instance,
 * and run then does the work on whatever thread executes it. In extraction mode, run calls
 * YouTubeUtility.findYouTubeUrl, whose result reaches the ExtractedUrl callback through an
 * adapter, and it reports null when that lookup throws. Setup helpers create app directories, copy
 * bundled binaries from assets into libs, unpack a bundled archive and mark its tools executable.
 * The Context is held in a static field, so every instance shares the one set by the latest
 * constructor call.
 */
package com.talrator.extractor;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import utils.AsynctaskCompleted;
import utils.Utils;

public class YoutubeDL implements Runnable {
	public static Context myContext;
	private String urlToDownload;
	ExtractedUrl callback;
	/**
	 * True after updateYoutubeDl; run then does nothing, and execCmd keeps every output line.
	 */
	private boolean update;
	/**
	 * When true, run uses video formats 22/18 and builds a watch-page url from an id; when false,
	 * it uses audio formats and the address the caller gave.
	 */
	private boolean extractVideo;
	/**
	 * Set by cancelExtraction; it stops execCmd's reading and suppresses run's failure callback.
	 */
	private boolean hasBeenCancelled = false;
	/**
	 * Adapter built by extractUrl that forwards findYouTubeUrl's result to callback; it stays null
	 * until extractUrl is called.
	 */
	private AsynctaskCompleted asynctaskCompleted;

	/**
	 * 
	 * @param cmd
	 *            needed to get download link
	 * @return String stdout
	 */
	private String execCmd(final String[] cmd) {
		StringBuilder sb = new StringBuilder();
		try {
			java.lang.ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			// The process runs in a fixed app data directory with stderr merged into stdout, so
			// error text arrives through the same stream.
			pb.directory(new File("/data/data/com.talrator.AndroidApp/"));
			Process process = pb.start();
			String s = new String();
			InputStream in = process.getInputStream();
			BufferedReader bR = new BufferedReader(new InputStreamReader(in));
			// Checked before each line; after cancellation, the output read so far is returned
			// without waiting for the process.
			while (hasBeenCancelled != true) {
				String tmp = bR.readLine();
				if (tmp == null) {
					bR.close();
					return s;
				}
				// Kept lines are joined with no separators, so two url lines become one string.
				if (tmp.startsWith("http") || update) {
					s += tmp;
				}
			}
			return s;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null means the process could not be started or read.
		return null;
	}

	/**
	 * Cancel extraction
	 */
	public void cancelExtraction() {
		hasBeenCancelled = true;
	}

	/**
	 * Copy a directory
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public static void copyDirectoryOneLocationToAnotherLocation(
			File sourceLocation, File targetLocation) throws IOException {

		// Recurses into subdirectories and creates each missing target directory; regular files
		// are copied byte for byte, overwriting existing targets.
		if (sourceLocation.isDirectory()) {

			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < sourceLocation.listFiles().length; i++) {

				copyDirectoryOneLocationToAnotherLocation(new File(
						sourceLocation, children[i]), new File(targetLocation,
						children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			Log.d("migrateFilesToSD","Copy:" + sourceLocation.getPath() + " to " + targetLocation.getPath());
		}
	}
	
	/**
	 * Delete all files in a path
	 * @param path
	 */
	public static void deleteFiles(String path) {
		File directory = new File(path);
		if(directory.exists() == true) {
			
			// Runs rm -r in a separate process without waiting for it, so the directory may still
			// exist when this returns; failures to start are ignored.
			String myCmd = "rm -r " + path;
			Runtime runtime = Runtime.getRuntime();
			try {
				 runtime.exec(myCmd);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Migrate all files from phone to SDCARD
	 */
	private void migrateFilesToSD() {
		// Moves TALRATOR/tmp from external storage into the directory that
		// Utils.GetRealExternalPath returns. This happens only when storage is mounted and the
		// source exists. The source is deleted only after the whole copy succeeds; a failed copy
		// is logged and leaves it in place.
		Boolean sdPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		String fromDirectoryPath = Environment.getExternalStorageDirectory() + "/TALRATOR/tmp";
		File fromDirectoryFile = new File(fromDirectoryPath);
		
		if(sdPresent && fromDirectoryFile.exists() == true) {
		
			String toDirectoryPath = Utils.GetRealExternalPath(myContext);
			File toDirectoryFile = new File(toDirectoryPath);
			toDirectoryFile.mkdirs();
			
			File toNewFolder = new File(fromDirectoryPath);
			if (toNewFolder.exists()) {
				try {
					copyDirectoryOneLocationToAnotherLocation(fromDirectoryFile, toDirectoryFile);
					deleteFiles(fromDirectoryPath);
				} catch (Exception e) {
					Log.d("migrateFilesToSD","Error:" + e.getMessage() + " - " + fromDirectoryPath + " > " + toDirectoryPath);
				}
			}
		}
	}

	/**
	 * Instantiate all elements needed
	 */
	private void instantiate() {
		
		// Directories come first because copyLib writes into libs, and copyLib must run before
		// copyFromZip, which unpacks libs/libpython.so. Permissions are set last so they also
		// cover files created by the unzip.
		createDirs();
		copyLib("libpython.so");
		copyLib("libyoutubedl.so");
		copyLib("extractor");
		copyLib("extractorvideo");
       	copyLib("updater");
       	
       	try{
			migrateFilesToSD();
		}catch(Exception e) {
			Log.d("migrateFilesToSD","Error:" + e.getMessage() + "\n" + e.getStackTrace());
		}
       	
		// The installed flag is set once and never cleared here.
		if (!PreferenceManager.getDefaultSharedPreferences(myContext).getBoolean("installed", false)) {

			PreferenceManager.getDefaultSharedPreferences(myContext).edit().putBoolean("installed", true).commit();

		}

		copyFromZip();

		setExecutablePermissions();
	}

	// backup url method
	public String sendFullFMTP(String codecs) {
		return null;
	}

	@Override
	public void run() {

		if (!update) {
			Log.v("youtube-dl-extractor", "RUN EXTRACTOR");
			String urlOutput = null;
			String codecs = "141/140/139/18";

			Log.v("codecs", codecs);
			// Stays true when findYouTubeUrl returns normally, because it has then already
			// delivered the url through asynctaskCompleted and run sends nothing more.
			boolean found_in_java = true; // FOUND IN JAVA PART ? YES or SECOND
											// PART (fallback) ?
			if (urlToDownload != null) {
				
				if(extractVideo) {
					try {
						codecs = "22/18";
						Log.d("castvideo","castvideostart");
						// Builds a watch-page address from the id; findYouTubeUrl adds the http
						// scheme.
						YouTubeUtility.findYouTubeUrl(myContext, "www.youtube.com/watch?v=" + urlToDownload,codecs, asynctaskCompleted);
									
					} catch (OutOfMemoryError oom) {
						
						found_in_java = false;
						
					} catch (Exception e) {
						
						found_in_java = false;
					}
					
					if (!found_in_java) {
						// sendFullFMTP returns null, so this path ends in callback(null) below.
						urlOutput = sendFullFMTP(codecs);
					}
				} else {
				
					try {
						// Here urlToDownload must already be a page address without a scheme.
						YouTubeUtility.findYouTubeUrl(myContext, urlToDownload,codecs, asynctaskCompleted);
										
					} catch (OutOfMemoryError oom) {
						
						found_in_java = false;
						
					} catch (Exception e) {
						
						found_in_java = false;
					}
					
					if (!found_in_java) {
						urlOutput = sendFullFMTP(codecs);
					}
				}
			}

			// Cancellation suppresses only the failure report; a url already delivered by
			// findYouTubeUrl is unaffected. When urlToDownload is null, found_in_java stays true
			// and no callback is made.
			if (!hasBeenCancelled) {
				if (!found_in_java && urlOutput != null && urlOutput.length() > 0) {
					callback.callback(urlOutput);
				} else if (!found_in_java) {
					// Extraction failed
					callback.callback(null);
				}
			}
		}
	}

	/**
	 * Call to launch extraction
	 * @param url
	 * @param c
	 */
	public void extractUrl(String url, ExtractedUrl c) {

		// Only configures the instance and clears any earlier update mode; extraction happens when
		// run executes afterwards.
		Log.v("url",url);
		update = false;
		urlToDownload = url;
		callback = c;
		asynctaskCompleted = new AsynctaskCompleted() {

			// Forwards the resolved url to the extraction callback
			@Override
			public void onTaskCompleted(String urlOutput, String title) {
				callback.callback(urlOutput);
			}
		};
	}

	/**
	 * Call to launch update of youtube-dl
	 * @param c
	 */
	public void updateYoutubeDl(ExtractedUrl c) {
		// While update is set, run does nothing, so this instance then performs no extraction.
		update = true;
		callback = c;
	}

	/**
	 * Constructor
	 * @param context
	 */
	public YoutubeDL(Context context) {
		
		// Replaces the static context shared by every instance.
		myContext = context;
		
	}
	
	/**
	 * Setter extractVideo
	 */
	public void extractVideo() {
		extractVideo = true;
	}
	
	/**
	 * Setter extractVideo
	 */
	public void stopExtractVideo() {
		extractVideo = false;
	}
	
	/**
	 * List all file in a directory
	 * @param directory
	 */
	private static void listDirectory(String directory) {
		Log.d("Files", "Path: " + directory);
		File f = new File(directory);
		if(f.exists() == true) {
			File[] files = f.listFiles();
		
			for (int i = 0; i < files.length; i++) {
				Log.d("Files", "FileName:" + files[i].getName());
			}
		}
	}

	private void copyFromZip() {
		Log.v("diff", "diff");

		// The rtmpdump binary serves as the marker that the archive was already unpacked; when it
		// exists, unpacking is skipped.
		if (!new File("/data/data/com.talrator.AndroidApp/files/python/bin/rtmpdump").exists()) {
			Log.i("CALL YOUTUBE", "Extracting ?");

			// libs/libpython.so is read as a zip archive and unpacked into the app data directory.
			// This path matches copyLib's target only when the package name is
			// com.talrator.AndroidApp.
			UnZipFolder("/data/data/com.talrator.AndroidApp/libs/libpython.so", "/data/data/com.talrator.AndroidApp/");

			// make python executable
			new File("/data/data/com.talrator.AndroidApp"+ "/files/python/bin/python").setExecutable(true, false);
			new File("/data/data/com.talrator.AndroidApp"+ "/files/python/bin/launcher").setExecutable(true, false);
			new File("/data/data/com.talrator.AndroidApp"+ "/files/python/bin/download").setExecutable(true, false);
			new File("/data/data/com.talrator.AndroidApp"+ "/files/python/bin/ffmpeg").setExecutable(true, false);
			new File("/data/data/com.talrator.AndroidApp"+ "/files/python/bin/rtmpdump").setExecutable(true, false);

		}
	}
	
	/**
	 * chmod on some files
	 */
	private void setExecutablePermissions() {
		// setExecutable(true, false) grants execute permission to all users, not just the owner.
		new File("/data/data/com.talrator.AndroidApp" + "/files/python/bin/python").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/files/python/bin/launcher").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/files/python/bin/download").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/files/python/bin/ffmpeg").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/files/python/bin/rtmpdump").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/libs/updater").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/libs/extractor").setExecutable(true, false);
		new File("/data/data/com.talrator.AndroidApp" + "/libs/extractorvideo").setExecutable(true,	false);
	}
	
	/**
	 * Create directories needed
	 */
	private void createDirs() {
		// Each directory is created only if missing; mkdir creates a single level, so the app data
		// directory must already exist.
		String base = ("/data/data/" + myContext.getPackageName());

		File curPath = new File(base + "/cache");
		if (!curPath.exists()) {
			curPath.mkdir();
		}

		curPath = new File(base + "/tmp");
		if (!curPath.exists()) {
			curPath.mkdir();
		}

		curPath = new File(base + "/extras");
		if (!curPath.exists()) {
			curPath.mkdir();
		}

		curPath = new File(base + "/files");
		if (!curPath.exists()) {
			curPath.mkdir();
		}

		curPath = new File(base + "/libs");
		if (!curPath.exists()) {
			curPath.mkdir();
		}

		curPath = new File(base + "/shared_prefs");
		if (!curPath.exists()) {
			curPath.mkdir();
		}

	}
	
	/**
	 * Copy library
	 * @param name
	 */
	private void copyLib(String name) {

		try {
			String dst = ("/data/data/" + myContext.getPackageName()
					+ "/libs/" + name);

			Log.i("EXTRACTOR", dst);

			File dstFile = new File(dst);
			// Existing files are never refreshed, and if a copy fails partway, the partial file
			// remains and later calls skip it.
			if (dstFile.exists() == false)
			{
				dstFile.createNewFile();

				// setExecutable(true) grants execute permission to the owner only, unlike the
				// grants to all users in setExecutablePermissions.
				dstFile.setExecutable(true);
				dstFile.setReadable(true);
				dstFile.setWritable(true);

				InputStream myInput = myContext.getAssets().open("libs/" + name);
				// Open the output file as the output stream
				OutputStream myOutput = new FileOutputStream(dst); 

				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				// Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
			} else
				Log.i("EXTRACTOR", "Already done");

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Extracts every entry of zipPath under outputDir. Returns 0 on success, -1 when the archive
	 * or an output file cannot be opened, and -2 on other I/O errors. Entries are written in
	 * archive order, and createNewFile creates no parent directories, so each file's folder must
	 * come from an earlier directory entry.
	 */
	public static int UnZipFolder(String zipPath, String outputDir) {

		Log.v("unzip",zipPath + " to " + outputDir);
		
		listDirectory("/data/data/com.talrator.AndroidApp/libs/");
		listDirectory("/data/data/com.talrator.AndroidApp/");
		listDirectory("/data/data/com.talrator.AndroidApp/files");
		listDirectory("/data/data/com.talrator.AndroidApp/files/python");
		listDirectory("/data/data/com.talrator.AndroidApp/files/python/bin");
		
		try {
			ZipInputStream zipInputStream = new ZipInputStream(
					new FileInputStream(zipPath));
			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				String zipEntryName = zipEntry.getName();

				if (zipEntry.isDirectory()) {

					// Directory entry names end with '/', which is stripped before the directory
					// and its parents are created.
					String name = zipEntryName.substring(0,
							zipEntryName.length() - 1);

					// Folder creation code...
					new File(outputDir + File.separator + name).mkdirs();
					continue;

				} else {

					File outputFile = new File(outputDir + File.separator
							+ zipEntryName);

					// Create file
					outputFile.createNewFile();

					FileOutputStream fileoutputstream = new FileOutputStream(
							outputFile);
					int readBytes = 0;
					byte[] buffer = new byte[1024];
					// Reads only the current entry's bytes; read returns -1 at the end of the
					// entry.
					while ((readBytes = zipInputStream.read(buffer)) != -1) {

						fileoutputstream.write(buffer, 0, readBytes);
						fileoutputstream.flush();
					}
					fileoutputstream.close();
				}
			}

			zipInputStream.close();

			return 0;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}

	}
}
