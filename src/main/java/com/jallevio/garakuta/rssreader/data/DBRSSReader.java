/*
 * Room database holding the subscribed blogs and their articles, with one DAO for each table; it
 * is at schema version 2, which the migration below reaches from version 1.
 */
package com.jallevio.garakuta.rssreader.data;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Opened as "db_rss_reader" with MIGRATION_1_2.
 */
@Database(entities = {DataBlog.class, DataRSS.class}, version = 2, exportSchema = false)
public abstract class DBRSSReader extends RoomDatabase {
    public abstract DaoBlog daoBlog();

    public abstract DaoRSS daoRSS();

    /**
     * Version 2 adds DataBlog.is_new; existing blogs start as not new.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // SQLite refuses to add a NOT NULL column without a default, so DEFAULT 0 is required
            // for the tables that already have rows.
            database.execSQL("ALTER TABLE DataBlog ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0");
        }
    };
}
