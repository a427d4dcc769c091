/*
 * Fetches a web page over HTTP and scans its link tags, either collecting every advertised RSS or
 * Atom feed or picking the first favicon link. Both public methods take the same path: connect,
 * follow a 301 by calling themselves on the Location header, return null on any other non-200
 * status, decode the body with the charset from Content-Type, parse it with Jsoup, and walk the
 * link elements in document order. Both block on network I/O, so on Android they must run off the
 * main thread.
 */
package com.jallevio.garakuta.rssreader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.MediaType;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FindRss {
    static final String TAG = "FindRss";

    // HTMLからRSSとAtomのフィードを取得する
    public static ArrayList<FeedEntity> GetFeedUrl(String web_url) {

        Log.v(TAG, "GetFeedUrl >>");

        // The result is null for a status other than 200 or 301. It is this list, possibly empty,
        // when fetching or parsing throws, because the catch only logs. Otherwise it holds one
        // entry per matching link.
        ArrayList<FeedEntity> entities = new ArrayList<>();

        HttpURLConnection con = null;

        try {
            StringBuilder sb = new StringBuilder();

            String line;

            URL url = new URL(web_url);
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            // getResponseCode waits for the response headers; the body is read below only for
            // status 200.
            int status = con.getResponseCode();

            // リダイレクトの場合
            if (status == HttpURLConnection.HTTP_MOVED_PERM) {
                String new_url = con.getHeaderField("Location");
                Log.v(TAG, "GetFeedUrl new url = " + new_url);
                // The redirect is followed through recursion with a new connection, and the
                // finally block still disconnects this one afterwards. Other 3xx codes such as 302
                // fall into the error branch. A missing Location header makes new URL fail in the
                // inner call, and its catch turns that into an empty list.
                return GetFeedUrl(new_url);
            }

            // エラーなら抜ける
            if (status != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                Log.v(TAG, "GetFeedUrl << status = " + status);
                return null;
            }

            InputStream is = con.getInputStream();
            Charset encoding = charsetOf(con);
            InputStreamReader isr;
            if (encoding != null) {
                isr = new InputStreamReader(is, encoding);
            } else {
                // With no charset in Content-Type the body is decoded as UTF-8.
                isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            }

            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with nothing between them;
                // text split across two lines ends up fused.
                sb.append(line);
            }
            br.close();
            isr.close();
            is.close();

            // 取得したHTMLを解析
            org.jsoup.nodes.Document doc = Jsoup.parse(sb.toString());

            // linkを取得
            Elements el = doc.getElementsByTag("link");
            Log.v(TAG, "GetFeedUrl elements count = " + el.size());

            // linkの個数だけループ
            for (int i = 0; i < el.size(); i++) {
                Element link = el.get(i);
                Log.v(TAG, String.format("GetFeedUrl [%d] element = %s", i, link.toString()));

                // 属性記述を確認
                String rel = link.attr("rel");
                String type = link.attr("type");

                // RSS or Atomなのかチェック
                if ("alternate".equals(rel)
                        && ("application/rss+xml".equals(type)
                        || "application/atom+xml".equals(type))) {
                    // A link counts as a feed only when rel is exactly "alternate" and type is
                    // exactly one of the two feed MIME types; the comparison is case-sensitive, so
                    // rel="Alternate" is skipped.
                    FeedEntity ent = new FeedEntity();
                    ent.Title = link.attr("title");
                    ent.type = type;
                    // The href is stored as written, so a relative path such as /feed.xml is not
                    // resolved against web_url.
                    ent.feedUrl = link.attr("href");
                    entities.add(ent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "GetFeedUrl " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        Log.v(TAG, "GetFeedUrl <<");

        return entities;
    }

    // The charset that the Content-Type header names, or null when it names none or an unknown one.
    private static Charset charsetOf(HttpURLConnection con) {
        // MediaType.parse gives null for a header it cannot parse, which also leads to null here.
        MediaType type = con.getContentType() == null ? null : MediaType.parse(con.getContentType());
        return type == null ? null : type.charset();
    }

    // フィード情報
    public static class FeedEntity {
        /**
         * Title comes from the link's title attribute, and type is whichever of the two feed MIME
         * types matched.
         */
        public String Title;
        public String feedUrl;
        public String type;
    }

    // faviconの候補を取得する
    public static FaviconEntity GetFaviconUrl(String web_url) {

        Log.v(TAG, "GetFaviconUrl >>");

        // Stays null unless an icon link is found, so null covers no icon link, a non-200 status
        // and any exception alike.
        FaviconEntity entity = null;

        HttpURLConnection con = null;
        try {
            StringBuilder sb = new StringBuilder();

            String line;

            URL url = new URL(web_url);
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            int status = con.getResponseCode();

            // リダイレクトの場合
            if (status == HttpURLConnection.HTTP_MOVED_PERM) {
                String new_url = con.getHeaderField("Location");
                Log.v(TAG, "GetFaviconUrl new url = " + new_url);
                return GetFaviconUrl(new_url);
            }

            // エラーなら抜ける
            if (status != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                Log.v(TAG, "GetFaviconUrl << status = " + status);
                return null;
            }

            InputStream is = con.getInputStream();
            Charset encoding = charsetOf(con);
            InputStreamReader isr;
            if (encoding != null) {
                isr = new InputStreamReader(is, encoding);
            } else {
                isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            }

            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            isr.close();
            is.close();

            // 取得したHTMLを解析
            org.jsoup.nodes.Document doc = Jsoup.parse(sb.toString());

            // linkを取得
            Elements el = doc.getElementsByTag("link");
            Log.v(TAG, "GetFaviconUrl elements count = " + el.size());

            // linkの個数だけループ
            for (int i = 0; i < el.size(); i++) {
                Element link = el.get(i);
                Log.v(TAG, String.format("GetFaviconUrl [%d] element = %s", i, link.toString()));

                // 属性記述を確認
                String rel = link.attr("rel");
                // 取得できた時点で終了
                // faviconの場合のみ
                if ("icon".equals(rel) || "shortcut icon".equals(rel)) {
                    // Only the first link whose rel is exactly "icon" or "shortcut icon" is taken,
                    // and the break stops the scan there. Later icon links are ignored, and values
                    // like "apple-touch-icon" never match.
                    entity = new FaviconEntity();
                    entity.Url = link.attr("href");
                    Log.v(TAG, String.format("GetFaviconUrl icon = %s", entity.Url));
                    break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "GetFaviconUrl " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        Log.v(TAG, "GetFaviconUrl <<");

        return entity;
    }

    /**
     * Holds the favicon link's href as written in the page, which may be relative.
     */
    public static class FaviconEntity {
        public String Url;
    }
}
