/*
 * Integer ids sent as the EventID extra and matched in onEventInvoked.
 */
package com.jallevio.garakuta.rssreader;

public class AppEventID {
    // 定期更新完了通知ID
    public static final  int NOTIFY_REGULAR_UPDATE_FINISH = 1;
}
