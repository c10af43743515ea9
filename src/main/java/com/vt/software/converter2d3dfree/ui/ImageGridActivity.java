/*
 * Lists the folder once in onCreate and shows the files in a three-column GridView. Each cell is a
 * third of the screen width wide and as tall as it is wide. An ImageResizer with a memory and disk
 * cache under "thumbs" decodes each file to about that size. A tap hands the folder path and
 * position to ImageDetailActivity and finishes this screen. onPause pauses loading and flushes
 * pending disk writes, onResume resumes loading, and onDestroy lets the cache go.
 */
package com.vt.software.converter2d3dfree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.vt.software.converter2d3dfree.util.ImageCache;
import com.vt.software.converter2d3dfree.util.ImageResizer;

import java.io.File;

/**
 * Gallery before Android Q: the picture files of the folder in the extra "3DPicturesDirPath", three
 * wide; a tap opens ImageDetailActivity at that picture.
 */
public class ImageGridActivity extends AppCompatActivity {
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private static final int COLUMNS = 3;
    private ImageResizer mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final String pictureDirPath = getIntent().getStringExtra("3DPicturesDirPath");
        // listFiles returns null when the path is not a readable folder. The empty array then
        // gives an empty grid instead of a crash.
        File[] listed = new File(pictureDirPath).listFiles();
        // The same listing as ImageDetailActivity's, so a tapped index names the same file there.
        final File[] files = listed == null ? new File[0] : listed;
        // For example, a 1080-pixel-wide screen gives 360-pixel columns. Cells are 360 pixels
        // tall, and pictures are sampled down while both sides stay at least 360.
        final int columnWidth = getResources().getDisplayMetrics().widthPixels / COLUMNS;

        mImageFetcher = new ImageResizer(this, columnWidth);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // A quarter of the app's maximum heap goes to decoded thumbnails.
        cacheParams.setMemCacheSizePercent(0.25f);
        // The cache lives in a retained fragment of this fragment manager, so after a rotation the
        // thumbnails already decoded are reused.
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return files.length;
            }

            @Override
            public Object getItem(int position) {
                return files[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is a recycled cell or null, so only about as many ImageViews exist
                // as fit on screen. loadImage tags a reused cell with its new path, so a late
                // result for the old file is dropped.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(ImageGridActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, columnWidth));
                }
                // A memory-cache hit shows at once; otherwise the cell is cleared and filled later
                // from a background thread.
                mImageFetcher.loadImage(files[position].getPath(), imageView);
                return imageView;
            }
        });
        // position is the index into the folder listing, which the viewer repeats on its side.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ImageDetailActivity.class);
            intent.putExtra(ImageDetailActivity.FILE_PATH, pictureDirPath);
            intent.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
            startActivity(intent);
            // The viewer opens a new grid when it goes back.
            finish();
        });
        setContentView(grid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets queued loads run and finished ones show again after a pause.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, waiting loads are skipped and finished ones are not shown. flushCache
        // blocks until the queued thumbnail writes reach disk.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, the fetcher no longer reads from or writes to the cache.
        mImageFetcher.closeCache();
    }
}
