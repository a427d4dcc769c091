package com.jallevio.garakuta.rssreader.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DaoRSS {
    @Query("SELECT * FROM DataRSS")
    List<DataRSS> getAll();

    /**
     * The article with that link, or null. With several rows of the same link, one of them.
     */
    @Query("SELECT * FROM DataRSS WHERE link = :link LIMIT 1")
    DataRSS get(String link);

    @Insert
    void insertAll(DataRSS... items);

    @Update
    void update(DataRSS item);

    /**
     * Deletes the articles of channel ch_title dated before date.
     */
    @Query("DELETE FROM DataRSS WHERE ch_title = :ch_title AND date < :date")
    void deleteByChTitle(String ch_title, long date);
}
