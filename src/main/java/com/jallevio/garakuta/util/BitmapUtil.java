package com.jallevio.garakuta.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * Bitmapを生成します
     * @param path 画像ファイルのパス
     * @param width 指定する幅
     * @param height 指定する高さ
     * @return 生成したBitmap
     */
    public static Bitmap createBitmap(String path, int width, int height) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < width || options.outHeight < height) {
            // 画像が小さい
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            // 画サイズが大きい場合は、圧縮
            float aspectWidth = (float)width / (float)options.outWidth;
            float aspectHeight = (float)height / (float)options.outHeight;
            int orgSize, resizeSize;
            // Sample by the side that needs less reduction, so neither side decodes below its
            // target.
            if (aspectWidth > aspectHeight) {
                resizeSize = width;
                orgSize = options.outWidth;
            } else {
                resizeSize = height;
                orgSize = options.outHeight;
            }

            int scale = 1;
            int scaledSize = orgSize;
            while (scaledSize > resizeSize) {
                scale *= 2;
                scaledSize = orgSize / scale;
            }

            // The loop overshoots by one doubling, and halving back keeps the decoded side at or
            // above resizeSize. For 1000 to 300 the loop ends at 4 (250), so the decode uses 2
            // (500).
            if (scale != 1) {
                scale = scale / 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            // Drops alpha for two bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(path, options);
        }

        return bitmap;
    }

    /**
     * Bitmapをリサイズします
     * @param bitmap originalBitmap
     * @param newWidth 指定する幅
     * @param newHeight 指定する高さ
     * @return リサイズ後のBitmap
     */
    public static Bitmap resize(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }

        final int originalWidth = bitmap.getWidth();
        final int originalHeight = bitmap.getHeight();
        // When both sides are smaller, the same instance is returned, unscaled and not recycled.
        if (originalWidth < newWidth && originalHeight < newHeight) {
            return bitmap;
        }

        float scale = (float) newWidth / (float) originalWidth;
        float scaleHeight = (float) newHeight / (float) originalHeight;
        // Fits within both bounds: 800x600 into 400x400 gives 0.5, so 400x300.
        scale = Math.min(scale, scaleHeight);

        // smaller
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                originalWidth,
                originalHeight,
                matrix,
                false);
        // The input is recycled unless createBitmap handed it back unscaled, so callers must draw
        // only the returned bitmap after this call.
        if (resizedBitmap != bitmap) {
            bitmap.recycle();
        }

        return resizedBitmap;
    }
}
