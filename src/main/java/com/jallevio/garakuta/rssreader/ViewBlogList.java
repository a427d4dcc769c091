/*
 * Builds a searchable blog list for a dialog. The constructor inflates the layout and connects a
 * SearchView and a RecyclerView backed by an AdapterBlog. setDB supplies the full list. Each
 * keystroke or submit filters mList by title and replaces the adapter's items. mList keeps the
 * unfiltered source, so clearing the query shows every entry again.
 */
package com.jallevio.garakuta.rssreader;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevio.garakuta.rssreader.data.DataBlog;

import java.util.ArrayList;
import java.util.List;

class ViewBlogList {
    public View mView;
    public AdapterBlog mAdapter;
    public Activity mActivity;

    public List<DataBlog> mList;

    private SearchView mSearchView;

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            searchData(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            searchData(newText);
            return true;
        }
    };

    /**
     * Matching is a case-sensitive substring test on title, and an empty query matches every blog.
     * Does nothing until setDB has supplied a list.
     */
    public void searchData(String query) {
        if (mList == null) {
            return;
        }

        List<DataBlog> search_list = new ArrayList<>();
        for(DataBlog blog : mList) {
            if (blog.title.contains(query)) {
                search_list.add(blog);
            }
        }

        mAdapter.setItems(search_list);
        mAdapter.notifyDataSetChanged();
    }

    public ViewBlogList(final Activity activity) {
        mActivity = activity;
        mView = activity.getLayoutInflater().inflate(R.layout.dialog_list,null);
        mSearchView = mView.findViewById(R.id.search_view);
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        // Shows the search field expanded, so the user can type without first tapping an icon.
        mSearchView.setIconifiedByDefault(false);

        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        mAdapter = new AdapterBlog(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    public void  setDB(List<DataBlog> list ) {
        mList = list;
        mAdapter.setItems(list);
        mAdapter.notifyDataSetChanged();
    }
}
