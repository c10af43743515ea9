package com.vt.software.converter2d3dfree.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decoded pictures kept in memory (kept across configuration changes) and on disk, in the app's
 * cache folder.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    // One writer for every cache, so that no screen leaves a thread behind.
    private static final ExecutorService DISK_WRITER = Executors.newSingleThreadExecutor();

    /**
     * Where the disk cache lies and how much memory the memory cache may take.
     */
    public static class ImageCacheParams {
        final File diskCacheDir;
        int memCacheSizeKb = 5 * 1024;

        public ImageCacheParams(Context context, String dirName) {
            diskCacheDir = new File(context.getCacheDir(), dirName);
        }

        /**
         * Sets the memory cache to this share of the app's memory.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheDir.mkdirs();
    }

    /**
     * The cache kept by a retained fragment of this fragment manager, made on the first call.
     */
    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitNowAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    private File diskFile(String key) {
        return new File(mDiskCacheDir, Integer.toHexString(key.hashCode()));
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    Bitmap getBitmapFromDiskCache(String key) {
        File file = diskFile(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    void addBitmapToCache(final String key, final Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
        final File file = diskFile(key);
        if (!file.exists()) {
            DISK_WRITER.execute(() -> {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Waits for the disk writes already queued.
     */
    void flush() {
        try {
            DISK_WRITER.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the memory and the disk cache.
     */
    void clearCache() {
        flush();
        mMemoryCache.evictAll();
        File[] files = mDiskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Holds the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
