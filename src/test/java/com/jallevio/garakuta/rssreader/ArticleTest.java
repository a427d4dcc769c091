/*
 * Robolectric tests of the article screen. Each test serves a feed from the local test server,
 * launches the app, subscribes the feed through BlogListTest.addByUrl and opens it. It then drives
 * the screen through its views and checks both the widgets and the Room tables. The helpers find
 * the list of the fragment now shown, wait for rows to bind and move between the blog list and the
 * article screen. Checks go through waitUntil because fetching, saving and rebinding finish after
 * the triggering call returns.
 */
package com.jallevio.garakuta.rssreader;

import static com.jallevio.garakuta.rssreader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * MIME types handed to the server, so that a feed is served as RSS or as Atom.
     */
    static final String RSS = "application/rss+xml", ATOM = "application/atom+xml";
    /**
     * Three publication dates in RFC 1123 form, one day apart and oldest first, used to order the
     * items of the RSS feeds.
     */
    static final String JUN1 = "Mon, 01 Jun 2026 10:00:00 GMT", JUN2 = "Tue, 02 Jun 2026 10:00:00 GMT",
            JUN3 = "Wed, 03 Jun 2026 10:00:00 GMT";
    @Rule
    public final Server mServer = new Server();
    ActivityMain mActivity;

    /**
     * Returns the array order that rss() and atom() take: title, link, description, genre, date.
     * The link is the server path named after the title, so item("B", ...) links to url("/B") and
     * tests can look the article up by it.
     */
    String[] item(String title, String desc, String genre, String date) {
        return new String[]{title, mServer.url("/" + title), desc, genre, date};
    }

    /** Serves the feed, launches the app, subscribes it and opens its article screen. */
    void start(String type, String feed) throws Exception {
        mServer.put("/feed", type, feed);
        mActivity = launch();
        // Expects exactly one row, because a fresh launch lists no blogs.
        BlogListTest.addByUrl(mActivity, mServer.url("/feed"), 1);
        open();
    }

    RecyclerView list() {
        // Searches inside the fragment now shown, so after back() or open() this always returns
        // the current screen's list.
        return current(mActivity).getView().findViewById(R.id.list);
    }

    View row(int i) throws Exception {
        // A holder exists only once the row has been laid out, so reading it right after the
        // adapter changes could return null.
        waitUntil(() -> list().findViewHolderForAdapterPosition(i) != null);
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    void open() throws Exception {
        // Besides the fragment switch, the wait requires the layout_disable overlay to be gone,
        // which is the state the leaving test expects once a fetch has ended. Only then is the
        // list final.
        row(0).performClick();
        waitUntil(() -> current(mActivity) instanceof FragmentArticle
                && mActivity.findViewById(R.id.layout_disable).getVisibility() == View.GONE);
    }

    void back() throws Exception {
        // Goes through the dispatcher, like the system back button; the fragment transaction
        // completes later, hence the wait.
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> current(mActivity) instanceof FragmentBlog);
    }

    List<String> titles() {
        // Titles in the adapter's current order, after any genre or search filtering has been
        // applied.
        return ((AdapterArticle) list().getAdapter()).getItems().stream()
                .map(d -> d.title).collect(Collectors.toList());
    }

    SearchView search() {
        Toolbar toolbar = mActivity.findViewById(R.id.activity_home_toolbar);
        // The search widget is the action view of the toolbar's search item, not a view in the
        // layout.
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    int visibility(int row, int id) throws Exception {
        return row(row).findViewById(id).getVisibility();
    }

    static Rect image(TextView desc) {
        // Bounds of the first image span in the description. PicassoImageGetter resizes its
        // placeholder when the bitmap arrives, so these bounds change after the load.
        return ((Spanned) desc.getText()).getSpans(0, desc.length(), ImageSpan.class)[0].getDrawable().getBounds();
    }

    // 7. Open a blog

    @Test
    public void openFetchesStoresAndListsArticlesAndPrunesOlderOnes() throws Exception {
        mServer.put("/i.png", "image/png", ICON);
        // A's description carries an image served by the test server, and Old has the earliest
        // date.
        String[] a = item("A", "<div>body</div><img src=\"" + mServer.url("/i.png") + "\">", "g", JUN3);
        String[] b = item("B", "two", "g", JUN2);
        start(RSS, rss("Blog", mServer.url("/"), a, b, item("Old", "x", "g", JUN1)));
        assertEquals(Arrays.asList("A", "B", "Old"), titles());
        assertEquals(3, mActivity.getDB().daoRSS().getAll().size());
        TextView desc = row(0).findViewById(R.id.description);
        assertEquals("A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertTrue(desc.getText().toString().contains("body"));
        // Picasso's dispatcher batches deliveries with a 200 ms delay on the paused clock.
        waitUntil(() -> {
            // Each pass advances the paused main clock by 50 ms until the batching delay has
            // passed and the placeholder takes the bitmap's width of 7.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return image(desc).width() == 7;
        });
        // The height is the bitmap's own, since PicassoImageGetter scales only when the view is
        // narrower than the image.
        assertEquals(5, image(desc).height());
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        // The row must show the item's date formatted like UtilCommon.convertLongToYyyymmddhhmm,
        // in the default zone.
        assertEquals(f.format(new Date(Date.parse(JUN3))),
                ((TextView) row(0).findViewById(R.id.date)).getText().toString());
        assertEquals(View.VISIBLE, visibility(0, R.id.new_icon));

        back();
        // The feed now omits Old. After reopening, only A and B remain listed and stored.
        mServer.put("/feed", RSS, rss("Blog", mServer.url("/"), a, b));
        open();
        assertEquals(Arrays.asList("A", "B"), titles());
        assertEquals(2, mActivity.getDB().daoRSS().getAll().size());
        // A was stored on the first open, so it is no longer marked new.
        assertEquals(View.INVISIBLE, visibility(0, R.id.new_icon));
    }

    @Test
    public void failedFetchListsStoredArticlesAndShowsError() throws Exception {
        // Atom uses ISO 8601 timestamps, and a null genre leaves out the category.
        start(ATOM, atom("Blog", mServer.url("/"), item("A", "one", null, "2026-06-03T10:00:00Z")));
        back();
        // Without the page, the next fetch fails at the server.
        mServer.mPages.remove("/feed");
        open();
        // The stored article is still listed from the database, and the failure is reported in an
        // error dialog.
        assertEquals(Arrays.asList("A"), titles());
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(mActivity.getString(R.string.dialog_title_error), title.getText().toString());
    }

    @Test
    public void leavingWhileFetchingUnblocksTheListAndFreesTheScreen() throws Exception {
        start(RSS, rss("Blog", mServer.url("/"), item("A", "one", "g", JUN3)));
        back();
        // Runs the same scenario twice: once with a new item to serve, once with the page removed
        // so that the read fails.
        for (boolean served : new boolean[]{true, false}) {
            // A fresh latch for each pass, released only after back(), so the fetch started by the
            // tap cannot finish before the screen is left.
            CountDownLatch hold = mServer.mHold = new CountDownLatch(1);
            if (served) mServer.put("/feed", RSS, rss("Blog", mServer.url("/"), item("B", "two", "g", JUN3)));
            else mServer.mPages.remove("/feed");
            row(0).performClick();
            waitUntil(() -> current(mActivity) instanceof FragmentArticle);
            // A weak reference lets the test see whether the left fragment can be collected once
            // its fetch ends.
            WeakReference<FragmentArticle> left = new WeakReference<>(current(mActivity));
            back();
            hold.countDown();
            // The overlay and the genre spinner must be cleared when the fetch ends, even though
            // its screen is gone.
            waitUntil(() -> mActivity.findViewById(R.id.layout_disable).getVisibility() == View.GONE);
            assertEquals(View.GONE, mActivity.getSpinnerTag().getVisibility());
            assertNull(showing());
            // A feed read meanwhile is still stored; a failed read shows no error.
            if (served) assertNotNull(mActivity.getDB().daoRSS().get(mServer.url("/B")));
            // Collects garbage repeatedly until the reference clears; if anything still held the
            // fragment, this wait would not end.
            waitUntil(() -> {
                System.gc();
                return left.get() == null;
            });
        }
    }

    // 8. Genre filter, search and detail toggle

    @Test
    public void genreFilterAndSearchThenCloseRestoresGenre() throws Exception {
        // Two genres, X and Y. Cherry's description mentions Banana, so a search can match on
        // description text.
        start(RSS, rss("Blog", mServer.url("/"), item("Apple", "red", "X", JUN3),
                item("Banana", "long", "Y", JUN2), item("Cherry", "like a Banana", "X", JUN1)));
        Spinner spinner = mActivity.getSpinnerTag();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The blog title comes first, followed by the genres X and Y.
        assertEquals(3, spinner.getCount());
        assertEquals(Arrays.asList("Blog", "X", "Y"), Arrays.asList(spinner.getItemAtPosition(0),
                spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)));
        spinner.setSelection(1);
        // Choosing X keeps Apple and Cherry.
        waitUntil(() -> titles().equals(Arrays.asList("Apple", "Cherry")));

        SearchView sv = search();
        sv.setIconified(false);
        sv.setQuery("Banana", true);
        // "Banana" matches Banana by its title and Cherry by its description. Banana is in genre
        // Y, so the search is not limited to the chosen X.
        waitUntil(() -> titles().equals(Arrays.asList("Banana", "Cherry")));
        sv.setQuery("", false);
        sv.setIconified(true);
        // Closing the search brings back the X filter that was active before it.
        waitUntil(() -> titles().equals(Arrays.asList("Apple", "Cherry")));
    }

    @Test
    public void toggleDetailHidesDescriptionsAndIsRemembered() throws Exception {
        start(ATOM, atom("Blog", mServer.url("/"), item("A", "one", "g", "2026-06-03T10:00:00Z")));
        assertEquals(View.VISIBLE, visibility(0, R.id.description));
        Toolbar toolbar = mActivity.findViewById(R.id.activity_home_toolbar);
        // Runs the toggle_detail toolbar action directly, without a click.
        toolbar.getMenu().performIdentifierAction(R.id.toggle_detail, 0);
        waitUntil(() -> list().findViewHolderForAdapterPosition(0) != null && list()
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.description).getVisibility() == View.GONE);
        back();
        open();
        // Descriptions stay hidden after reopening, so the setting outlives the fragment.
        assertEquals(View.GONE, visibility(0, R.id.description));
    }

    // 9. Tap an article

    @Test
    public void tapMarksReadKeptAfterRefetchAndOpensLink() throws Exception {
        start(RSS, rss("Blog", mServer.url("/"), item("A", "one", null, JUN3), item("B", "two", null, JUN2)));
        row(1).performClick();
        // Tapping B must start a VIEW intent for its link.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(mServer.url("/B")), intent.getData());
        // view_item_rect becomes visible on a read article; the wait covers the database update
        // and the rebind.
        waitUntil(() -> list().findViewHolderForAdapterPosition(1) != null && list()
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_item_rect).getVisibility() == View.VISIBLE);
        back();
        open();
        // After a refetch, B keeps its read mark and A, never tapped, stays unmarked.
        assertEquals(View.VISIBLE, visibility(1, R.id.view_item_rect));
        assertEquals(View.INVISIBLE, visibility(0, R.id.view_item_rect));
    }

    // 14. Back and up

    @Test
    public void backClosesSearchFirstThenReturnsAndUpReturns() throws Exception {
        start(ATOM, atom("Blog", mServer.url("/"), item("A", "one", "g", "2026-06-03T10:00:00Z")));
        SearchView sv = search();
        sv.setIconified(false);
        // With the search expanded, the first back only collapses it and the article screen stays.
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(sv::isIconified);
        assertTrue(current(mActivity) instanceof FragmentArticle);
        back();
        open();
        // The home item reaches FragmentBase.onOptionsItemSelected, which calls onBack.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        waitUntil(() -> current(mActivity) instanceof FragmentBlog);
    }
}
