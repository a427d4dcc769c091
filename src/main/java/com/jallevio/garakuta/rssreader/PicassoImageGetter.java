package com.jallevio.garakuta.rssreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the images of an article's HTML description with Picasso. getDrawable returns an empty
 * placeholder at once; when the image arrives the placeholder takes it, is sized to the bitmap
 * (scaled down to the TextView's width when wider) and the TextView is redrawn.
 */
public class PicassoImageGetter implements Html.ImageGetter {
    /**
     * Built lazily from the application context. Picasso.get() is not used because it needs
     * Picasso's content provider, which is not declared in this app (nor started under
     * Robolectric).
     */
    private static Picasso sPicasso;

    private static synchronized Picasso picasso(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sPicasso;
    }

    private final Context mContext;
    private final TextView mTextView;

    /**
     * Picasso keeps only weak references to its targets, so pending targets are held here until
     * they load or fail.
     */
    private final Set<Target> mTargets = new HashSet<>();

    public PicassoImageGetter(Context context, TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        // Picasso rejects an empty path; such an image simply stays empty.
        if (source == null || source.trim().isEmpty()) {
            return urlDrawable;
        }

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mTargets.remove(this);
                BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxWidth = mTextView.getWidth()
                        - mTextView.getPaddingLeft() - mTextView.getPaddingRight();
                if (maxWidth > 0 && width > maxWidth) {
                    height = (int) ((long) height * maxWidth / width);
                    width = maxWidth;
                }

                drawable.setBounds(0, 0, width, height);
                urlDrawable.setBounds(0, 0, width, height);
                urlDrawable.setInner(drawable);

                // Setting the same text again lays the spans out with the new size.
                mTextView.setText(mTextView.getText());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                mTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        mTargets.add(target);
        picasso(mContext).load(source).into(target);
        return urlDrawable;
    }

    /**
     * The drawable handed to Html at once; it draws whatever image has been set into it.
     */
    static final class UrlDrawable extends Drawable {
        private Drawable mInner;

        void setInner(Drawable inner) {
            mInner = inner;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (mInner != null) {
                mInner.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (mInner != null) {
                mInner.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (mInner != null) {
                mInner.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
