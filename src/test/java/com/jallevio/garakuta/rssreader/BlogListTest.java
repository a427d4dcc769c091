/*
 * Robolectric tests of the blog list and the features reached from it: subscribing by feed URL, by
 * web page and from the shared list, refreshing, drag reordering, deleting, the update worker,
 * back, and the rate prompt. Each test launches ActivityMain against the local test server, drives
 * real views and dialogs, and checks the screen, the Room tables or the files directory.
 * ArticleTest reuses addByUrl to subscribe a feed before opening it. Some tests read private
 * fragment fields through reflection to reach the refresh thread or the action mode.
 */
package com.jallevio.garakuta.rssreader;

import static com.jallevio.garakuta.rssreader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import com.google.android.gms.ads.AdView;
import androidx.work.WorkManager;

import com.jallevio.garakuta.rssreader.data.DataBlog;
import com.jallevio.garakuta.rssreader.data.DataRSS;
import com.jallevio.garakuta.theme.MaterialTheme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BlogListTest {
    @Rule
    public final Server mServer = new Server();

    /**
     * Searches the whole activity, where the blog list is the screen shown in these tests.
     */
    RecyclerView list(ActivityMain activity) {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void startShowsEmptyListInGreenAndSchedulesUpdate() throws Exception {
        // A fresh launch shows the blog list in the green theme with the empty-list text, and a
        // unique work named WORKER_NAME must already exist.
        ActivityMain activity = launch();
        assertTrue(current(activity) instanceof FragmentBlog);
        assertEquals(MaterialTheme.THEME_GREEN, activity.getCurrentTheme());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_note).getVisibility());
        List<WorkInfo> infos = WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork(ActivityMain.WORKER_NAME).get();
        // An unfinished state means the work is enqueued or running, so it was scheduled during
        // launch.
        assertFalse(infos.get(0).getState().isFinished());
    }

    /** Adds a blog through the add button's "input URL" and waits for its row. */
    static void addByUrl(ActivityMain activity, String url, int rows) throws Exception {
        activity.findViewById(R.id.button_add_note).performClick();
        // Entry 0 of the add menu is the URL input.
        pick(0);
        TextView box = dialog().findViewById(R.id.text_content);
        box.setText(url);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = activity.findViewById(R.id.list);
        // rows is the expected total and not the number added, so callers pass the running count.
        waitUntil(() -> list.getAdapter().getItemCount() == rows);
    }

    @Test
    public void subscribeByFeedUrlAddsBlogWithFavicon() throws Exception {
        // The channel link points to /site/, whose page declares /fav.png as its icon, so the add
        // flow can fetch a favicon.
        mServer.put("/feed", "application/rss+xml", rss("Feed One", mServer.url("/site/"),
                        new String[]{"a", mServer.url("/a"), "x", null, "Mon, 01 Jun 2026 10:00:00 GMT"}))
                .put("/site/", "text/html", "<html><head><link rel=\"icon\" href=\"/fav.png\"></head></html>")
                .put("/fav.png", "image/png", ICON);
        ActivityMain activity = launch();
        addByUrl(activity, mServer.url("/feed"), 1);

        DataBlog blog = activity.getDB().daoBlog().getByIndex(0);
        assertEquals("Feed One", blog.title);
        assertEquals(mServer.url("/feed"), blog.url);
        // The favicon is saved under the files directory, named by the blog's generated id.
        assertTrue(new File(activity.getFilesDir(), "favicon/icon_" + blog.id + ".ico").exists());
        RecyclerView list = list(activity);
        ImageView icon = list.getChildAt(0).findViewById(R.id.image_icon);
        // A width of 7 matches the served icon, so the row displays the downloaded favicon.
        assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_note).getVisibility());
    }

    String message() {
        // android.R.id.message is the message view of a plain AlertDialog such as DialogMessage
        // builds.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void subscribeByPageOffersItsFeedsAndAddsThePickedOne() throws Exception {
        // Served as ISO-8859-1, the page declares two feeds: an RSS one with a non-ASCII title
        // linking to a missing path, and an untitled Atom one whose relative href resolves against
        // /site/.
        mServer.put("/site/", "text/html; charset=ISO-8859-1", ("<!DOCTYPE html><html><head>"
                        + "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"Caf\u00e9\" href=\"/nothing\">"
                        + "<link rel=\"alternate\" type=\"application/atom+xml\" href=\"atom.xml\"><body><p>x")
                        .getBytes(StandardCharsets.ISO_8859_1))
                .put("/site/atom.xml", "application/atom+xml", atom("Atom Two", mServer.url("/site/"),
                        new String[]{"a", mServer.url("/a"), "x", null, "2026-06-01T10:00:00Z"}));
        ActivityMain activity = launch();
        // A bare address gets http:// in front.
        activity.findViewById(R.id.button_add_note).performClick();
        pick(0);
        ((TextView) dialog().findViewById(R.id.text_content)).setText(mServer.url("/site/").substring(7));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> showing() != null && showing().getListView() != null);
        // The title must survive the page's charset, and the untitled Atom link is listed under
        // the label "RSS 2".
        assertEquals("Caf\u00e9", dialog().getListView().getItemAtPosition(0));
        assertEquals("RSS 2", dialog().getListView().getItemAtPosition(1));
        // Choosing the Atom entry subscribes it, and the stored URL is the resolved absolute
        // address.
        pick(1);
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 1);
        DataBlog blog = activity.getDB().daoBlog().getByIndex(0);
        assertEquals("Atom Two", blog.title);
        assertEquals(mServer.url("/site/atom.xml"), blog.url);
    }

    @Test
    public void subscribeShowsWhyNothingWasAdded() throws Exception {
        mServer.put("/plain", "text/html", "<html><head><title>none</title><body><p>x");
        ActivityMain activity = launch();
        activity.findViewById(R.id.button_add_note).performClick();
        pick(0);
        // OK on an empty box is answered at once, with no wait, by the no-URL message.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.message_error_no_url), message());
        dialog().dismiss();

        activity.findViewById(R.id.button_add_note).performClick();
        pick(0);
        ((TextView) dialog().findViewById(R.id.text_content)).setText(mServer.url("/plain"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> showing() != null && showing().findViewById(android.R.id.message) != null);
        assertEquals(activity.getString(R.string.message_not_found_rss), message());
        assertEquals(0, activity.getDB().daoBlog().count());
    }

    String feed(String title, String link) {
        // A one-item feed whose channel links to /site/ and whose article link is given, so each
        // blog's newest article can be told apart by its link.
        return rss(title, mServer.url("/site/"), new String[]{"a", link, "x", null, "Mon, 01 Jun 2026 10:00:00 GMT"});
    }

    @Test
    public void subscribeFromSharedListBestRatedFirst() throws Exception {
        mServer.put("/a", "application/rss+xml", feed("Shared A", mServer.url("/a1")))
                .put("/b", "application/rss+xml", feed("Shared B", mServer.url("/b1")))
                .put("/site/", "text/html", "<html><head><link rel=\"icon\" href=\"/fav.png\"></head></html>")
                .put("/fav.png", "image/png", ICON);
        ActivityMain activity = launch();
        addByUrl(activity, mServer.url("/a"), 1);
        addByUrl(activity, mServer.url("/b"), 2);
        // B is subscribed a second time. The shared list is expected to show it once, first, with
        // rate 1.
        addByUrl(activity, mServer.url("/b"), 3);

        activity.findViewById(R.id.button_add_note).performClick();
        pick(1);
        androidx.appcompat.widget.SearchView search = dialog().findViewById(R.id.search_view);
        // "Shared" matches both feeds, yet only two entries appear for three subscriptions.
        search.setQuery("Shared", false);
        RecyclerView shared = dialog().findViewById(R.id.recycler_view);
        List<DataBlog> items = ((AdapterBlog) shared.getAdapter()).getItems();
        assertEquals(2, items.size());
        assertEquals("Shared B", items.get(0).title);
        assertEquals(1, items.get(0).rate);
        search.setQuery("Shared A", false);
        waitUntil(() -> shared.getChildCount() == 1);
        // After narrowing to "Shared A", tapping its row subscribes A again as a fourth blog at
        // the end of the order.
        shared.getChildAt(0).performClick();
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 4);
        DataBlog added = activity.getDB().daoBlog().getByIndex(3);
        assertEquals(mServer.url("/a"), added.url);
        // The favicon arrives after the row does, hence the wait.
        waitUntil(() -> new File(activity.getFilesDir(), "favicon/icon_" + added.id + ".ico").exists());
    }

    @Test
    public void refreshMarksBlogsWhoseNewestArticleIsNotStored() throws Exception {
        mServer.put("/a", "application/rss+xml", feed("Seen", mServer.url("/seen")))
                .put("/b", "application/rss+xml", feed("Unseen", mServer.url("/unseen")));
        ActivityMain activity = launch();
        addByUrl(activity, mServer.url("/a"), 1);
        addByUrl(activity, mServer.url("/b"), 2);
        DataRSS seen = new DataRSS();
        seen.link = mServer.url("/seen");
        // Storing the seen link marks blog A's newest article as already known; B's newest article
        // is not stored.
        activity.getDB().daoRSS().insertAll(seen);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        RecyclerView list = list(activity);
        // After a refresh, only the second row shows the new icon, and is_new is saved for that
        // blog alone.
        waitUntil(() -> list.getChildAt(1).findViewById(R.id.new_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.new_icon).getVisibility());
        assertTrue(activity.getDB().daoBlog().getByIndex(1).is_new);
        assertFalse(activity.getDB().daoBlog().getByIndex(0).is_new);
    }

    /** Starts the app under a controller, so that a test can pause or destroy it, and subscribes blog A. */
    ActivityController<ActivityMain> launchWithBlogA() throws Exception {
        mServer.put("/a", "application/rss+xml", feed("A", mServer.url("/a1")));
        // A controller instead of launch(), so that the caller can drive the lifecycle.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        addByUrl(controller.get(), mServer.url("/a"), 1);
        return controller;
    }

    @Test
    public void refreshEndsQuietlyWhenTheListIsClosedMeanwhile() throws Exception {
        ActivityController<ActivityMain> controller = launchWithBlogA();
        ActivityMain activity = controller.get();
        // Released only after the activity is destroyed, so the refresh started below is still
        // running while the fragment goes away.
        CountDownLatch hold = mServer.mHold = new CountDownLatch(1);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Field field = FragmentBlog.class.getDeclaredField("mThreadRefresh");
        field.setAccessible(true);
        // The private thread is read so that the test can catch anything it throws and join it.
        Thread refresh = (Thread) field.get(current(activity));
        AtomicReference<Throwable> crash = new AtomicReference<>();
        refresh.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        controller.pause().stop().destroy();
        hold.countDown();
        refresh.join();
        // No uncaught throwable means the thread finished without its fragment.
        assertNull(crash.get());
    }

    /** Subscribes blogs A, B and C by URL. */
    ActivityMain launchWithThreeBlogs() throws Exception {
        ActivityMain activity = launch();
        for (String name : new String[]{"A", "B", "C"}) {
            mServer.put("/" + name, "application/rss+xml", feed(name, mServer.url("/" + name + "1")));
            // Each pass adds one blog, so the expected row count is the current count plus one.
            addByUrl(activity, mServer.url("/" + name), activity.getDB().daoBlog().count() + 1);
        }
        return activity;
    }

    static String titles(ActivityMain activity) {
        StringBuilder sb = new StringBuilder();
        // getAll sorts by order, so the result spells the list order, for example "ABC".
        for (DataBlog blog : activity.getDB().daoBlog().getAll()) sb.append(blog.title);
        return sb.toString();
    }

    static void touch(View target, View in, int action, float dy) {
        int[] a = new int[2], b = new int[2];
        target.getLocationInWindow(a);
        in.getLocationInWindow(b);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                a[0] - b[0] + target.getWidth() / 2f, a[1] - b[1] + target.getHeight() / 2f + dy, 0);
        in.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingByHandleSwapsWithNeighbourAndOrderStays() throws Exception {
        ActivityMain activity = launchWithThreeBlogs();
        RecyclerView list = list(activity);
        View handle = list.getChildAt(0).findViewById(R.id.image_reorder);
        float row = list.getChildAt(0).getHeight();
        touch(handle, list, MotionEvent.ACTION_DOWN, 0);
        // The moves end a quarter row apart; the last is one row plus 2 px below the start, so the
        // first row is dragged just past the top of the second.
        for (int i = 1; i <= 4; i++) {
            touch(handle, list, MotionEvent.ACTION_MOVE, row * i / 4 + 2);
            waitUntil(() -> true);
        }
        touch(handle, list, MotionEvent.ACTION_UP, row + 2);
        // A and B have swapped, and C keeps its place.
        waitUntil(() -> "BAC".equals(titles(activity)));

        // A new launch reads the order back from the database, so the swap was saved.
        ActivityMain restarted = launch();
        assertEquals("B", ((TextView) list(restarted).getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void deleteInEditModeRemovesSelectedBlogsAndFavicons() throws Exception {
        // feed() links each channel to /site/, so every added blog gets a favicon file.
        mServer.put("/site/", "text/html", "<html><head><link rel=\"icon\" href=\"/fav.png\"></head></html>")
                .put("/fav.png", "image/png", ICON);
        ActivityMain activity = launchWithThreeBlogs();
        DataBlog first = activity.getDB().daoBlog().getByIndex(0);
        File icon = new File(activity.getFilesDir(), "favicon/icon_" + first.id + ".ico");
        assertTrue(icon.exists());
        shadowOf(activity).clickMenuItem(R.id.edit);
        FragmentBlog fragment = current(activity);
        Field field = FragmentBlog.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        // The edit action starts an action mode, which is read from the private field to reach its
        // menu.
        ActionMode mode = (ActionMode) field.get(fragment);

        // Deleting with nothing selected only shows a message and keeps the same action mode.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(activity.getString(R.string.note_list_message_select_file), message());
        dialog().dismiss();
        assertSame(mode, field.get(fragment));

        RecyclerView list = list(activity);
        list.getChildAt(0).performClick();
        // Rows 0 and 2 are A and C; confirming removes both blogs and A's favicon, leaving B.
        list.getChildAt(2).performClick();
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("B", titles(activity));
        assertFalse(icon.exists());
    }

    @Test
    public void regularUpdateMarksNewBlogsNotifiesAndRedrawsTheList() throws Exception {
        ActivityController<ActivityMain> controller = launchWithBlogA();
        ActivityMain activity = controller.get();

        // The executor runs tasks inline, so the worker is driven synchronously on this thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // A direct run must post exactly one notification whose tap opens ActivityMain, and must
        // mark the row as new.
        new WorkerRegularUpdate(activity.getApplicationContext(), params).doWork();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> notices = shadowOf(manager).getAllNotifications();
        assertEquals(1, notices.size());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notices.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        RecyclerView list = list(activity);
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.new_icon).getVisibility() == View.VISIBLE);

        // Pausing and resuming the activity clears the notification.
        controller.pause().resume();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void backOnTheListFinishesTheActivity() {
        ActivityMain activity = launch();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // On the blog list, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogOnlyOnceFiveLaunchesAndTwoDaysPassedAndBannerStandIn() throws Exception {
        ActivityMain activity = launch();
        // The banner container receives an AdView after launch.
        waitUntil(() -> ((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        for (int i = 2; i <= 5; i++) {
            launch();
            // Launches two to five show no prompt.
            assertNull(showing());
        }
        // The first launch is moved two days back, as if the launches above had taken that long.
        SharedPreferences prefs = activity.getSharedPreferences("rateapp2021_stub", 0);
        // Moves the stored first-launch time two days back so that the sixth launch meets both
        // conditions and shows the prompt with its neutral button.
        long first = prefs.getLong("first_launch_time", 0);
        prefs.edit().putLong("first_launch_time", first - Duration.ofDays(2).toMillis()).commit();
        launch();
        assertTrue(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
    }
}
