package com.jallevio.garakuta.rssreader.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A subscribed blog. Serializable because it is passed as the "DataBlog" navigation argument.
 * `order` is an SQL keyword, so queries quote it.
 */
@Entity
public class DataBlog implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String title;
    public String url;
    public String category;
    public int rate;
    public int order;
    public long last_update_date;
    public boolean is_new;

    public DataBlog() {
    }
}
