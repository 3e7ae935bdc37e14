package main.org.cocos2dx.functions;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url to a file. Runs on the caller's thread, so it must not be called on the UI
 * thread.
 */
public class FileDownload {
    public FileDownload(Context context) {
    }

    /**
     * GETs url and writes the body to path, making its folders. True only when the server answered
     * 200 and the whole body was saved.
     */
    public boolean urlDownloadToFile(Context context, String url, String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("FileDownload", url + " answered " + conn.getResponseCode());
                return false;
            }
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Log.e("FileDownload", "download of " + url + " failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
