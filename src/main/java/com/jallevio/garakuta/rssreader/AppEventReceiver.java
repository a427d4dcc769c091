/*
 * Broadcast receiver that registers itself for ACTION_INVOKED as soon as it is created. It passes
 * the long EventID extra of each matching intent to a Callback. CreateIntent and sendBroadcast
 * build and send such intents through a context. The owner calls unregister when done, and the
 * same context is then used to remove the registration.
 */
package com.jallevio.garakuta.rssreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppEventReceiver extends BroadcastReceiver {
    private static final String TAG = "AppEventReceiver";
    private Callback callback;
    private Context mContext;

    public interface Callback {
        void onEventInvoked(long id);
    }

    // パラメータ
    public static final String EventID = "EventID";

    // ACTION 共通
    public static final String ACTION_INVOKED = "com.jallevio.garakuta.rssreader.ACTION_INVOKED";

    private LocalBroadcastManager manager;

    private AppEventReceiver(Context context, Callback callback) {
        this.callback = callback;
        mContext = context;

        IntentFilter filter = new IntentFilter();
        // 画面別のアクションを追加
        filter.addAction(ACTION_INVOKED);

        // レシーバーを登録
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, a dynamically registered receiver must state whether it is
            // exported. RECEIVER_EXPORTED also lets broadcasts from other apps reach it.
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public static AppEventReceiver CreateInstance(Context context, Callback callback) {
        return new AppEventReceiver(context, callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        long id = 0;
        Log.v(TAG, "onReceive >>");
        Log.v(TAG, "onReceive action = " + action);

        // 画面別に判定
        if(ACTION_INVOKED.equals(action)) {
            // A missing extra yields 0, which matches no AppEventID constant and is therefore
            // ignored by onEventInvoked.
            id = intent.getLongExtra(EventID,0);
            callback.onEventInvoked(id);
        }
        Log.v(TAG, "onReceive <<");
    }

    public static Intent CreateIntent(Context context, long id) {
        Intent intent = new Intent(ACTION_INVOKED);
        intent.putExtra(EventID, id);

        return intent;
    }

    public static void sendBroadcast(Context context, long id) {
        Intent intent = CreateIntent(context, id);
        // Sent as an ordinary broadcast through the given context, so any registered receiver with
        // this action receives it.
        context.sendBroadcast(intent);
    }

    public void unregister() {
        // Uses the context given at creation. Calling this a second time throws
        // IllegalArgumentException from the platform, since the receiver is no longer registered.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
        }
    }
}
