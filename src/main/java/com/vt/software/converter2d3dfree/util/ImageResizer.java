package com.vt.software.converter2d3dfree.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows picture files in ImageViews, decoded off the main thread and sampled down to about the
 * given size, through an ImageCache when one is added.
 */
public class ImageResizer {
    private final int mImageSize;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    private volatile boolean mExitTasksEarly = false;
    // Shared by every screen, so that none leaves threads behind.
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ImageResizer(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * While true, loads still waiting are skipped and finished ones are not shown.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * Shows the file at path in imageView: at once from memory, else once it is read from the
     * disk cache or decoded. A view reused for another file meanwhile keeps that other file.
     */
    public void loadImage(final String path, final ImageView imageView) {
        final ImageCache cache = mImageCache;
        imageView.setTag(path);
        Bitmap bitmap = cache == null ? null : cache.getBitmapFromMemCache(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageDrawable(null);
        EXECUTOR.execute(() -> {
            if (mExitTasksEarly) {
                return;
            }
            Bitmap loaded = cache == null ? null : cache.getBitmapFromDiskCache(path);
            if (loaded == null) {
                loaded = decodeSampledBitmapFromFile(path, mImageSize, mImageSize);
                if (loaded != null && cache != null) {
                    cache.addBitmapToCache(path, loaded);
                }
            }
            final Bitmap result = loaded;
            mMainHandler.post(() -> {
                if (result != null && !mExitTasksEarly && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(result);
                    if (mFadeInBitmap) {
                        imageView.setAlpha(0f);
                        imageView.animate().alpha(1f).setDuration(200);
                    }
                }
            });
        });
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * as large as asked.
     */
    static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    /**
     * Finishes the cache's disk writes and lets the cache go.
     */
    public void closeCache() {
        flushCache();
        mImageCache = null;
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }
}
