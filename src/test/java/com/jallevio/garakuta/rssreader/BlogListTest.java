package com.jallevio.garakuta.rssreader;

import static com.jallevio.garakuta.rssreader.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jallevio.garakuta.rssreader.data.DataBlog;
import com.jallevio.garakuta.theme.MaterialTheme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlogListTest {
    Server mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new Server();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    RecyclerView list(ActivityMain activity) {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void startShowsEmptyListInGreenAndSchedulesUpdate() throws Exception {
        ActivityMain activity = launch();
        assertTrue(current(activity) instanceof FragmentBlog);
        assertEquals(MaterialTheme.THEME_GREEN, activity.getCurrentTheme());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_note).getVisibility());
        List<WorkInfo> infos = WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork(ActivityMain.WORKER_NAME).get();
        assertFalse(infos.get(0).getState().isFinished());
    }

    /** Adds a blog through the add button's "input URL" and waits for its row. */
    static void addByUrl(ActivityMain activity, String url, int rows) throws Exception {
        activity.findViewById(R.id.button_add_note).performClick();
        pick(0);
        TextView box = dialog().findViewById(R.id.text_content);
        box.setText(url);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == rows);
    }

    @Test
    public void subscribeByFeedUrlAddsBlogWithFavicon() throws Exception {
        mServer.put("/feed", "application/rss+xml", rss("Feed One", mServer.url("/site/"),
                        new String[]{"a", mServer.url("/a"), "x", null, "Mon, 01 Jun 2026 10:00:00 GMT"}))
                .put("/site/", "text/html", "<html><head><link rel=\"icon\" href=\"/fav.png\"></head></html>")
                .put("/fav.png", "image/png", ICON);
        ActivityMain activity = launch();
        addByUrl(activity, mServer.url("/feed"), 1);

        DataBlog blog = activity.getDB().daoBlog().getByIndex(0);
        assertEquals("Feed One", blog.title);
        assertEquals(mServer.url("/feed"), blog.url);
        assertTrue(new File(activity.getFilesDir(), "favicon/icon_" + blog.id + ".ico").exists());
        RecyclerView list = list(activity);
        ImageView icon = list.getChildAt(0).findViewById(R.id.image_icon);
        assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_note).getVisibility());
    }
}
