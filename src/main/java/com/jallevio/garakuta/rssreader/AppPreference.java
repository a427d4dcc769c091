/*
 * Reads and writes the app's user settings as static helpers over the default SharedPreferences of
 * the given Context, so no instance is kept. Each getter supplies its own default when its key has
 * never been stored, and each setter saves one key through apply().
 */
package com.jallevio.garakuta.rssreader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

// アプリの設定

public class AppPreference {
    /**
     * These strings are the stored keys; renaming one makes its getter fall back to the default,
     * because values saved under the old key are no longer read.
     */
    private static final String CURRENT_THEME = "current_theme";                                            // 現在のApp Theme
    private static final String USE_WALLPAPER = "use_wallpaper";                                             // 壁紙を使うか
    private static final String IS_FIRST_START = "is_first_start";                                          // 初回起動かどうか
    private static final String IS_SHOWN_DETAIL = "IS_SHOWN_DETAIL";                                        // 詳細を表示するかどうか
    private static final String USE_REGULAR_UPDATE = "USE_REGULAR_UPDATE";                                  // 定期更新を使うかどうか

    // 設定取得
    private static SharedPreferences getPreference(Context context) {
        // The default preferences are looked up from the Context on every call rather than cached
        // in a field.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // 現在のApp Themeを取得
    public static int getCurrentTheme(Context context) {
        // Until a theme has been saved, the id of the green app theme style is returned.
        return getPreference(context).getInt(CURRENT_THEME, R.style.AppTheme_Green);
    }

    // 現在のApp Themeを設定
    public static void setCurrentTheme(Context context, int theme) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putInt(CURRENT_THEME, theme);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new theme.
        editor.apply();
    }

    // 壁紙を使うか
    public static Boolean getUseWallpaper(Context context) {
        return getPreference(context).getBoolean(USE_WALLPAPER, false);
    }

    // 壁紙を使うかを設定
    public static void setUseWallpaper(Context context, Boolean isUse) {
        // isUse is unboxed by putBoolean, so passing null throws NullPointerException;
        // setUseRegularUpdate behaves the same way.
        SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(USE_WALLPAPER, isUse);
        editor.apply();
    }

    // 初回起動かどうか
    public static boolean getIsFirstStart(Context context) {
        // Defaults to true, so a fresh install reports a first start until false has been stored.
        return getPreference(context).getBoolean(IS_FIRST_START, true);
    }

    // 初回起動かどうかを設定
    public static void setIsFirstStart(Context context, boolean isFirst) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(IS_FIRST_START, isFirst);
        editor.apply();
    }

    // 詳細を表示するかどうか
    public static boolean getIsShownDetail(Context context) {
        return getPreference(context).getBoolean(IS_SHOWN_DETAIL, true);
    }

    // 詳細を表示するかどうかを設定
    public static void setIsShownDetail(Context context, boolean isShown) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(IS_SHOWN_DETAIL, isShown);
        editor.apply();
    }

    // 定期更新を使うか
    public static Boolean getUseRegularUpdate(Context context) {
        // Regular updates count as on until they are turned off.
        return getPreference(context).getBoolean(USE_REGULAR_UPDATE, true);
    }

    // 定期更新を使うかを設定
    public static void setUseRegularUpdate(Context context, Boolean isUse) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(USE_REGULAR_UPDATE, isUse);
        editor.apply();
    }
}
