/*
 * A WorkManager job that checks each stored blog's feed for a new latest article, marks blogs
 * whose article is unseen as new, and notifies the user. doWork walks the blog table by index,
 * fetches each feed with ReadRss, and joins that thread before moving on. The feeds are therefore
 * read one at a time, and each callback's database writes and its mIsFoundNewArticle update finish
 * before the next blog. After the loop it posts one notification if anything was found, broadcasts
 * the finish event, and closes the database opened in the constructor.
 */
package com.jallevio.garakuta.rssreader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.room.Room;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jallevio.garakuta.rssreader.data.DBRSSReader;
import com.jallevio.garakuta.rssreader.data.DataBlog;
import com.jallevio.garakuta.rssreader.data.DataRSS;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;

import java.util.Calendar;

//--------------------------------------------------------------------------
// RSS定期更新チェック
//--------------------------------------------------------------------------
public class WorkerRegularUpdate extends Worker {
    //------------------------------------------------------------
    // public define
    //------------------------------------------------------------
    public static final int NOTIFICATION_ID = 1;

    //------------------------------------------------------------
    // private define
    //------------------------------------------------------------
    private static final String TAG = "WorkerRegularUpdate";
    /**
     * This id ties the notification builder to the channel that notificationShow registers on
     * Android 8.0 and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFY_RSS_READER_DETECT_UPDATE";

    //------------------------------------------------------------
    // 通知用変数
    //------------------------------------------------------------
    private Notification mNotification;
    private NotificationCompat.Builder mNotifyBuilder;
    private NotificationManagerCompat mNotificationCompat;
    private NotificationManager mNotificationManager;
    private DBRSSReader mDB;

    /**
     * Written on the ReadRss thread and read only after join, and join orders that write before
     * the read.
     */
    boolean mIsFoundNewArticle = false;

    //------------------------------------------------------------
    // コンストラクタ
    //------------------------------------------------------------
    public WorkerRegularUpdate(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        if (mDB == null) {
            // enableMultiInstanceInvalidation makes Room tell other open instances of the same
            // database file when this worker writes, so their observers refresh.
            mDB = Room.databaseBuilder(getApplicationContext(),
                    DBRSSReader.class, "db_rss_reader")
                    .addMigrations(DBRSSReader.MIGRATION_1_2)
                    .allowMainThreadQueries() // メインスレッドからのクエリを許可する
                    .enableMultiInstanceInvalidation()
                    .build();
        }
    }

    //------------------------------------------------------------
    // event method
    //------------------------------------------------------------
    @NonNull
    @Override
    public Result doWork() {
        int i;
        DataBlog data;

        Log.v(TAG,"doWork >>");
        mIsFoundNewArticle = false;
        // Blog一覧から、データを取得する
        for(i=0;i<mDB.daoBlog().count();i++) {
            // The loop bound calls count() on every pass, and each blog is fetched by its position
            // in the table.
            data  = mDB.daoBlog().getByIndex(i);
            // A final local holds the blog, so the anonymous callback can capture it and write it
            // back.
            final DataBlog _blog = data;
            Thread t = ReadRss.ReadRSS(data.url, new ReadRss.Callback() {
                @Override
                public void onFinish(SyndFeed feed) {
                    // 先頭1件のみ処理する
                    if ( feed.getEntries().size() > 0) {
                        // Only the first entry is treated as the latest article, and an empty feed
                        // changes nothing.
                        SyndEntry entry = feed.getEntries().get(0);

                        // 記事が無い場合は、未読を解除する
                        if ( entry.getLink() != null) {
                            // 記事があるので、既読チェックを行う
                            DataRSS rssData = mDB.daoRSS().get(entry.getLink());
                            // A blog is marked only when the latest link has no stored DataRSS row
                            // and the blog is not already marked. Example: flag false and an
                            // unknown link sets both flags; flag true returns with no write, so
                            // the notification is not raised again.
                            if ( rssData == null && !_blog.is_new) {
                                // 記事が見つからないので未読を付ける
                                _blog.is_new = true;
                                mIsFoundNewArticle = true;
                            } else {
                                // すでに記事を読んでいるか、未読が付いているので何もしない
                                return;
                            }
                        } else {
                            // 記事がないので、未読を解除する
                            if (_blog.is_new) {
                                // A latest entry with no link clears an existing new mark; if
                                // there was no mark, nothing is written.
                                _blog.is_new = false;
                            } else {
                                // 未読がないので、何もしない
                                return;
                            }
                        }
                        // Reached only when the flag changed, so last_update_date records that
                        // change, not every check.
                        _blog.last_update_date = Calendar.getInstance().getTimeInMillis();
                        // Blogの最終更新日とフラグを更新する
                        mDB.daoBlog().update(_blog);
                    }
                }
                @Override
                public void onError(Exception e) {
                    // A failed feed is only logged; the loop moves on to the next blog.
                    Log.e(TAG,"doWork Error = " +e.getMessage());
                    e.printStackTrace();
                }
            } );
            try {
                // Waiting here keeps only one fetch running at a time and makes the callback
                // finish before the next index is read.
                t.join();
            } catch (Exception ex) {
                Log.e(TAG,"doWork error = ");
            }
        }

        // 未読が見つかったら、通知を表示してあげる
        if ( mIsFoundNewArticle ) {
            // The same id each time, so a new notice replaces the previous one instead of stacking.
            notificationShow(NOTIFICATION_ID,getApplicationContext().getString(R.string.notify_new_article));
        }

        // Activity側にイベント通知を行う
        Log.v(TAG,"doWork sendBroadcast");
        // Sent after every run, whether or not anything new was found.
        AppEventReceiver.sendBroadcast(getApplicationContext(),AppEventID.NOTIFY_REGULAR_UPDATE_FINISH);

        // Each run has its own worker instance and database handle, released here.
        mDB.close();

        Log.v(TAG,"doWork <<");
        // Success is returned even when some feeds failed, since errors are only logged.
        return Result.success();
    }

    //------------------------------------------------------------
    // notification show
    //------------------------------------------------------------
    public void notificationShow(int notification_id,String notify_message) {
        String app_name = getApplicationContext().getString(R.string.app_name);

        // 通知を発行
        Intent intent = new Intent(getApplicationContext(),ActivityMain.class);
        // Tapping opens ActivityMain. FLAG_IMMUTABLE is required for PendingIntents on Android 12
        // and later, and FLAG_UPDATE_CURRENT updates any existing one with request code 0 instead
        // of making another.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(app_name)
                .setContentText(notify_message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_rss)
                .setAutoCancel(true)    // 通知タップによりキャンセルさせる
                .setWhen(System.currentTimeMillis());
        mNotification = mNotifyBuilder.build();

        // The channel is registered on every call. Registering an existing id again only updates
        // its name and description, so settings the user has changed are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0以上の場合は、NotificationChannelの登録が必要
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,app_name , NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Screen Recorder");
            // Sound, lights and vibration are off so the notice arrives silently; these settings
            // apply only when the channel is first created.
            notificationChannel.setSound(null,null);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if ( mNotificationManager != null ) {
                // 通知チャンネルを登録する
                mNotificationManager.createNotificationChannel(notificationChannel);
                mNotificationManager.notify(notification_id,mNotification);
            }
        } else {
            // Before Android 8.0 there are no channels, and the compat manager posts the
            // notification directly.
            mNotificationCompat = NotificationManagerCompat.from(getApplicationContext());
            mNotificationCompat.notify(notification_id, mNotification);
        }
    }
}
