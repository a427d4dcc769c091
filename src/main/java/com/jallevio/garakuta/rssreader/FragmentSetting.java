/*
 * Runs the app's settings screen from the preferences XML resource. The regular-update switch is
 * set from the stored setting, and each change is saved and turns the host activity's periodic
 * update worker on or off. Taps on the theme, wallpaper and license entries go through
 * onPreferenceTreeClick to handlers that open dialogs. A new theme restarts the main activity in a
 * fresh task. Choosing a wallpaper file opens a document picker whose result returns in
 * onActivityResult under CHOOSE_FILE_CODE.
 */
package com.jallevio.garakuta.rssreader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.jallevio.garakuta.commonlib.ActivityBase;
import com.jallevio.garakuta.commonlib.UtilCommon;
import com.jallevio.garakuta.dialog.DialogSelectItems;
import com.jallevio.garakuta.dialog.DialogUtils;
import com.jallevio.garakuta.theme.MaterialTheme;
import com.jallevio.garakuta.theme.SetThemeDialogFragment;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

//====================================================================
// アプリ設定画面
//====================================================================
public class  FragmentSetting extends PreferenceFragmentCompat  {
    //------------------------------------------------------------
    // 定数定義
    //------------------------------------------------------------
    final String TAG = "FragmentSetting";

    // ファイル選択画面のrequestCode
    private final int CHOOSE_FILE_CODE = 0xB211;

    //------------------------------------------------------------
    // 定期更新設定の変更リスナー
    //------------------------------------------------------------
    private final Preference.OnPreferenceChangeListener mRegularUpdateChangeListener = new Preference.OnPreferenceChangeListener() {
        // Saves the new value first, then starts or stops the worker through the host activity.
        // Returning true lets the switch keep the change in its own persisted state. With no host
        // activity only the saved setting changes.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Boolean on_off = (Boolean)newValue;
            AppPreference.setUseRegularUpdate(getContext(),on_off);
            ActivityMain main = (ActivityMain)getActivity();
            if (main != null ) {
                if ( on_off) {
                    // 定期更新Worker再開
                    main.initRegularUpdateWorker();
                } else {
                    // 定期更新Worker停止
                    main.stopRegularUpdateWorker();
                }
            }
            return true;
        }
    };

    //------------------------------------------------------------
    // public method
    //------------------------------------------------------------
    public void setTitle(String title) {
        // Does nothing when the fragment has no host activity, for example before attach or after
        // detach; the cast assumes any host is an ActivityBase.
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        activity.setTitle(title);
    }

    public void setHomeButtonEnabled(boolean is_show) {
        ActivityBase activity = (ActivityBase)getActivity();
        if ( activity == null ){
            return;
        }
        activity.setHomeButtonEnabled(is_show);
    }

       //------------------------------------------------------------
    // override method
    //------------------------------------------------------------
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML has to be loaded before findPreference below can find the regular_update switch.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        setHasOptionsMenu(true);
        setHomeButtonEnabled(true);
        setTitle(getString(R.string.setting));
        final SwitchPreference regular_update = findPreference("regular_update");
        if ( regular_update != null) {
            // setChecked does not call the change listener, so setting the switch from
            // AppPreference here does not restart or stop the worker.
            regular_update.setChecked(AppPreference.getUseRegularUpdate(getContext()));
            regular_update.setOnPreferenceChangeListener(mRegularUpdateChangeListener);
        }
    }

    //------------------------------------------------------------
    // override method
    //------------------------------------------------------------
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        boolean ret;

        // Only the theme, wallpaper and license_info keys are handled here and reported as
        // consumed; every other key, including regular_update, falls through to the base class.
        switch (preference.getKey()) {
            case "theme" :
                onClick_PreferenceTheme();
                ret = true;
                break;
            case "wallpaper" :
                onClick_PreferenceWallpaper();
                ret = true;
                break;
            case "license_info" :
                onClick_InfoLicense();
                ret = true;
                break;
            default:
                ret = super.onPreferenceTreeClick(preference);
        }
        return ret;
    }

    //------------------------------------------------------------
    // event method
    //------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow returns to the previous destination in the navigation graph; the
                // controller is looked up from the fragment's root view.
                NavController controller = Navigation.findNavController(getView());
                controller.popBackStack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // ライセンス一覧選択
    public void onClick_InfoLicense() {
        Log.v(TAG,"onClick_InfoLicense >>");
        // Collects the bundled third-party notices, each under the Apache 2.0 license, and shows
        // them in a LicensesDialog built on the host activity.
        Notices notices = new Notices();
        notices.addNotice(new Notice("Android-Material-Themes-Demo", "https://github.com/StevenByle/Android-Material-Themes-Demo", "Copyright 2016 Steven Byle", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android Support Library","","The Android Open Source Project",new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("LicensesDialog","https://github.com/PSDev/LicensesDialog","Copyright 2013-2017 Philip Schiffer",new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android-RateThisApp","https://github.com/kobakei/Android-RateThisApp","Copyright 2013-2017 Keisuke Kobayashi",new ApacheSoftwareLicense20()));
        new LicensesDialog.Builder(getActivity())
                .setNotices(notices)
                .build()
                .show();
        Log.v(TAG,"onClick_InfoLicense <<");
    }

    // テーマ選択
    public void onClick_PreferenceTheme(){
        Log.v(TAG,"onClick_PreferenceTheme >>");

        // The host must be an ActivityMain because its fragment manager shows the dialog. The
        // stored theme is looked up so the click handler can tell whether the choice changed.
        final ActivityMain activity = (ActivityMain)getActivity();
        final MaterialTheme materialTheme = MaterialTheme.Find(AppPreference.getCurrentTheme(getContext()));
        SetThemeDialogFragment fragment = SetThemeDialogFragment.newInstance(materialTheme);
        fragment.mSingleChoiceOnClickListener= new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int indexSelected) {
                // indexSelected is taken as a position in MaterialTheme.getThemeList(), so the
                // dialog's rows must follow that list's order. Picking the current theme does
                // nothing. Any other theme starts a new ActivityMain with NEW_TASK and CLEAR_TASK,
                // which discards the current task so every screen is rebuilt under the new theme,
                // with a fade between them.
                MaterialTheme selectedTheme = MaterialTheme.getThemeList().get(indexSelected);
                if (!materialTheme.equals(selectedTheme)) {
                    Activity activity = getActivity();
                    Intent intent = ActivityMain.newInstanceIntent(activity, selectedTheme);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        };

        DialogUtils.showDialogFragment(activity.getSupportFragmentManager(),fragment);
        Log.v(TAG,"onClick_PreferenceTheme <<");
    }

    // 壁紙選択(イメージをDocument loaderから選択させる)
    public void onClick_PreferenceWallpaper() {
        // Row 0 picks an image file and row 1 turns the wallpaper off; the id passed to the OK
        // listener is that row index.
        DialogSelectItems dialog = new DialogSelectItems();
        dialog.mTitle = getString(R.string.label_wallpaper_setting);
        dialog.mItems = new String[] { getString(R.string.label_wallpaper_option_file),getString(R.string.label_wallpaper_option_no) };
        dialog.mOkClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(TAG, String.format("onClick_PreferenceWallpaper::onClick id=%d", id));
                if (id == 0) {
                    // ACTION_OPEN_DOCUMENT returns a document URI whose read permission
                    // onActivityResult can make persistent.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    // ここでコールバック用のrequestCodeと共に、選択画面を起動させる
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.label_explain_wallpaper)), CHOOSE_FILE_CODE);
                } else {
                    // 壁紙: しない
                    AppPreference.setUseWallpaper(getActivity(), false);
                    // The setting is cleared before setWallPaper is called, so the activity reads
                    // the new off state when it redraws.
                    ActivityMain main = (ActivityMain) getActivity();
                    if (main != null) {
                        main.setWallPaper();
                    }
                }
            }
        };
        dialog.show(getActivity().getSupportFragmentManager(), "tag");
    }

    // ファイル選択後に呼ばれる処理
    public void onActivityResult(int requestCode,int resultCode,Intent resultData) {
        // Results with other request codes, and cancelled pickers, are ignored. On success the
        // read permission is kept across restarts and the image is passed to
        // UtilCommon.CopyFileToAppDir with the /wallpaper target. Only after that is wallpaper use
        // switched on and the activity told to reapply it.
        if ((requestCode== CHOOSE_FILE_CODE) && (resultCode == Activity.RESULT_OK)) {
            getActivity().getContentResolver().takePersistableUriPermission(resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 壁紙: 選択された画像
            UtilCommon.CopyFileToAppDir(getActivity(),resultData.getData(),"/wallpaper");
            AppPreference.setUseWallpaper(getActivity(), true);
            ActivityMain main = (ActivityMain) getActivity();
            if (main != null) {
                main.setWallPaper();
            }
        }
    }
}
