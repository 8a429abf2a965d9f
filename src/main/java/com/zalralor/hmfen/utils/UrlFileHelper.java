/*
 * Downloads one URL into a local file with HttpURLConnection and reports success as a boolean.
 * Only an HTTP 200 body is copied. Any other status or IOException is logged and gives false, and
 * the connection is disconnected in each case.
 */
package com.zalralor.hmfen.utils;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFileHelper {
    private static final String TAG = "UrlFileHelper";

    //下载url的内容到filePath，成功（HTTP 200）返回true
    public boolean getUrlFile(String url, String filePath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any other status, such as 404, returns before filePath is opened, so no file is
            // created.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + code + " : " + url);
                return false;
            }
            // try-with-resources closes both streams even when read or write throws. An
            // IOException mid-copy leaves whatever was already written at filePath and returns
            // false.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(filePath)) {
                byte[] bt = new byte[1024];
                int len;
                // read returns -1 at end of stream. Each pass writes only the len bytes actually
                // read into the 1024-byte buffer.
                while ((len = in.read(bt)) != -1) {
                    out.write(bt, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, url + " : " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
