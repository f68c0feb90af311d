/*
 * Downloads one remote file into the app's offline folder on a background thread and reports the
 * saved path; static helpers size, clear and locate that folder. doInBackground calls
 * downloadFile, which follows HTTP redirects and one Google Drive metadata hop by rewriting link
 * and calling itself, then streams the final body into the named file. The fields link, file and
 * recursiveDrive carry state across those recursive calls. file ends non-null only when a large
 * enough body was written. onPostExecute then hands the path, or null, to the callbacks on the
 * main thread.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talrator.AndroidApp.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import model.Song;

import utils.Utils;

public class DownloadFileFromLink extends AsyncTask<Void, Void, Void> {
    /**
     * Receives the saved file path, or null when nothing was kept.
     */
    private ApiManager.OnResultCallback    callback;
    private ApiManager.OnResultCallback downloadOver;


    private String fileName;
    private File    file;
    private String link;
    private Song song;
    /**
     * Makes the Drive metadata step run at most once per task, so an already resolved link is not
     * resolved again.
     */
    private Boolean recursiveDrive;

    public Song getSong() {
        return song;
    }

    public DownloadFileFromLink(ApiManager.OnResultCallback dlOver, ApiManager.OnResultCallback cb,
                                String l, String name, Song s) {
        callback = cb;
        link = l;
        fileName = name;
        downloadOver = dlOver;
        recursiveDrive = false;
        song = s ;
    }

    /**
     * Runs on the main thread after doInBackground. callback gets file.toString() or null, and
     * downloadOver, when set, is then notified with null whatever the outcome.
     */
    @Override
    protected void onPostExecute(Void result) {
        Log.v("stackdownload", "dl est fini");
        if (callback != null && file != null) {
            callback.OnResult(file.toString());
        } else if (callback != null) {
            callback.OnResult(null);
        }
        if (downloadOver != null) {
            downloadOver.OnResult(null);
        }
    }

    /**
     * Depth-first delete: children go before their directory, because File.delete fails on a
     * non-empty directory. The folder passed in is removed too.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static void clearOfflineSongs() {
        File tmp = getFolder();
        if (tmp.exists()) {
            deleteRecursive(tmp);
        }
    }

    /**
     * Sums file lengths in bytes under dir, descending into subdirectories; a missing dir counts
     * as 0.
     */
    private static  long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for(int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if(fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                        result += fileList[i].length();

                }
            }
        }
        return result; // return the file size
    }

    /**
     * True when the offline folder leaves room under the cache_size preference (MB, default 512).
     * The folder size is truncated to whole MB and 4 MB is added: with 500 MB used, 504 < 512
     * passes; with 510 MB used, 514 fails. A stored -1 or 1 skips the check.
     */
    public  static boolean enoughSpace(Context context) {
        File tmp = getFolder();
        long sizeCache = dirSize(tmp) / 1024 / 1024;
        long maxSize = context.getSharedPreferences(
                "com.talrator.AndroidApp", Context.MODE_PRIVATE).getInt("cache_size",
                512);
        if (maxSize == -1 || maxSize == 1) {
            return true;
        }


        if ( sizeCache + 4 < maxSize) {
            return true;
        } else {
            return false;
        }
    }

    public static File getFolder() {
        String tmp = Utils.GetRealExternalPath(MyApplication.getAppContext());
        return new File(tmp);
    }

    /**
     * Maps a file name into the offline folder. One reserved name, compared case-insensitively,
     * yields null, which downloadFile treats as nothing to save.
     */
    public static File getPathFile(String str_file) {
        if (str_file.compareToIgnoreCase("null.yzk") == 0) {
            return null;
        }
        return new File(getFolder(), str_file);
    }

    /**
     * Reads the whole Drive metadata reply and returns the first https URL in it, but only if the
     * text mentions downloadUrl. Returns "" when it does not or when reading fails.
     */
    private String getDriveFile(HttpURLConnection c) {
        String ret = "";

        try {
            String json = "";
            InputStream str = c.getInputStream();
            byte[] bfr = new byte[1024];

            while (true) {
                int output = str.read(bfr);
                if (output <= 0) {
                    break;
                }

                String tmp_read = new String(bfr, 0, output);
                json += tmp_read;
            }

            if (json.contains("downloadUrl") == false) {
                return "";
            }
            int i = json.indexOf("https://");
            int i2 = json.indexOf("\"", i);

            ret = json.substring(i, i2);
            // Unescape the extracted URL
            Properties p = new Properties();
            StringReader reader = new StringReader("key="+ret);
            p.load(reader);
            ret = p.getProperty("key");
            Log.v("downloader", ret);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Fetches link and writes it to the file. Every caught failure leaves file null, so
     * onPostExecute reports null.
     */
    private void downloadFile() {
            boolean isGoogleVideo = false;

        try {
            // googlevideo links get ratebypass=yes appended once and are never redirected by hand;
            // a 3xx from them falls through to the body-copying step.
            if (link.contains("googlevideo.com")) {
                isGoogleVideo = true;
            }
            if (link.contains("googlevideo.com") && !link.contains("ratebypass=yes")) {
                link += "&ratebypass=yes";
            }
            Log.v("DOWNLOAD URL : ", "link = " + link);
            URL url = new URL(link);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Redirects are handled below so each new Location passes through the googlevideo and
            // Drive checks again on the recursive call.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            boolean redirect = false;

            int status = c.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    redirect = true;

                    Log.v("DOWNLOAD URL : ", "redirection");
                }
            }

            // Only 302 and 301 count as redirects. A missing Location header sets link to null,
            // which fails at the next call's contains check and lands in the NullPointerException
            // branch.
            if (redirect && !isGoogleVideo) {
                Log.v("downloader",
                        "Location is " + c.getHeaderField("Location"));
                link = c.getHeaderField("Location");
                downloadFile();
                return;
            }


            // Drive links are first resolved to their download URL. An empty result makes the next
            // call fail with MalformedURLException.
            if (recursiveDrive == false && link.contains("drive.google")) {
                recursiveDrive = true;
                link = getDriveFile(c);
                downloadFile();
                return;
            }
            file = getPathFile(fileName);
            if (file == null) {
                return;
            }
            // The file is created only after every redirect and Drive hop, so intermediate
            // responses never reach disk.
            FileOutputStream f = new FileOutputStream(file);

            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            int total = 0;
            // Copies in 1 KB chunks and counts the bytes for the size check below.
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
                total += len1;
            }
            f.close();
            in.close();
            c.disconnect();
            // Files of 100 KB or less are treated as failed downloads, and deleted
            if (total <= 102400) {
                file.delete();
                file = null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure mid-copy removes the partial file.
            if (file != null) file.delete();
            file = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            file = null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        downloadFile();
        return null;
    }
}
