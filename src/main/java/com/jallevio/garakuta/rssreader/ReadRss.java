/*
 * Fetches a feed with an HTTP GET on a new background thread and passes the parsed SyndFeed, or an
 * exception, to a Callback. ReadRSS gets each connection from openURL and checks 301 and 302
 * responses itself, then parses a 2xx body with the ROME feed parser. The callback runs on that
 * background thread, and the returned Thread lets a caller join it to wait for the outcome.
 */
package com.jallevio.garakuta.rssreader;

import android.util.Log;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//--------------------------------------------------------------------------
// RSS読み込み
//--------------------------------------------------------------------------
public class ReadRss {
    //--------------------------------------------------------------------------
    // 定数定義
    //--------------------------------------------------------------------------
    static final String TAG = "ReadRss";

    //--------------------------------------------------------------------------
    // public interface
    //--------------------------------------------------------------------------
    public interface Callback {
        /**
         * Both methods are called on the thread that ReadRSS starts, not on the caller's thread.
         */
        void onFinish(SyndFeed feed);
        void onError(Exception e);
    }

    /**
     * Prepares, but does not connect, a GET connection with no response caching; timeouts of 0
     * mean waiting without limit. Any failure, such as a malformed URL, is logged and gives null.
     */
    public static HttpURLConnection openURL(String url_path) {
        HttpURLConnection connection = null;
        URL url;

        try {
            url = new URL(url_path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            // HttpURLConnection follows redirects by itself only within one protocol, not between
            // http and https, so ReadRSS also handles 301 and 302.
            connection.setInstanceFollowRedirects(true);
        } catch (Exception e) {
            Log.e(TAG, "openURL error = " + e.getMessage());
            connection = null;
        }
        return connection;
    }

    public static Thread ReadRSS(final String url, final Callback back_proc) {
        Log.v(TAG, "ReadRSS >>");
        Log.v(TAG, "ReadRSS url = " + url);
        Thread _thread = new Thread(() -> {
            SyndFeed feed = null;
            InputStream stream = null;
            HttpURLConnection connection = null;
            SyndFeedInput in = null;
            int result = 0;
            String next_url = url;
            int limit = 0;
            do {
                try {
                    connection = openURL(next_url);
                    // If openURL returned null, this call throws, and the catch below reports it
                    // through onError.
                    connection.connect();
                    result = connection.getResponseCode();
                    // Statuses 200 to 300 end the loop with the connection still open for reading,
                    // since HTTP_MOVED_PERM is 301.
                    if ((result >= HttpURLConnection.HTTP_OK) && (result < HttpURLConnection.HTTP_MOVED_PERM)) {
                        break;
                    }
                    // リダイレクト先を辿る
                    if ((result == HttpURLConnection.HTTP_MOVED_PERM) || (result == HttpURLConnection.HTTP_MOVED_TEMP)) {
                        // The Location target becomes next_url and the old connection is released.
                        // Trace: a first 301 sets limit to 1, so one more request is made. A
                        // second 301 or 302 sets limit to 2, and the loop ends with that status,
                        // which the check below reports as an error.
                        next_url = connection.getHeaderField("Location");
                        connection.disconnect();
                        limit++;
                    } else {
                        // Any other status, such as 404, ends the loop and is reported below.
                        break;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "ReadRSS error = " + ex.getMessage());
                    back_proc.onError(ex);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return;
                }
            } while (limit < 2);

            try {
                Log.v(TAG, "ReadRSS get " + result);
                // Only 200 to 299 is parsed. XmlReader works out the character encoding from the
                // stream before the feed is built.
                if ((connection != null) && ((result >= HttpURLConnection.HTTP_OK) && (result < HttpURLConnection.HTTP_MULT_CHOICE))) {
                    stream = connection.getInputStream();
                    in = new SyndFeedInput();
                    feed = in.build(new XmlReader(stream));
                    back_proc.onFinish(feed);
                } else {
                    Exception e = new Exception("Can' connect url : http response = " + result);
                    back_proc.onError(e);
                }
            } catch (Exception ex) {
                Log.e(TAG, "ReadRSS error = " + ex.getMessage());
                back_proc.onError(ex);
            } finally {
                // finally必須で必ず解放する
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        // The thread is already running on return, so a caller only needs to join it to wait for
        // the callback.
        _thread.start();
        Log.v(TAG, "ReadRSS <<");
        return _thread;
    }
}
