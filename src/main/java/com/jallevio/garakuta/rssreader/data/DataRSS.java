package com.jallevio.garakuta.rssreader.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One feed article. link identifies the article when a feed is read again.
 */
@Entity
public class DataRSS {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String title;
    public String description;
    public String link;
    public String genre;
    public String ch_title;
    public String ch_link;
    public String ch_description;
    public long date;
    public boolean is_new;
    public boolean is_read;
}
