/*
 * Main screen activity. It picks a theme from the launch intent or from saved preferences before
 * inflating its layout, then sets up the toolbar tag spinner, an optional wallpaper image and an
 * overlay that blocks input. It also opens the Room database and schedules or cancels an hourly
 * background update worker according to preferences. When a NOTIFY_REGULAR_UPDATE_FINISH event
 * arrives through AppEventReceiver, onEventInvoked asks the currently displayed FragmentBlog to
 * check for new posts. The receiver is registered at the end of onCreate, and in onDestroy it is
 * unregistered before the database is closed.
 */
package com.jallevio.garakuta.rssreader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alexto.rateapp2021.RateThisApp;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.common.util.concurrent.ListenableFuture;
import com.jallevio.garakuta.commonlib.ActivityBase;
import com.jallevio.garakuta.rssreader.data.DBRSSReader;
import com.jallevio.garakuta.theme.MaterialTheme;
import com.jallevio.garakuta.util.BitmapUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityMain extends ActivityBase implements AppEventReceiver.Callback  {
    final static String TAG = "ActivityMain";
    /**
     * Unique work name shared by initRegularUpdateWorker and stopRegularUpdateWorker, so both
     * refer to the same periodic job.
     */
    public static final String WORKER_NAME = "Regular_update_worker";

    AppEventReceiver mAppEventReceiver;

    // Arguments
    public static final String KEY_ARG_CURRENT_THEME = "KEY_ARG_CURRENT_THEME";

    private MaterialTheme mCurrentTheme;

    /**
     * Builds the launch intent that carries the theme, which setUpTheme reads back under
     * KEY_ARG_CURRENT_THEME. A freshly built Intent has no extras, so the null branch creates the
     * bundle.
     */
    public static Intent newInstanceIntent(Context context, MaterialTheme currentTheme) {
        Intent intent = new Intent(context, ActivityMain.class);
        Bundle arguments = intent.getExtras();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putSerializable(KEY_ARG_CURRENT_THEME, currentTheme);
        intent.putExtras(arguments);

        return intent;
    }

    public MaterialTheme getCurrentTheme() {
        return mCurrentTheme;
    }

    /**
     * Resolution order is the theme in the intent extras (also written to preferences so it
     * persists), then the saved preference looked up through MaterialTheme.Find, then THEME_GREEN
     * when neither yields a theme. mCurrentTheme is therefore never null after this method.
     */
    public void setUpTheme() {
        // テーマの保持値が取れなかったらアプリケーション設定からデフォルトテーマを取得
        Bundle arguments = getIntent().getExtras();
        if(arguments == null) {
            mCurrentTheme = null;
        } else {
            mCurrentTheme = (MaterialTheme)arguments.getSerializable(KEY_ARG_CURRENT_THEME);
            if(mCurrentTheme != null) {
                AppPreference.setCurrentTheme(this, mCurrentTheme.getThemeResId());
            }
        }
        if(mCurrentTheme == null) {
            mCurrentTheme = MaterialTheme.Find( AppPreference.getCurrentTheme(this));
            if(mCurrentTheme == null) {
                mCurrentTheme = MaterialTheme.THEME_GREEN;
            }
        }

        setTheme(mCurrentTheme.getThemeResId());
    }

    private AppCompatSpinner mSpinnerTag;
    public DBRSSReader getDB() {
        return mDB;
    }
    private DBRSSReader mDB;
    private ArrayAdapter<String> mAdapter;
    private ConstraintLayout mLayoutDisable;

    /**
     * While shown, the overlay is visible and FLAG_NOT_TOUCHABLE makes the whole window ignore
     * touches. Input stays blocked until showDisableView(false) clears the flag.
     */
    public void showDisableView(Boolean isShow) {
        if(isShow) {
            mLayoutDisable.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            mLayoutDisable.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private ImageView mImageWallPaper;
    private Bitmap mBitmapWallPaper;
    /**
     * Only when the preference is on, a bitmap was decoded and the image view exists does the
     * wallpaper get shown, sized to the real display. In every other case the image view is
     * hidden. Exceptions are logged and swallowed, so a bad file never stops the caller.
     */
    public void setWallPaper() {
        try {
            boolean isNeedSetting = false;
            if(AppPreference.getUseWallpaper(this)) {
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point point = new Point();
                display.getRealSize(point);
                Bitmap bitmap = BitmapUtil.createBitmap(getFilesDir() + "/wallpaper", point.x, point.y);
                if(bitmap != null) {
                    if(mImageWallPaper != null) {
                        // Detaches and recycles the previous bitmap before the new one is shown,
                        // so at most one full-screen wallpaper bitmap is held by this activity.
                        if (mBitmapWallPaper != null) {
                            mImageWallPaper.setImageBitmap(null);
                            mBitmapWallPaper.recycle();
                            mBitmapWallPaper = null;
                            System.gc();
                        }
                        mImageWallPaper.setImageBitmap(bitmap);
                        mImageWallPaper.setVisibility(View.VISIBLE);
                        mBitmapWallPaper = bitmap;
                        isNeedSetting = true;
                    }
                }
            }
            if(! isNeedSetting) {
                if(mImageWallPaper != null) {
                    mImageWallPaper.setVisibility(View.GONE);
                }
            }
        }catch(Exception ex) {
            Log.v(TAG, "setWallPaper Error" + ex.getMessage());
        }
    }

    public AppCompatSpinner getSpinnerTag() {
        return mSpinnerTag;
    }

    public ArrayAdapter<String> getTagList() {
        return mAdapter;
    }

    public void initRegularUpdateWorker() {
        Log.v(TAG, "initRegularUpdateWorker >>");

        // Runs WorkerRegularUpdate every hour. KEEP leaves an already enqueued job with the same
        // name untouched, so calling this on every onCreate does not restart the schedule.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WorkerRegularUpdate.class, 1, TimeUnit.HOURS).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        Log.v(TAG, "initRegularUpdateWorker <<");
    }

    public void stopRegularUpdateWorker() {
        Log.v(TAG, "stopRegularUpdateWorker >>");

        WorkManager workManager = WorkManager.getInstance(this);
        ListenableFuture<List<WorkInfo>> infos = workManager.getWorkInfosForUniqueWork(WORKER_NAME);
        try {
            // get() blocks the calling thread until WorkManager answers. Work is cancelled only
            // when some work is registered under WORKER_NAME, and any failure is logged and
            // ignored.
            List<WorkInfo> workInfoList = infos.get();
            if (workInfoList == null || workInfoList.size() == 0) {
                Log.v(TAG, "stopRegularUpdateWorker there is NOT worker ");
            } else {
                workManager.cancelUniqueWork(WORKER_NAME);
            }
        } catch (Exception ex) {
            // 無視
            Log.e(TAG, "stopRegularUpdateWorker error = " + ex.getMessage());
            ex.printStackTrace();
        }
        Log.v(TAG, "stopRegularUpdateWorker <<");
    }

    @Override
    public void onEventInvoked(long id) {
        Log.v(TAG, "onEventInvoked >>");
        Log.v(TAG, "onEventInvoked id = " + id);
        // The broadcast carries a long, but AppEventID values are ints, so the id is narrowed for
        // the switch. Ids with no matching case are ignored.
        int appId = (int)id;

        // 定期更新完了
        switch (appId) {
            case AppEventID.NOTIFY_REGULAR_UPDATE_FINISH:
                Log.v(TAG, "onEventInvoked NOTIFY_REGULAR_UPDATE_FINISH");
                onNotifyRegularUpdateFinish();
                break;
        }
        Log.v(TAG, "onEventInvoked <<");
    }

    // 定期更新終了後のコール
    private void onNotifyRegularUpdateFinish() {
        Log.v(TAG, "onNotifyRegularUpdateFinish >>");
        FragmentManager mgr = getSupportFragmentManager();
        if (mgr == null) {
            Log.v(TAG, "onNotifyRegularUpdateFinish << fragmentManager is null");
            return;
        }

        // nav_host_fragment is looked up twice: first in the activity to get the navigation host,
        // then in the host's child manager to get the fragment actually displayed. The class check
        // below compares exact classes, so a subclass of FragmentBlog would also be skipped.
        Fragment homeFragment = mgr.findFragmentById(R.id.nav_host_fragment);
        Fragment currentFragment = homeFragment.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if(currentFragment == null) {
            Log.v(TAG, "onNotifyRegularUpdateFinish << current fragment is null");
            return;
        }

        // ブログフラグメントの場合だけチェックを実行する
        if(currentFragment.getClass() != FragmentBlog.class) {
            Log.v(TAG, "onNotifyRegularUpdateFinish << current fragment is NOT FragmentBlog");
            return;
        }
        ((FragmentBlog)currentFragment).checkNewBlog();
        Log.v(TAG, "onNotifyRegularUpdateFinish <<");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because a theme set after inflation does not restyle
        // views that already exist.
        setUpTheme();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.activity_home_toolbar);
        setSupportActionBar(toolbar);

        mSpinnerTag = toolbar.findViewById(R.id.spinner);

        mAdapter = new ArrayAdapter<>(this, R.layout.tag_list_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerTag.setAdapter(mAdapter);

        mLayoutDisable = findViewById(R.id.layout_disable);

        mImageWallPaper = findViewById(R.id.image_wallpaper);
        // Needs mImageWallPaper assigned first; otherwise setWallPaper finds it null and shows
        // nothing.
        setWallPaper();

        if (mDB == null) {
            // Main-thread queries are allowed, so getDB() can be queried synchronously from UI
            // code. Multi-instance invalidation lets Room observers here see writes made through
            // other handles on the same database file.
            mDB = Room.databaseBuilder(getApplicationContext(), DBRSSReader.class, "db_rss_reader")
                    .addMigrations(DBRSSReader.MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .enableMultiInstanceInvalidation()
                    .build();
        }

        // Checked on every creation, so the worker's state follows the current preference each
        // time the activity starts.
        if (AppPreference.getUseRegularUpdate(this)) {
            // 定期更新を設定する
            initRegularUpdateWorker();
        } else {
            // 定期更新を解除する
            stopRegularUpdateWorker();
        }

        RateThisApp.init(new RateThisApp.Config(2, 5));
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        // Initialises the ad SDK with an empty completion callback and installs a default request
        // configuration.
        MobileAds.initialize(this, status -> {});
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().build();
        MobileAds.setRequestConfiguration(configuration);

        // Registered last, so events reach onEventInvoked only after the views and the database
        // exist.
        mAppEventReceiver = AppEventReceiver.CreateInstance(this, this);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy >>");

        // The field is nulled after unregistering so the check skips a repeated unregister, which
        // the platform would reject.
        if (mAppEventReceiver != null) {
            mAppEventReceiver.unregister();
            mAppEventReceiver = null;
        }

        super.onDestroy();

        // Each instance builds its own database handle in onCreate.
        mDB.close();

        Log.v(TAG, "onDestroy <<");
    }
}
