/*
 * Shows the articles of one blog feed. When its view is created it fetches the feed URL and merges
 * each entry into the RSS table, matched by link so stored rows keep their read flag, then fills a
 * RecyclerView. mList holds the full fetched set. Search text and the genre spinner owned by
 * ActivityMain only hand the adapter filtered copies, so updateList can always restore the full
 * set from mList. The spinner and back-button listeners act only while the fragment is resumed,
 * and tapping an article marks it read and opens its link.
 */
package com.jallevio.garakuta.rssreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevio.garakuta.dialog.DialogMessage;
import com.jallevio.garakuta.rssreader.data.DBRSSReader;
import com.jallevio.garakuta.rssreader.data.DataBlog;
import com.jallevio.garakuta.rssreader.data.DataRSS;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentArticle extends FragmentBaseApp {
    private final String TAG = "FragmentArticle";

    /**
     * Stores the blog under ARG_DATA_BLOG, the key onCreate reads. onCreateView then takes the
     * blog from FragmentArticleArgs, which reads the key "DataBlog".
     */
    public static FragmentArticle newInstance(DataBlog data_blog) {
        FragmentArticle f = new FragmentArticle();

        Bundle arg = new Bundle();
        arg.putSerializable(ARG_DATA_BLOG, data_blog);
        f.setArguments(arg);
        return f;
    }

    private static String ARG_DATA_BLOG = "ARG_DATA_BLOG";

    private SearchView mSearchView;

    DataBlog mDataBlog;
    RecyclerView mListView;
    AdapterArticle mAdapter;
    /**
     * Full list from the last fetch. Filters build new lists from it and leave it unchanged, and
     * when no filter applies the adapter is given this same list object.
     */
    List<DataRSS> mList = new ArrayList<>();

    final AdapterClickIF mAdapterClickIF = new AdapterClickIF() {
        @Override
        public void onItemClicked(int position) {
            // The position indexes the adapter's current items, which may be a filtered list
            // rather than mList. The DataRSS objects are shared, so the read flag set here shows
            // in both lists.
            DataRSS p = mAdapter.getItems().get(position);

            // 既読
            p.is_read = true;

            // Persisting the flag lets a later fetch keep it, because onFinish copies is_read from
            // the stored row.
            getDB().daoRSS().update(p);

            Log.v(TAG, "onItemClicked id = " + p.id);
            Log.v(TAG, "onItemClicked title = " + p.title);

            // Redraws only the tapped row so it shows its read state.
            mAdapter.notifyItemChanged(position);

            // ブログのリンク先へ飛ばす
            Uri uri = Uri.parse(p.link);
            // Opens the article link in whatever app handles ACTION_VIEW for that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        }

        @Override
        public void onItemLongClicked(int position) {

        }
    };

    /**
     * True once a query has been submitted since the search view last opened. onClose checks it so
     * the list is only rebuilt when a filter was actually applied.
     */
    private boolean mIsSearched = false;

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            searchData(text);
            mIsSearched = true;

            // Returning false also leaves the submit to the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            return false;
        }
    };

    /**
     * A back press first collapses an open search view; only a back press with search closed pops
     * this screen.
     */
    private final OnBackPressedCallback mOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if( !mSearchView.isIconified() )
            {
                // サーチ中は閉じる
                mSearchView.setIconified(true);
            }
            else
            {
                onBack();
            }
        }
    };

    /**
     * Filters mList by a case-sensitive substring match on title or description, then shows the
     * result from the top. For example, "java" keeps the title "java tips" but not "Java tips".
     * The selected genre is ignored, so a search covers every fetched article.
     */
    public void searchData(String text)
    {
        Log.v(TAG, "searchData >>");
        mSearchView.clearFocus();

        List<DataRSS> list = new ArrayList<>();

        for(int i = 0; i < mList.size(); ++i )
        {
            DataRSS p = mList.get(i);
            if( p.title.contains(text) || p.description.contains(text))
            {
                list.add(p);
            }
        }

        mAdapter.setItems(list);
        mAdapter.notifyDataSetChanged();
        mListView.scrollToPosition(0);

        Log.v(TAG, "searchData <<");
    }

    /**
     * Keeps only articles whose genre exactly equals the spinner label passed in.
     */
    public void searchGenre(String genre)
    {
        Log.v(TAG, "searchGenre >>");

        List<DataRSS> list = new ArrayList<>();

        for(int i = 0; i < mList.size(); ++i ) {
            DataRSS p = mList.get(i);
            if (p.genre.equals(genre)) {
                list.add(p);
            }
        }

        mAdapter.setItems(list);
        mAdapter.notifyDataSetChanged();
        mListView.scrollToPosition(0);

        Log.v(TAG, "searchGenre <<");
    }

    /**
     * Reapplies the spinner selection. With an empty tag list, or at position 0 (the blog-title
     * entry added in onFinish), every article is shown; otherwise the list is filtered by the
     * selected genre. It is called on each spinner change and when a submitted search is closed.
     */
    public void updateList()
    {
        ActivityMain a = getActivityMain();

        // Genre整理
        // 選択しているGenreで残りをリストアップ
        if( a.getTagList().getCount() == 0 || a.getSpinnerTag().getSelectedItemPosition() == 0 )
        {
            // 選択なし
            mAdapter.setItems(mList);
            mAdapter.notifyDataSetChanged();
            mListView.scrollToPosition(0);
        }
        else
        {
            // Any position above 0 holds a genre string taken from listCategories.
            String selected = (String)a.getSpinnerTag().getSelectedItem();
            searchGenre(selected);
        }
    }

    private final AdapterView.OnItemSelectedListener mSpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Uses the key newInstance writes; onCreateView later replaces this value.
            mDataBlog = (DataBlog) getArguments().getSerializable(ARG_DATA_BLOG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_article, null);

        // ActionBar Setting
        ActivityMain activity = getActivityMain();

        // List
        mListView = v.findViewById(R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(activity));
        mAdapter = new AdapterArticle(activity);
        mAdapter.setOnItemClickListener(mAdapterClickIF);
        // Detail mode starts from the stored preference that onMenuToggleDetail writes.
        mAdapter.setIsDetail( AppPreference.getIsShownDetail(getContext()) );

        mListView.setAdapter(mAdapter);

        // Get Navigation Argument
        FragmentArticleArgs args = FragmentArticleArgs.fromBundle(getArguments());
        // setTitle below dereferences this, so the arguments must carry a non-null "DataBlog".
        mDataBlog = args.getDataBlog();

        //=========================================
        // 初期化

        setHomeButtonEnabled(true);
        setHasOptionsMenu(true);

        setTitle(mDataBlog.title);

        // The callback is enabled in onResume and disabled in onPause, so it only acts while this
        // fragment is resumed. It is removed with this view.
        activity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mOnBackPressedCallback);

        // Turned on for the fetch; both the finish and the error callback turn it off again.
        activity.showDisableView(true);

        // mList is a fragment field and outlives the view, so without clearing it a recreated view
        // would append a second copy of the feed.
        mList.clear();

        // onFinish does its parsing and database writes inside the callback itself and posts only
        // view and spinner changes through runOnUiThread.
        ReadRss.ReadRSS(mDataBlog.url, new ReadRss.Callback() {
            @Override
            public void onFinish(SyndFeed syndFeed) {
                // The activity's database, as getDB returns null once the user has left this screen.
                DBRSSReader db = activity.getDB();
                String oldest_ch_title = "";
                long oldest_date = 0;

                // Entries without a published date get the current time, so they never count as
                // the oldest.
                long date_now = Calendar.getInstance().getTimeInMillis();

                List<SyndEntry> entries = syndFeed.getEntries();

                for (SyndEntry entry : entries) {
                    DataRSS data = new DataRSS();

                    data.title = entry.getTitle();
                    data.description = entry.getDescription() != null ? entry.getDescription().getValue() : "";
                    data.link = entry.getLink();
                    // Genre is the first category's name, or empty when there are none. For
                    // example, categories [Tech, News] give Tech.
                    data.genre = entry.getCategories() == null ? "" : (entry.getCategories().size() > 0 ? entry.getCategories().get(0).getName() : "");
                    data.date = entry.getPublishedDate() != null ? entry.getPublishedDate().getTime() : date_now;
                    data.ch_title = syndFeed.getTitle();
                    data.ch_link = syndFeed.getLink();
                    data.ch_description = syndFeed.getDescription();

                    // DB更新
                    DataRSS db_item = db.daoRSS().get(data.link);

                    // A stored row with the same link is updated in place with its id and read
                    // flag kept. Only a link not yet stored is inserted and marked new.
                    if (db_item != null) {
                        data.is_new = false;

                        // 既読フラグを継続
                        data.is_read = db_item.is_read;

                        // Reusing the stored id makes the update overwrite that row.
                        data.id = db_item.id;
                        db.daoRSS().update(data);
                    } else {
                        data.is_new = true;
                        data.is_read = false;
                        // After the insert, the row is read back by link to get its id, so the
                        // in-memory item matches the stored row.
                        db.daoRSS().insertAll(data);

                        // id取得
                        data.id = db.daoRSS().get(data.link).id;
                    }

                    mList.add(data);

                    // 一番古い記事のタイトルと日付
                    if( oldest_date == 0 || oldest_date > data.date )
                    {
                        // An oldest_date of 0 means nothing has been seen yet, so the first entry
                        // always sets it. With dates 300, 100, 200 it ends at 100. Every entry
                        // carries the feed's own title as ch_title. With no entries, the initial
                        // values are passed unchanged.
                        oldest_ch_title = data.ch_title;
                        oldest_date = data.date;
                    }
                }

                //=========================================
                // 取得した記事で一番古いものを基準に古い記事を削除する
                db.daoRSS().deleteByChTitle(oldest_ch_title, oldest_date);

                //=========================================
                /* Genre整理 */
                // ArrayList整理
                List<String> listCategories = new ArrayList<String>();
                // Collects distinct non-empty genres in first-seen order. For example, A, B, A,
                // empty gives [A, B].
                for (DataRSS item : mList)
                {
                    if (item.genre == null || item.genre.isEmpty()) continue;

                    Log.v(TAG, "onCreate::Run Categories = " + item.genre);

                    boolean is_exist = false;
                    for (int i = 0; i < listCategories.size(); ++i) {
                        String s = listCategories.get(i);
                        if (s.equals(item.genre)) {
                            is_exist = true;
                            break;
                        }
                    }

                    if (!is_exist) {
                        Log.v(TAG, "onCreate::Run add " + item.genre);
                        listCategories.add(item.genre);
                    }
                }

                // Spinner
                activity.runOnUiThread(() -> {
                    // Runs on the UI thread because it touches the adapter, views and the
                    // activity's spinner.
                    mAdapter.setItems(mList);

                    activity.showDisableView(false);

                    // Once the user has left this screen, its genres are not shown.
                    if (getActivityMain() == null) return;

                    ArrayAdapter<String> categoryAdapter = activity.getTagList();

                    // Cleared first so genres from a previously opened blog do not remain.
                    categoryAdapter.clear();
                    if( listCategories.size() > 0 )
                    {
                        // Position 0 is the blog title, which updateList reads as "show
                        // everything"; the genres follow it.
                        categoryAdapter.add(mDataBlog.title);

                        categoryAdapter.addAll(listCategories);

                        setDisplayShowTitleEnabled(false);
                        // Resets any earlier genre choice to the unfiltered entry.
                        activity.getSpinnerTag().setSelection(0);
                        activity.getSpinnerTag().setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // With no genres, the plain title is shown instead of the spinner.
                        setDisplayShowTitleEnabled(true);
                        activity.getSpinnerTag().setVisibility(View.GONE);
                    }
                    categoryAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onCreate::Run Error = " + e.getMessage());

                activity.runOnUiThread(() -> {
                    // Clears the fetch state before the fallback, even when the screen is already
                    // gone.
                    activity.showDisableView(false);

                    // getDB returns null once the fragment is no longer attached to ActivityMain,
                    // and then nothing is shown.
                    DBRSSReader db = getDB();

                    if (db != null) {
                        // Shows whatever rows getAll returns from the database in place of the
                        // failed fetch.
                        List<DataRSS> list = db.daoRSS().getAll();
                        mAdapter.setItems(list);

                        // エラーダイアログ
                        DialogMessage dlg = new DialogMessage();
                        dlg.mTitle = getString(R.string.dialog_title_error);
                        // The dialog text joins a fixed message, the exception's simple class name
                        // and its message, separated by blank lines.
                        dlg.mMessage = String.format("%s\n\nError:%s\n\nDetail:%s",
                                getString(R.string.message_cant_get_rss),
                                e.getClass().getSimpleName(),
                                e.getMessage());
                        dlg.show(getChildFragmentManager(), "");
                    }
                });
            }
        });

        return v;
    }

    @Override
    public boolean onBack() {
        Log.v(TAG, "onBack >>");
        NavController nc = Navigation.findNavController(getView());
        // Leaves this screen through the navigation back stack.
        nc.popBackStack();

        Log.v(TAG, "onBack <<");
        // The result is not used by the back callback above.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_article_list, menu);

        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        MenuItem menuToggle = menu.findItem(R.id.toggle_detail);

        // mSearchView is first set here, so the back callback depends on the options menu having
        // been created.
        mSearchView = (SearchView) menuSearch.getActionView();
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);

        // Opening the search hides the detail toggle and the home button and starts a new search
        // session.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuToggle.setVisible(false);
                mIsSearched = false;
                setHomeButtonEnabled(false);
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                menuToggle.setVisible(true);
                setHomeButtonEnabled(true);

                // Closing without a submit leaves the list untouched; after a submit, the genre
                // filter is reapplied over the full list.
                if( mIsSearched ) {
                    updateList();
                }

                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mOnBackPressedCallback.setEnabled(true);

        ActivityMain a = getActivityMain();
        if( a != null ) {
            // The tag list belongs to the activity and survives this view, so the spinner's
            // visibility follows whether genres are already loaded.
            if( a.getTagList().getCount() == 0 ) {
                setDisplayShowTitleEnabled(true);
                a.getSpinnerTag().setVisibility(View.GONE);
            } else {
                setDisplayShowTitleEnabled(false);
                a.getSpinnerTag().setVisibility(View.VISIBLE);
            }

            // Attached only while resumed, so spinner changes only filter this list while it is on
            // screen.
            a.getSpinnerTag().setOnItemSelectedListener(mSpinnerOnItemSelectedListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mOnBackPressedCallback.setEnabled(false);

        ActivityMain a = getActivityMain();
        if( a != null ) {
            // Detached so selections made while another screen is in front do not filter this
            // list.
            a.getSpinnerTag().setOnItemSelectedListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean ret;

        // Only the detail toggle is handled here; every other item goes to the base class.
        if( item.getItemId() == R.id.toggle_detail )
        {
            onMenuToggleDetail();
            ret = true;
        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void onMenuToggleDetail()
    {
        mAdapter.setIsDetail(!mAdapter.getIsDetail());

        AppPreference.setIsShownDetail(getContext(), mAdapter.getIsDetail());


        // Notifies each current row separately so all of them rebind in the new mode.
        for (int i = 0; i < mAdapter.getItems().size(); ++i) {
            mAdapter.notifyItemChanged(i);
        }
    }
}
