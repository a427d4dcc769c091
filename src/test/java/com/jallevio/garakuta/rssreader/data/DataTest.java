/*
 * Exercises the Room database DBRSSReader directly: blog ordering that survives closing and
 * reopening, deletion of one channel's older RSS rows, and migration of a hand-built version 1
 * file. Each test opens the database through open, built the way ActivityMain builds it with
 * MIGRATION_1_2 and main-thread queries allowed, and closes it before reopening.
 */
package com.jallevio.garakuta.rssreader.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    final Context mContext = RuntimeEnvironment.getApplication();

    /** Opens the database as ActivityMain does. */
    DBRSSReader open() {
        return Room.databaseBuilder(mContext, DBRSSReader.class, "db_rss_reader")
                .addMigrations(DBRSSReader.MIGRATION_1_2).allowMainThreadQueries().build();
    }

    static List<String> titles(List<DataBlog> blogs) {
        List<String> titles = new ArrayList<>();
        for (DataBlog b : blogs) titles.add(b.title);
        return titles;
    }

    @Test
    public void blogsFollowOrderAndKeepItAfterRestart() {
        DBRSSReader db = open();
        DaoBlog dao = db.daoBlog();
        // An empty table reports a maximum order of 0, so the three blogs get orders 1, 2 and 3.
        assertEquals(0, dao.getMaxOrder());
        for (String title : new String[]{"a", "b", "c"}) {
            DataBlog blog = new DataBlog();
            blog.title = title;
            blog.order = dao.getMaxOrder() + 1;
            dao.insertAll(blog);
            // getByIndex counts from 0, so count minus 1 is the blog just appended at the end of
            // the order.
            assertEquals(title, dao.getByIndex(dao.count() - 1).title);
        }
        // Swap the order values of a and c, as dragging a row does.
        DataBlog a = dao.getByIndex(0), c = dao.getByIndex(2);
        // After the swap a has order 3 and c has order 1; reopening then lists c, b, a, showing
        // getAll sorts by the order column rather than by insertion.
        int order = a.order;
        a.order = c.order;
        c.order = order;
        dao.update(a);
        dao.update(c);
        db.close();

        db = open();
        dao = db.daoBlog();
        assertEquals(Arrays.asList("c", "b", "a"), titles(dao.getAll()));
        assertEquals("b", dao.getByIndex(1).title);
        // With three rows, index 3 is past the end and yields null, and the maximum order stays 3
        // because the swap only exchanged values.
        assertNull(dao.getByIndex(3));
        assertEquals(3, dao.getMaxOrder());
        db.close();
    }

    static DataRSS rss(String channel, String link, long date) {
        DataRSS r = new DataRSS();
        r.ch_title = channel;
        r.link = link;
        r.date = date;
        return r;
    }

    @Test
    public void deleteByChTitleRemovesOnlyOlderRowsOfThatChannel() {
        DBRSSReader db = open();
        DaoRSS dao = db.daoRSS();
        dao.insertAll(rss("A", "a1", 100), rss("A", "a2", 200), rss("A", "a3", 300), rss("B", "b1", 100));
        // With cutoff 200 only a1 at 100 is removed: a2 dated exactly 200 stays, so only strictly
        // older rows go, and b1 at 100 stays because it belongs to channel B.
        dao.deleteByChTitle("A", 200);
        assertNull(dao.get("a1"));
        assertNotNull(dao.get("a2"));
        assertNotNull(dao.get("a3"));
        assertNotNull(dao.get("b1"));
        assertEquals(3, dao.getAll().size());
        db.close();
    }

    @Test
    public void versionOneFileMigratesKeepingBlogs() {
        File file = mContext.getDatabasePath("db_rss_reader");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The tables are written by hand in the version 1 layout and user_version is set to 1, so
        // open has to run MIGRATION_1_2 on this file instead of creating a fresh schema.
        old.execSQL("CREATE TABLE IF NOT EXISTS `DataBlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `url` TEXT, `category` TEXT, `rate` INTEGER NOT NULL, `order` INTEGER NOT NULL, `last_update_date` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE IF NOT EXISTS `DataRSS` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `link` TEXT, `genre` TEXT, `ch_title` TEXT, `ch_link` TEXT, `ch_description` TEXT, `date` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `is_read` INTEGER NOT NULL)");
        old.execSQL("INSERT INTO DataBlog (title, url, category, rate, `order`, last_update_date) VALUES ('Old', 'http://old/feed', 'c', 2, 5, 1234)");
        old.execSQL("PRAGMA user_version = 1");
        old.close();

        DBRSSReader db = open();
        List<DataBlog> blogs = db.daoBlog().getAll();
        db.close();
        assertEquals(1, blogs.size());
        DataBlog blog = blogs.get(0);
        assertEquals("Old", blog.title);
        assertEquals("http://old/feed", blog.url);
        assertEquals(5, blog.order);
        assertEquals(1234, blog.last_update_date);
        // The version 1 DataBlog table has no is_new column, and after migration the blog reads it
        // as false.
        assertFalse(blog.is_new);
    }
}
