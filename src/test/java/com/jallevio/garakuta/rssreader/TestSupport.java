package com.jallevio.garakuta.rssreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A small HTTP server on 127.0.0.1 that serves feeds, pages and icons, and waiting helpers. */
public class TestSupport {
    /** A JUnit rule: it starts before each test and stops after it. */
    public static class Server extends ExternalResource {
        HttpServer mServer;
        final Map<String, Object[]> mPages = new ConcurrentHashMap<>();
        /** While set, requests wait until it counts down. */
        volatile CountDownLatch mHold;

        @Override
        protected void before() throws Exception {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", exchange -> {
                try {
                    if (mHold != null) mHold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                Object[] page = mPages.get(exchange.getRequestURI().getPath());
                byte[] body = page == null ? new byte[0] : (byte[]) page[1];
                if (page != null) exchange.getResponseHeaders().add("Content-Type", (String) page[0]);
                exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            mServer.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        }

        public Server put(String path, String type, byte[] body) {
            mPages.put(path, new Object[]{type, body});
            return this;
        }

        public Server put(String path, String type, String body) {
            return put(path, type, body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected void after() {
            mServer.stop(0);
        }
    }

    /** An RSS 2.0 feed; each item is {title, link, description, category, pubDate}. */
    public static String rss(String title, String link, String[]... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
                .append(title).append("</title><link>").append(link).append("</link><description>d</description>");
        for (String[] item : items) {
            sb.append("<item><title>").append(item[0]).append("</title><link>").append(item[1])
                    .append("</link><description><![CDATA[").append(item[2]).append("]]></description>");
            if (item[3] != null) sb.append("<category>").append(item[3]).append("</category>");
            sb.append("<pubDate>").append(item[4]).append("</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** An Atom feed; each entry is {title, link, summary, category, updated (RFC 3339)}. */
    public static String atom(String title, String link, String[]... entries) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>")
                .append(title).append("</title><link href=\"").append(link).append("\"/><id>urn:t</id><updated>2026-01-01T00:00:00Z</updated>");
        for (String[] e : entries) {
            sb.append("<entry><title>").append(e[0]).append("</title><link href=\"").append(e[1])
                    .append("\"/><id>").append(e[1]).append("</id><summary>").append(e[2]).append("</summary>");
            if (e[3] != null) sb.append("<category term=\"").append(e[3]).append("\"/>");
            sb.append("<updated>").append(e[4]).append("</updated><published>").append(e[4]).append("</published></entry>");
        }
        return sb.append("</feed>").toString();
    }

    /** A 7x5 PNG image. */
    public static final byte[] ICON = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAcAAAAFCAIAAAAG+GGPAAAAEklEQVR4nGP4z8CAibAIUUUUAKEvIt57lX2fAAAAAElFTkSuQmCC", 0);

    /** Starts ActivityMain as the launcher does and lets it settle. */
    public static ActivityMain launch() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The destination the nav host shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T current(ActivityMain activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The dialog shown last if it still shows, once the main looper is idle; else null. */
    public static AlertDialog showing() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The dialog shown last, which must still show. */
    public static AlertDialog dialog() {
        AlertDialog dialog = showing();
        assertTrue(dialog != null);
        return dialog;
    }

    /** Picks an item of the list dialog shown last. */
    public static void pick(int index) {
        AlertDialog dialog = dialog();
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
