/*
 * Drives ActivityMain's settings screen under Robolectric: each test reaches it through the blog
 * list's menu, clicks preferences by key, and checks the theme restart, wallpaper import and
 * removal, the regular-update worker, the licence dialog and up navigation. Every action is
 * followed by idling the main looper, so posted fragment transactions, dialogs and activity
 * results have run before anything is asserted. workFinished reads WorkManager's state for the
 * app's unique worker name and is polled through waitUntil.
 */
package com.jallevio.garakuta.rssreader;

import static com.jallevio.garakuta.rssreader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jallevio.garakuta.theme.MaterialTheme;
import com.jallevio.garakuta.util.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /** Opens the settings from the blog list's menu, as the user does. */
    static FragmentSetting openSettings(ActivityMain activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        // The navigation triggered by the menu item may be posted to the main looper, so idling
        // first lets current return the settings destination rather than the one shown before.
        shadowOf(Looper.getMainLooper()).idle();
        return current(activity);
    }

    static void click(FragmentSetting f, String key) {
        // Hands the preference found by key to the fragment's own click handler, as a tap on that
        // row would, then idles so any dialog it opens is showing for pick.
        f.onPreferenceTreeClick(f.findPreference(key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean workFinished(ActivityMain activity) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(activity)
                    .getWorkInfosForUniqueWork(ActivityMain.WORKER_NAME).get();
            // An empty list, when nothing was enqueued under that name, counts as finished, and a
            // single unfinished WorkInfo makes the answer false.
            for (WorkInfo info : infos) if (!info.getState().isFinished()) return false;
            return true;
        } catch (Exception e) {
            // The future's checked exceptions are wrapped so the helper can be called inside the
            // BooleanSupplier lambdas given to waitUntil.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pickingThemeRestartsMainInItAndNextStartKeepsIt() {
        ActivityMain activity = launch();
        click(openSettings(activity), "theme");
        pick(1);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals(MaterialTheme.THEME_BLUE, next.getSerializableExtra(ActivityMain.KEY_ARG_CURRENT_THEME));
        // Starting the captured intent shows that a new activity honours the extra, and the plain
        // launch after it, which carries no extra, shows the choice was also saved.
        ActivityMain restarted = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertEquals(MaterialTheme.THEME_BLUE, restarted.getCurrentTheme());
        assertEquals(MaterialTheme.THEME_BLUE, launch().getCurrentTheme());
    }

    @Test
    public void wallpaperFromChosenImageThenNone() throws Exception {
        File image = File.createTempFile("wall", ".png");
        Bitmap big = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityMain activity = launch();
        FragmentSetting f = openSettings(activity);
        click(f, "wallpaper");
        pick(0);

        // Picking item 0 starts a chooser whose wrapped EXTRA_INTENT is an ACTION_OPEN_DOCUMENT
        // request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent open = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The fragment launched through the activity's result registry, so started.requestCode is the
        // registry's, not CHOOSE_FILE_CODE; the result goes back the way the system returns it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();

        File copy = new File(activity.getFilesDir(), "wallpaper");
        // Equal byte lengths show the chosen file was copied into the app's files directory under
        // the name wallpaper before the ImageView shows the decoded bitmap.
        assertEquals(image.length(), copy.length());
        ImageView wall = activity.findViewById(R.id.image_wallpaper);
        assertEquals(View.VISIBLE, wall.getVisibility());
        assertNotNull(((BitmapDrawable) wall.getDrawable()).getBitmap());

        click(f, "wallpaper");
        pick(1);
        assertEquals(View.GONE, wall.getVisibility());

        // A bitmap that already fits one side comes back unscaled and still drawable.
        Bitmap fits = BitmapFactory.decodeByteArray(ICON, 0, ICON.length);
        // ICON is 7 wide, so a 7 by 10 bound is already met on width and the result keeps width 7.
        Bitmap resized = BitmapUtil.resize(fits, 7, 10);
        assertEquals(7, resized.getWidth());
        assertFalse(resized.isRecycled());
    }

    @Test
    public void regularUpdateSwitchStopsAndRestartsWorker() throws Exception {
        ActivityMain activity = launch();
        FragmentSetting f = openSettings(activity);
        // Right after launch the unique worker has unfinished work, so regular updates start
        // enabled.
        assertFalse(workFinished(activity));
        f.findPreference("regular_update").performClick();
        // The worker's state is read through WorkManager's future rather than changing
        // synchronously, so it is polled with waitUntil, which fails after ten seconds.
        waitUntil(() -> workFinished(activity));
        assertFalse(AppPreference.getUseRegularUpdate(activity));

        f.findPreference("regular_update").performClick();
        waitUntil(() -> !workFinished(activity));
        assertTrue(AppPreference.getUseRegularUpdate(activity));
    }

    static WebView findWebView(View view) {
        // Depth-first search of the view tree that returns the first WebView met, or null when a
        // leaf is not one or no branch holds one.
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void licencesDialogShowsNotices() {
        ActivityMain activity = launch();
        click(openSettings(activity), "license_info");
        AlertDialog dialog = dialog();
        TextView title = dialog.findViewById(R.id.alertTitle);
        assertEquals(activity.getString(R.string.notices_title), title.getText().toString());
        // The notices go into the dialog's WebView through loadDataWithBaseURL, so the HTML is
        // read from the shadow's last such call and checked for two listed libraries.
        String html = shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Android-RateThisApp"));
        assertTrue(html.contains("LicensesDialog"));
    }

    @Test
    public void upArrowReturnsToBlogList() {
        ActivityMain activity = launch();
        assertTrue(openSettings(activity) instanceof FragmentSetting);
        // android.R.id.home is the action bar's up arrow; after idling, the nav host must show
        // FragmentBlog again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof FragmentBlog);
    }
}
