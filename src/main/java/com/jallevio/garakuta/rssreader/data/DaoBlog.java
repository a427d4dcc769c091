package com.jallevio.garakuta.rssreader.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DaoBlog {
    @Query("SELECT * FROM DataBlog ORDER BY `order`")
    List<DataBlog> getAll();

    @Query("SELECT * FROM DataBlog WHERE id = :id")
    DataBlog get(int id);

    /**
     * The blog at position index when sorted by `order`, or null past the end.
     */
    @Query("SELECT * FROM DataBlog ORDER BY `order` LIMIT 1 OFFSET :index")
    DataBlog getByIndex(int index);

    /**
     * 0 when there is no blog.
     */
    @Query("SELECT IFNULL(MAX(`order`), 0) FROM DataBlog")
    int getMaxOrder();

    @Query("SELECT COUNT(*) FROM DataBlog")
    int count();

    @Insert
    void insertAll(DataBlog... blogs);

    @Update
    void update(DataBlog blog);

    @Query("DELETE FROM DataBlog WHERE id = :id")
    void delete(int id);
}
