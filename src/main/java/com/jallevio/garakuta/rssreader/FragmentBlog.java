/*
 * Shows the user's subscribed feeds as a reorderable list and lets the user add, delete and
 * refresh them, using a local database reached through getDB().daoBlog(). Adding goes through
 * addBlog. It inserts the row locally, then records the feed in a shared Firebase Realtime
 * Database list for the device language, raising a rate count when the URL is already there. That
 * same list, sorted by rate, fills the pick-from-list dialog. Refresh runs one worker thread that
 * reads the listed feeds in turn until stopped, and sets is_new when a feed's newest entry link is
 * not yet in the article table. Favicons are saved under a file name built from the blog id;
 * onResume reloads the list and re-syncs unread flags, and onPause stops the refresh loop between
 * feeds.
 */
package com.jallevio.garakuta.rssreader;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jallevio.garakuta.dialog.DialogMessage;
import com.jallevio.garakuta.dialog.DialogQuestion;
import com.jallevio.garakuta.dialog.DialogResourceClose;
import com.jallevio.garakuta.dialog.DialogSelectItems;
import com.jallevio.garakuta.rssreader.data.DaoBlog;
import com.jallevio.garakuta.rssreader.data.DataBlog;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.ParsingFeedException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click listener only for the add button; row taps go through mAdapterClickIF
 * instead.
 */
public class FragmentBlog extends FragmentBaseApp implements View.OnClickListener
{
    private static final String TAG = "FragmentBlog";
    private View mView;
    private RecyclerView mListView;
    private AppCompatImageView mImageNoNote;
    private AppCompatTextView mTextNoNote;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mButtonAdd;
    private AdapterBlog mAdapter;
    private ActionMode mActionMode;
    /**
     * Signed in anonymously in onCreate; the Firebase reads and writes below do not wait for that
     * sign-in to finish.
     */
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseDatabase mFirebaseDB = FirebaseDatabase.getInstance();
    /**
     * The node name joins a fixed prefix with the default locale's language code, so devices set
     * to different languages use separate shared lists. addBlog writes to it and addBlogByList
     * reads from it.
     */
    DatabaseReference mRDBBlogList = mFirebaseDB.getReference("registered_blog_list-" + Locale.getDefault().getLanguage());

    /**
     * Drag moves rows up or down. Although LEFT is declared as the swipe direction, getSwipeDirs
     * returns 0, so onSwiped only logs.
     */
    final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT)
    {
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            // Zero turns swiping off for every row and overrides the LEFT flag passed to the
            // constructor.
            return 0;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target)
        {
            // Swaps the two rows in the adapter list and also swaps their order values, then saves
            // both rows, so the stored order matches the screen after each step. Example: rows at
            // positions 2 and 3 with orders 7 and 8; the row that moves to 3 gets order 8 and the
            // row that moves to 2 gets order 7.
            AdapterBlog adapter = (AdapterBlog)recyclerView.getAdapter();
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();

            DataBlog data_from = adapter.getItems().get(from);
            DataBlog data_to = adapter.getItems().get(to);

            adapter.getItems().set(from, data_to);
            adapter.getItems().set(to, data_from);
            adapter.notifyItemMoved(from, to);

            int tmp = data_from.order;
            data_from.order = data_to.order;
            data_to.order = tmp;

            // Both rows are written on every step of a drag, not only when the drag ends.
            getDB().daoBlog().update(data_from);
            getDB().daoBlog().update(data_to);

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {
            Log.v(TAG, "onSwiped >>");
            Log.v(TAG, "onSwiped <<");
        }

    });

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static FragmentBlog newInstance()
    {
        FragmentBlog fragment = new FragmentBlog();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the adapter's items with every row from the DAO. The empty-state image and text are
     * shown only when that list has no rows. It runs on resume and, on the UI thread, after each
     * add.
     */
    public void updateList()
    {
        DaoBlog dao = getDB().daoBlog();
        mAdapter.setItems(dao.getAll());
        if(mAdapter.getItems().size() > 0)
        {
            mImageNoNote.setVisibility(View.GONE);
            mTextNoNote.setVisibility(View.GONE);
        }
        else
        {
            mImageNoNote.setVisibility(View.VISIBLE);
            mTextNoNote.setVisibility(View.VISIBLE);
        }
    }

    //未読のブログを確認する
    public void checkNewBlog()
    {
        // Re-reads each listed blog by id and copies its is_new flag into the in-memory item when
        // the two differ, redrawing only the rows that changed. Items whose id no longer returns a
        // row are left as they are.
        Log.v(TAG, "checkNewBlog >>");

        DaoBlog dao = getDB().daoBlog();
        List<DataBlog> blogs = mAdapter.getItems();
        for (int i = 0; i < blogs.size(); i++)
        {
            DataBlog blog_listview = blogs.get(i);
            DataBlog blog_db = dao.get(blog_listview.id);
            if(blog_db != null && blog_listview.is_new != blog_db.is_new)
            {
                blog_listview.is_new = blog_db.is_new;
                mAdapter.notifyItemChanged(i);
            }
        }

        Log.v(TAG, "checkNewBlog <<");
    }

    /**
     * Inserts the blog locally first, then looks for the same URL in the shared Firebase list. The
     * query orders by url and uses the URL as both start and end, so it matches only children
     * whose url equals it exactly. The Firebase step is asynchronous and does not undo the local
     * insert if it fails.
     */
    private void addBlog(DataBlog data)
    {
        getDB().daoBlog().insertAll(data);

        Query query = mRDBBlogList.orderByChild("url").startAt(data.url).endAt(data.url);
        query.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                Log.v(TAG, "onDataChange >>");
                Log.v(TAG, String.format("onDataChange child count = %d", dataSnapshot.getChildrenCount()));
                if(dataSnapshot.getChildrenCount() == 0)
                {
                    // No match: push() stores the blog under a newly generated key, carrying the
                    // rate the caller set.
                    mRDBBlogList.push().setValue(data);
                }
                else
                {
                    Iterator<DataSnapshot> children = dataSnapshot.getChildren().iterator();
                    while (children.hasNext())
                    {
                        DataSnapshot child = children.next();
                        Log.v(TAG, String.format("onDataChange key = %s", child.getKey()));
                        DataBlog child_data = child.getValue(DataBlog.class);
                        // Each matching child has its rate raised by one and is written back under
                        // its own key; for example, a stored rate of 4 becomes 5.
                        child_data.rate += 1;
                        mRDBBlogList.child(child.getKey()).setValue(child_data);
                        Log.v(TAG, String.format("onDataChange title = %s", child_data.title));
                    }
                }

                Log.v(TAG, "onDataChange <<");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {

            }
        });
    }

    /**
     * Copies web_url into output_file and returns an HTTP status. It returns 200 after the whole
     * body is copied. Any other reply except 301 returns the server's code without writing the
     * file. Any exception, including one part-way through the copy, returns 0. A 301 is followed
     * by calling itself with the Location header, so the caller gets the final response's code.
     */
    private int downloadFile(String web_url, String output_file)
    {
        int this_response_code = 0;
        HttpURLConnection http_con = null;

        try
        {
            URL url = new URL(web_url);
            http_con = (HttpURLConnection) url.openConnection();

            http_con.connect();
            this_response_code = http_con.getResponseCode();
            Log.v(TAG, "downloadFile ResponseCode = " + this_response_code);
            //301のときは場所移転
            if(this_response_code == HttpURLConnection.HTTP_MOVED_PERM)
            {
                //Locationにリダイレクト先URLが取得できる
                String new_url = http_con.getHeaderField("Location");
                Log.v(TAG, "downloadFile new url = " + new_url);

                // The finally block still runs and disconnects this first connection, but only
                // after the recursive download has returned.
                return downloadFile(new_url, output_file);
            }
            if(this_response_code != HttpURLConnection.HTTP_OK)
            {
                return this_response_code;
            }

            // try-with-resources closes the four streams before finally disconnects. The 4096-byte
            // buffer is copied in chunks until read returns -1.
            try(InputStream in = http_con.getInputStream();
                DataInputStream dataInStream = new DataInputStream(in);
                FileOutputStream fos = new FileOutputStream(output_file);
                DataOutputStream dataOutStream = new DataOutputStream(fos))
            {
                byte[] b = new byte[4096];
                int readByte = 0;

                while(-1 != (readByte = dataInStream.read(b)))
                {
                    dataOutStream.write(b, 0, readByte);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "downloadFile Error = " + e.getMessage());
            this_response_code = 0;
        }
        finally
        {
            if(http_con != null)
                http_con.disconnect();
        }

        return this_response_code;
    }

    private void downloadFavicon(String url, String output_file)
    {
        String search_icon_url = url;

        FindRss.FaviconEntity entity = FindRss.GetFaviconUrl(search_icon_url);
        if(entity == null)
            return;

        //相対パスのときの対策
        if(entity.Url.indexOf("http") != 0)
        {
            try
            {
                URL url_t = new URL(search_icon_url);
                search_icon_url = url_t.getProtocol() + "://" + url_t.getAuthority();
                if(entity.Url.startsWith("/"))
                    search_icon_url += entity.Url;
                else
                    search_icon_url += "/" + entity.Url;
            }
            catch (Exception e)
            {
                Log.e(TAG, "downloadFavicon Error = " + e.getMessage());
                // If url cannot be parsed, the relative icon path is used exactly as FindRss
                // returned it.
                search_icon_url = entity.Url;
            }
        }
        else
        {
            search_icon_url = entity.Url;
        }

        int http_code = downloadFile(search_icon_url, output_file);
        if(http_code == HttpURLConnection.HTTP_NOT_FOUND)
        {
            String search_icon_url2 = url;
            // When both sides have a slash at the join, one is dropped, so a page ending in "/"
            // plus "/a.ico" gives page + "a.ico".
            if(url.endsWith("/") && entity.Url.startsWith("/"))
                search_icon_url2 += entity.Url.substring(1);
            else
                search_icon_url2 += entity.Url;

            downloadFile(search_icon_url2, output_file);
        }
    }

    //ファビコン用のパス
    private File getFaviconFile(DataBlog data)
    {
        // The path is <files dir>/favicon/icon_<id>.ico, so each file belongs to the blog's
        // database id; onMenuDelete uses the same path to remove it. The subfolder is created the
        // first time it is needed.
        File file_dir = getActivity().getFilesDir();
        File sub_dir = new File(file_dir, "favicon");
        if(!sub_dir.exists())
            sub_dir.mkdir();

        return new File(sub_dir, "icon_" + data.id + ".ico");
    }

    /**
     * Callers pass the feed's site link (feed.getLink()), not the feed URL, as the page to search
     * for an icon.
     */
    private void downloadFavicon(String url, DataBlog data)
    {
        File file = getFaviconFile(data);
        downloadFavicon(url, file.getAbsolutePath());
    }

    /**
     * Starts anonymous Firebase sign-in every time the fragment is created. The result goes only
     * to mAuthCompleteListener, which logs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();

        mAuth.signInAnonymously().addOnCompleteListener(mAuthCompleteListener);
    }

    /**
     * Only logs the current user's name and uid; if sign-in failed, nothing else happens.
     */
    private final OnCompleteListener mAuthCompleteListener = new OnCompleteListener()
    {
        @Override
        public void onComplete(@NonNull Task task)
        {
            Log.v(TAG, "OnCompleteListener >>");
            FirebaseUser user = mAuth.getCurrentUser();
            //サインインに失敗したときはユーザーがいない
            if(user != null)
            {
                Log.v(TAG, "OnCompleteListener getDisplayName = " + user.getDisplayName());
                Log.v(TAG, "OnCompleteListener Uid = " + user.getUid());
            }

            Log.v(TAG, "OnCompleteListener <<");
        }
    };

    /**
     * Back on this screen closes the whole activity. The callback is enabled in onResume and
     * disabled in onPause, and onCreateView registers it with the view lifecycle owner, so it is
     * removed when the view is destroyed.
     */
    private final OnBackPressedCallback mOnBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            getActivityMain().finish();
        }
    };

    private LinearLayout mAdContainerView;
    /**
     * Inflates the list screen and connects it to the adapter, the drag helper, the add button,
     * the ad container, back handling, the refresh animation and pull-to-refresh. The adapter is
     * given the same ItemTouchHelper that is attached to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_blog, container, false);
        mListView = mView.findViewById(R.id.list);
        mImageNoNote = mView.findViewById(R.id.image_no_note);
        mTextNoNote = mView.findViewById(R.id.text_no_note);
        mSwipeRefreshLayout = mView.findViewById(R.id.swiped_layout);
        mButtonAdd = mView.findViewById(R.id.button_add_note);
        mButtonAdd.setOnClickListener(this);

        mAdapter = new AdapterBlog(getContext());
        mAdapter.setOnItemClickListener(mAdapterClickIF);
        mAdapter.mItemTouchHelper = mItemTouchHelper;
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mListView.setAdapter(mAdapter);
        mItemTouchHelper.attachToRecyclerView(mListView);

        //アクションバーにメニューを追加する
        setHasOptionsMenu(true);

        //AdMob
        mAdContainerView = mView.findViewById(R.id.adView);
        // Posting waits until after the container's first layout, so getAdSize can usually read a
        // non-zero width.
        mAdContainerView.post(this::loadBanner);

        //戻るキー処理
        ActivityMain activity = getActivityMain();
        activity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mOnBackPressedCallback);

        //メニュー用アニメーション
        mAnimationRotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);

        //スワイプリフレッシュ初期化
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        // Both spinner colors are transparent, so pull-to-refresh shows no visible progress
        // circle; onMenuRefresh rotates the toolbar refresh icon instead.
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.TRANSPARENT);
        mSwipeRefreshLayout.setColorSchemeColors(Color.TRANSPARENT);

        return mView;
    }

    /**
     * The swipe spinner is stopped at once, not when loading ends. onMenuRefresh ignores the
     * request if a refresh thread is still alive.
     */
    private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            //止める
            mSwipeRefreshLayout.setRefreshing(false);

            //フェッチする
            onMenuRefresh();
        }
    };

    /**
     * Resets the toolbar to the app title with no home button, then empties and hides the
     * activity's tag spinner. It clears the notification posted under
     * WorkerRegularUpdate.NOTIFICATION_ID before reloading. updateList must run before
     * checkNewBlog, because checkNewBlog walks the adapter's current items.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        setTitle(getString(R.string.app_name));
        setHomeButtonEnabled(false);
        mOnBackPressedCallback.setEnabled(true);

        ActivityMain activity = getActivityMain();
        if(activity != null)
        {
            setDisplayShowTitleEnabled(true);

            //SpinnerのItemを消す
            activity.getTagList().clear();
            activity.getSpinnerTag().setVisibility(View.GONE);
        }

        //未読数をクリア
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        notificationManagerCompat.cancel(WorkerRegularUpdate.NOTIFICATION_ID);

        //リスト表示
        updateList();

        //未読のRSS記事を確認する
        checkNewBlog();
    }

    /**
     * Sets the stop flag read by the refresh thread: the thread finishes the feed it is reading
     * and exits before the next one. The icon animation is cleared here too, because the thread's
     * own reset may come later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        mOnBackPressedCallback.setEnabled(false);

        //スレッドを止める
        mThreadRefreshStop = true;

        //RefreshButton操作中だったらアニメーションを戻す
        View vw = getActivity().findViewById(R.id.refresh);
        if(vw != null)
        {
            mAnimationRotate.cancel();
            mAnimationRotate.reset();
            vw.clearAnimation();
        }
    }

    MenuItem mMenuItemRefresh;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_blog_list, menu);

        mMenuItemRefresh = menu.findItem(R.id.refresh);
    }

    /**
     * Handles refresh, edit mode and settings; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                onMenuRefresh();
                return true;
            case R.id.edit:
                onMenuEdit();
                return true;
            case R.id.menu_setting:
                onMenuSetting();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMenuSetting()
    {
        NavDirections action = FragmentBlogDirections.actionFragmentBlogToFragmentSetting();
        Navigation.findNavController(mView).navigate(action);
    }

    /**
     * Opens the contextual action bar and turns on row selection. mActionMode is kept so the
     * delete dialog can close it.
     */
    private void onMenuEdit()
    {
        mActionMode = getActivityMain().startActionMode(mEditActionMode);
        mAdapter.setEnableSelect(true);
    }

    /**
     * With nothing selected, it only shows a message and leaves action mode open. Otherwise a
     * confirmation dialog deletes on OK. Both OK and Cancel end action mode, and
     * onDestroyActionMode then clears the selection.
     */
    private void onMenuDelete()
    {
        FragmentManager manager = getChildFragmentManager();

        if(mAdapter.getSelectedItemCount() == 0)
        {
            DialogMessage dlg = new DialogMessage();
            dlg.mMessage = getString(R.string.note_list_message_select_file);
            dlg.show(manager, "");
            return;
        }

        DialogQuestion dlg = new DialogQuestion();
        dlg.mMessage = getString(R.string.note_list_message_confirm_delete);
        dlg.mOkClickListener = (dlg_v, dlg_w) ->
        {
            List<Integer> selected_items = mAdapter.getSelectedItems();
            // The blogs are collected before any removal, because removing rows shifts positions
            // and later indices would point at the wrong items.
            List<DataBlog> delete_blogs = new ArrayList<>();
            for (Integer index : selected_items)
            {
                DataBlog blog = mAdapter.getItems().get(index);
                delete_blogs.add(blog);
            }
            DaoBlog dao = getDB().daoBlog();
            for(int i=0; i<selected_items.size(); i++)
            {
                DataBlog delete_blog = delete_blogs.get(i);
                // Deletes the blog's favicon file if one was downloaded, then deletes the database
                // row by id.
                File favicon_file = getFaviconFile(delete_blog);
                if(favicon_file.exists())
                    favicon_file.delete();
                dao.delete(delete_blog.id);
                // Subtracting i allows for rows already removed in this loop, which works when the
                // selected positions come in ascending order. Example: selecting 1 and 3 notifies
                // 1, then 3 - 1 = 2.
                mAdapter.notifyItemRemoved(selected_items.get(i) - i);
                mAdapter.getItems().remove(delete_blog);
            }
            mActionMode.finish();
        };
        dlg.mCancelClickListener = (dlg_v, dlg_w) ->
        {
            mActionMode.finish();
        };
        dlg.show(manager, "");
    }

    private AdView mAdView;
    Animation mAnimationRotate;
    /**
     * Kept so onMenuRefresh can refuse to start a second refresh while one is still alive.
     */
    private Thread mThreadRefresh;
    /**
     * Declared volatile because onPause writes it on the main thread while the refresh thread
     * reads it.
     */
    private volatile boolean mThreadRefreshStop = false;
    /**
     * Reads the listed feeds one after another on a single worker thread and marks a blog as new
     * when its latest entry is not yet stored. It returns at once if the previous refresh thread
     * is still running. The refresh icon rotates until the loop ends or is stopped.
     */
    private void onMenuRefresh()
    {
        Log.v(TAG, "onMenuRefresh >>");

        if((mThreadRefresh != null) && (mThreadRefresh.isAlive()))
        {
            Log.v(TAG, "onMenuRefresh << thread is running");
            return;
        }

        // Reset before the new thread starts, so a stop request left from an earlier pause does
        // not end this run straight away.
        mThreadRefreshStop = false;

        View vw = getActivity().findViewById(R.id.refresh);
        if(vw != null)
            vw.startAnimation(mAnimationRotate);

        //blogの更新
        mThreadRefresh = new Thread(() ->
        {
            Log.v(TAG, "onMenuRefresh::thread >>");

            // The size is read again on each pass from the adapter's live list, and the stop flag
            // is checked before each feed.
            for(int i=0; i<mAdapter.getItems().size(); i++)
            {
                if(mThreadRefreshStop)
                {
                    Log.v(TAG, "onMenuRefresh::thread stop signal");
                    break;
                }

                // A copy of i, because the callback lambda needs an effectively final index.
                int index = i;
                DataBlog data = mAdapter.getItems().get(i);
                Log.v(TAG, "onMenuRefresh::thread read thread >>");
                Log.v(TAG, "onMenuRefresh::thread read thread url = " + data.url);
                // ReadRSS returns a thread. Joining it below keeps only one feed request in flight
                // and lets the stop flag be checked between feeds.
                Thread th_read_rss = ReadRss.ReadRSS(data.url, new ReadRss.Callback()
                {
                    @Override
                    public void onFinish(SyndFeed feed)
                    {
                        boolean is_changed = false;

                        // Only the first entry is checked. If it has a link and daoRSS has no row
                        // for that link, a blog that is not yet new becomes new. If the first
                        // entry has no link, a new blog is cleared. A link already stored leaves
                        // is_new as it was, and a feed with no entries changes nothing.
                        if(feed.getEntries().size() > 0)
                        {
                            SyndEntry latest_entry = feed.getEntries().get(0);
                            if(latest_entry.getLink() != null)
                            {
                                //DBに存在しないかつis_newがfalseのときは変更
                                if(getDB().daoRSS().get(latest_entry.getLink()) == null)
                                {
                                    if(!data.is_new)
                                    {
                                        is_changed = true;
                                        data.is_new = true;
                                    }
                                }
                            }
                            else
                            {
                                if(data.is_new)
                                {
                                    is_changed = true;
                                    data.is_new = false;
                                }
                            }

                            Log.v(TAG, "onMenuRefresh::thread is_changed = " + is_changed);
                            // data is the adapter's own item, so its flag changes in memory even
                            // when nothing is saved. The row is saved, with last_update_date set
                            // to now, only while the fragment is still attached, and it is redrawn
                            // on the UI thread.
                            Activity activity = getActivity();
                            if(activity != null && is_changed)
                            {
                                data.last_update_date = Calendar.getInstance().getTimeInMillis();
                                getDB().daoBlog().update(data);
                                activity.runOnUiThread(() ->
                                {
                                    mAdapter.notifyItemChanged(index);
                                });
                            }
                        }
                    }

                    // A feed that fails to read changes nothing; once its thread ends, the loop
                    // moves on to the next feed.
                    @Override
                    public void onError(Exception ex)
                    {
                    }
                });
                try
                {
                    th_read_rss.join();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "onMenuRefresh::thread Error = " + ex.toString());
                }
                Log.v(TAG, "onMenuRefresh::thread read thread <<");
            }

            //RefreshButton表示を戻す
            // Posted to the button itself, as the fragment may have left its activity by now.
            if(null != vw)
            {
                vw.post(() ->
                {
                    mAnimationRotate.cancel();
                    mAnimationRotate.reset();
                    vw.clearAnimation();
                });
            }

            Log.v(TAG, "onMenuRefresh::thread <<");
        });
        mThreadRefresh.start();

        Log.v(TAG, "onMenuRefresh <<");

    }

    /**
     * Creates a new AdView on each call and replaces whatever the container held. It sizes the
     * AdView with getAdSize and then starts the load.
     */
    private void loadBanner()
    {
        mAdView = new AdView(getContext());
        mAdView.setAdUnitId(getString(R.string.admob_banner_id));

        mAdContainerView.removeAllViews();
        mAdContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * Returns an anchored adaptive banner size for the container's width in dp, or null when the
     * fragment has no activity. If the container has not been laid out yet, the full screen width
     * is used instead. Example: 1080 px at density 2.75 gives (int) 392.7 = 392 dp.
     */
    private AdSize getAdSize()
    {
        Activity activity = getActivity();
        if(activity == null)
        {
            return null;
        }

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = mAdContainerView.getWidth();

        if(adWidthPixels == 0)
        {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.button_add_note)
            onClick_ButtonAddNote();
    }

    /**
     * Offers two ways to add a feed: index 0 means typing a URL, and any other index opens the
     * shared list.
     */
    private void onClick_ButtonAddNote()
    {
        DialogSelectItems dlg = new DialogSelectItems();
        dlg.mItems = new String[]{getString(R.string.option_add_blog_input_url), getString(R.string.option_add_blog_list)};
        dlg.mOkClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if(i == 0)
                    addBlogByUrl();
                else
                    addBlogByList();
            }
        };

        dlg.show(getChildFragmentManager(), "");
    }

    private void addBlogByUrl()
    {
        DialogAddBlog dlg = new DialogAddBlog();
        dlg.setTitle(getString(R.string.add_rss_url_from_web));

        dlg.mOkClickListener = (v, w) ->
        {
            String url = dlg.mEditText.getText().toString();
            // An empty field shows a "no URL" message instead of reading anything.
            if(url != null && !url.isEmpty())
            {
                if(url.indexOf("http") != 0)
                    url = "http://" + url;

                ActivityMain activity = getActivityMain();
                activity.showDisableView(true);
                String final_url = url;
                ReadRss.ReadRSS(url, new ReadRss.Callback()
                {
                    @Override
                    public void onFinish(SyndFeed feed)
                    {
                        //blogを追加
                        DataBlog blog = new DataBlog();
                        blog.title = feed.getTitle();
                        blog.url = final_url;
                        blog.rate = 0;
                        blog.category = "";
                        // getMaxOrder() + 1 puts the new blog after all existing ones; with a
                        // current maximum of 4 it gets 5.
                        blog.order = getDB().daoBlog().getMaxOrder() + 1;
                        blog.last_update_date = Calendar.getInstance().getTimeInMillis();
                        addBlog(blog);

                        //Faviconをdownloadする
                        DataBlog lastBlog = getDB().daoBlog().getByIndex(getDB().daoBlog().count()-1);
                        downloadFavicon(feed.getLink(), lastBlog);

                        activity.runOnUiThread(() ->
                        {
                            updateList();
                            activity.showDisableView(false);
                        });
                    }

                    @Override
                    public void onError(Exception ex)
                    {
                        Log.v(TAG, "ReadRSS::onError >>");
                        Log.v(TAG, "ReadRSS::onError Exception = " + ex.getClass().getName());
                        Log.v(TAG, "ReadRSS::onError Error = " + ex.getMessage());

                        //指定したURLがRSSでない場合、ページからフィードを探す
                        if(ex instanceof ParsingFeedException)
                        {
                            // FindRss scans the page at the typed URL for links to feeds.
                            List<FindRss.FeedEntity> feed_url_list = FindRss.GetFeedUrl(final_url);

                            activity.runOnUiThread(() ->
                            {
                                activity.showDisableView(false);
                            });

                            //チャンネルが見つかった場合
                            if(feed_url_list != null && feed_url_list.size() > 0)
                            {
                                DialogSelectItems dlg2 = new DialogSelectItems();
                                dlg2.mTitle = getString(R.string.select_subscribe_channel);
                                dlg2.mItems = new String[feed_url_list.size()];
                                for(int i=0; i<feed_url_list.size(); i++)
                                {
                                    // Feeds with no title are labelled by position; for example,
                                    // the third one becomes "RSS 3".
                                    if(feed_url_list.get(i).Title == null || feed_url_list.get(i).Title.isEmpty())
                                        dlg2.mItems[i] = "RSS " + (i + 1);
                                    else
                                        dlg2.mItems[i] = feed_url_list.get(i).Title;
                                }
                                dlg2.mOkClickListener = (v, w) ->
                                {
                                    //相対パス考慮
                                    String rss_url = "";
                                    // An absolute feed URL is used as it is. A relative one is
                                    // added to the typed URL, dropping one slash when both sides
                                    // have it, so a base ending in "/" plus "/feed" gives base +
                                    // "feed".
                                    if(feed_url_list.get(w).feedUrl.indexOf("http") == 0)
                                    {
                                        rss_url = feed_url_list.get(w).feedUrl;
                                    }
                                    else
                                    {
                                        rss_url = feed_url_list.get(w).feedUrl;
                                        if(final_url.endsWith("/") && rss_url.startsWith("/"))
                                            rss_url = final_url + rss_url.substring(1);
                                        else
                                            rss_url = final_url + rss_url;
                                    }

                                    activity.showDisableView(true);
                                    String _selected_url = rss_url;
                                    ReadRss.ReadRSS(rss_url, new ReadRss.Callback()
                                    {
                                        @Override
                                        public void onFinish(SyndFeed feed)
                                        {
                                            //blogを追加
                                            DataBlog blog = new DataBlog();
                                            blog.title = feed.getTitle();
                                            blog.url = _selected_url;
                                            blog.rate = 0;
                                            blog.category = "";
                                            blog.order = getDB().daoBlog().getMaxOrder() + 1;
                                            blog.last_update_date = Calendar.getInstance().getTimeInMillis();
                                            addBlog(blog);

                                            //Faviconをdownloadする
                                            DataBlog lastBlog = getDB().daoBlog().getByIndex(getDB().daoBlog().count()-1);
                                            downloadFavicon(feed.getLink(), lastBlog);

                                            activity.runOnUiThread(() ->
                                            {
                                                updateList();
                                                activity.showDisableView(false);
                                            });
                                        }

                                        @Override
                                        public void onError(Exception ex)
                                        {

                                            activity.runOnUiThread(() ->
                                            {
                                                activity.showDisableView(false);
                                            });

                                            DialogMessage dlg = new DialogMessage();
                                            dlg.mTitle = getString(R.string.dialog_title_error);
                                            dlg.mMessage = ex.getMessage();
                                            dlg.show(getChildFragmentManager(), "");
                                        }
                                    });
                                };
                                dlg2.show(getChildFragmentManager(), null);
                            }
                            else
                            {
                                DialogMessage dlg2 = new DialogMessage();
                                dlg2.mTitle = getString(R.string.dialog_title_error);
                                dlg2.mMessage = getString(R.string.message_not_found_rss);
                                dlg2.show(getChildFragmentManager(), "");
                            }
                        }
                        //それ以外のエラーの場合
                        else
                        {
                            activity.runOnUiThread(() ->
                            {
                                activity.showDisableView(false);

                                DialogMessage dlg2 = new DialogMessage();
                                dlg2.mTitle = getString(R.string.dialog_title_error);
                                // The message adds the exception's class name and text to the
                                // standard "not found" line.
                                dlg2.mMessage = String.format("%s\n\nError:%s\n\nDetail:%s", getString(R.string.message_not_found_rss), ex.getClass().getName(), ex.getMessage());
                                dlg2.show(getChildFragmentManager(), "");
                            });
                        }
                        Log.v(TAG, "ReadRSS::onError <<");
                    }
                });
            }
            else
            {
                DialogMessage dlg2 = new DialogMessage();
                dlg2.mMessage = getString(R.string.message_error_no_url);
                dlg2.show(getChildFragmentManager(), null);
            }
        };
        dlg.show(getChildFragmentManager(), null);
    }

    /**
     * Loads up to 1000 of the highest-rated blogs from the shared Firebase list and shows them in
     * a dialog. Tapping one closes the dialog and stores the blog through addBlog with the next
     * local order, which also raises its shared rate. The blog's feed is then read only to find
     * the favicon, and the list refreshes whether that read succeeds or fails.
     */
    private void addBlogByList()
    {
        // limitToLast on an ordering by rate keeps the 1000 highest rates, which arrive lowest
        // first.
        Query query = mRDBBlogList.orderByChild("rate").limitToLast(1000);

        //プログレス表示するために画面ブロックする
        ActivityMain activity = getActivityMain();
        activity.showDisableView(true);

        query.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                Log.v(TAG, "onDataChange >>");

                activity.runOnUiThread(() ->
                {
                    activity.showDisableView(false);

                    //全部listに詰める
                    List<DataBlog> blogs = new ArrayList<>();
                    Iterator<DataSnapshot> children = dataSnapshot.getChildren().iterator();
                    Log.v(TAG, String.format("onDataChange child count = %d", dataSnapshot.getChildrenCount()));
                    while (children.hasNext())
                    {
                        DataSnapshot child = children.next();
                        DataBlog child_data = child.getValue(DataBlog.class);
                        // Inserting at index 0 reverses the ascending order: rates that arrive as
                        // 1, 5, 9 are shown as 9, 5, 1.
                        blogs.add(0, child_data);
                    }

                    DialogResourceClose dlg = new DialogResourceClose();
                    ViewBlogList view = new ViewBlogList(activity);
                    view.setDB(blogs);
                    view.mAdapter.setOnItemClickListener(new AdapterClickIF()
                    {
                        @Override
                        public void onItemClicked(int position)
                        {
                            dlg.dismiss();
                            DataBlog blog = view.mAdapter.getItems().get(position);

                            //blogを追加
                            blog.order = getDB().daoBlog().getMaxOrder() + 1;
                            // The Firebase object is stored locally as it is, except for order, so
                            // it keeps its title, url and rate.
                            addBlog(blog);

                            activity.showDisableView(true);

                            ReadRss.ReadRSS(blog.url, new ReadRss.Callback()
                            {
                                @Override
                                public void onFinish(SyndFeed feed)
                                {
                                    //Faviconをdownloadする
                                    DataBlog lastBlog = getDB().daoBlog().getByIndex(getDB().daoBlog().count()-1);
                                    downloadFavicon(feed.getLink(), lastBlog);

                                    activity.runOnUiThread(() ->
                                    {
                                        activity.showDisableView(false);
                                        updateList();
                                    });
                                }

                                @Override
                                public void onError(Exception ex)
                                {
                                    activity.runOnUiThread(() ->
                                    {
                                        activity.showDisableView(false);
                                        updateList();
                                    });
                                }
                            });
                        }

                        @Override
                        public void onItemLongClicked(int position)
                        {

                        }
                    });
                    dlg.mView = view.mView;
                    dlg.show(getChildFragmentManager(), "");
                });

                Log.v(TAG, "onDataChange <<");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                // A cancelled read only hides the disable view; no message is shown.
                activity.runOnUiThread(() ->
                {
                    activity.showDisableView(false);
                });
            }
        });
    }

    //region EditActionMode
    private final ActionMode.Callback mEditActionMode = new ActionMode.Callback()
    {
        // Returning false when detached cancels the action mode. Otherwise it shows the delete
        // menu and hides the add button until the mode ends.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            FragmentActivity activity = getActivity();
            if(activity == null)
                return false;

            mode.setTitle(R.string.note_list_title_mode_delete);
            activity.getMenuInflater().inflate(R.menu.menu_blog_list_edit_mode, menu);
            mButtonAdd.setVisibility(View.GONE);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean ret = false;
            switch (item.getItemId())
            {
                case R.id.menu_delete:
                    onMenuDelete();
                    ret = true;
                    break;
                default:
                    break;
            }
            return ret;
        }

        // Called when the mode ends, whether by delete, by cancel or by the close button; it
        // clears selections, turns selection off and brings back the add button.
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            mAdapter.clearSelections(true);
            mAdapter.setEnableSelect(false);
            mButtonAdd.setVisibility(View.VISIBLE);
        }
    };
    //endregion

    private final AdapterClickIF mAdapterClickIF = new AdapterClickIF()
    {
        // Reloads the tapped blog from the database by id instead of using the list item. It sets
        // last_update_date to now, clears is_new and saves. It then passes that row to the article
        // screen through the generated navigation action.
        @Override
        public void onItemClicked(int position)
        {
            //blogの更新日を変更する
            DataBlog data = getDB().daoBlog().get(mAdapter.getItems().get(position).id);
            data.last_update_date = Calendar.getInstance().getTimeInMillis();
            data.is_new = false;
            getDB().daoBlog().update(data);

            //blog articleを開く
            NavDirections action = FragmentBlogDirections.actionFragmentBlogToFragmentArticle().setDataBlog(data);
            Navigation.findNavController(mView).navigate(action);
        }

        @Override
        public void onItemLongClicked(int position)
        {
        }
    };
}
