package com.jallevio.garakuta.commonlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilCommon {
    private static final String TAG = "UtilCommon";

    /**
     * Formats epoch millis as "yyyy/MM/dd HH:mm" in the default time zone.
     */
    public static String convertLongToYyyymmddhhmm(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        return format.format(new Date(time));
    }

    /**
     * Copies the document at uri to getFilesDir() + name, so name starts with "/", for example
     * "/wallpaper". An existing file is overwritten. Errors are only logged.
     */
    public static void CopyFileToAppDir(Context context, Uri uri, String name) {
        File file = new File(context.getFilesDir() + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception ex) {
            Log.e(TAG, "CopyFileToAppDir Error = " + ex.getMessage());
        }
    }
}
