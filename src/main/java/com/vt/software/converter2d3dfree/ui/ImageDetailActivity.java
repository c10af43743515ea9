/*
 * Shows the files of one directory as full-screen swipeable pages, with delete, share, info and
 * back buttons drawn over the pager. onCreate reads the directory path from the launching intent,
 * lists it, and puts each file path into an ImagePagerAdapter; that adapter's path list and size
 * counter are then used by the delete, share and info handlers through the pager's current index.
 * One ImageResizer, sized to half the longer screen side, is shared with the pages through
 * getImageFetcher, and the lifecycle callbacks drive its cache. Leaving, by back or the back
 * button, starts the grid activity with the same directory and finishes this one.
 */
package com.vt.software.converter2d3dfree.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.vt.software.converter2d3dfree.MainActivity;
import com.vt.software.converter2d3dfree.MyDialogFragment;
import com.vt.software.converter2d3dfree.R;
import com.vt.software.converter2d3dfree.util.CustomViewPager;
import com.vt.software.converter2d3dfree.util.ImageCache;
import com.vt.software.converter2d3dfree.util.ImageResizer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Optional int extra giving the page to open first; when it is absent, the default of -1
     * leaves the pager on page 0.
     */
    public static final String EXTRA_IMAGE = "extra_image";
    private ImagePagerAdapter mAdapter;
    private ImageResizer mImageFetcher;
    private Animation anim;
    private CustomViewPager mPager;
    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * Required string extra naming the directory whose files become the pages.
     */
    public static final String FILE_PATH = "picturesDirPath";
    /**
     * Kept so goToGalleryStartupActivity can hand the same directory back under the key
     * "3DPicturesDirPath".
     */
    private String pictureDirPath;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


				Window window = ImageDetailActivity.this.getWindow();

	        	// Must run before setContentView below, because Android rejects window features
	        	// requested after content is added.
	        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					this.setContentView(R.layout.image_detail_pager);
					

					// Any userRight other than 10000 initialises AdMob and loads a banner into
					// adViewPager; with 10000 that view gets no request.
					if (MainActivity.userRight != 10000){
						// AdMob Initialisierung:
						MobileAds.initialize(this, new OnInitializationCompleteListener() {
							@Override
							public void onInitializationComplete(InitializationStatus initializationStatus) {}
						});
						// Richtiges Banner:
						AdView mAdView = findViewById(R.id.adViewPager);
						AdRequest adRequest = new AdRequest.Builder().build();
						mAdView.loadAd(adRequest);
					};
					

        // Fetch screen height and width, to use as our max size when loading images as this
        // activity runs full screen
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;


        
										// Set up ImageResizer helper. Cache should be handled slightly differently as it's the pager
				final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
				cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
				// Half of the longer screen side is the size given to the fetcher, e.g. a 1080 by
				// 2340 display gives 2340 / 2 = 1170.
				final int longest = (height > width ? height : width) / 2;

				mImageFetcher = new ImageResizer(this, longest);
				mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
				mImageFetcher.setImageFadeIn(false);
        
				Intent intent = this.getIntent();
				pictureDirPath = intent.getStringExtra(FILE_PATH);
				// pictureDirPath must name a readable directory: listFiles returns null for
				// anything else, and files.length below would then throw.
				File f = new File(pictureDirPath);
				File[] files = f.listFiles();
				

				// Set up ViewPager and backing adapter
				mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), files.length);
				mPager = findViewById(R.id.pager);	
				mPager.setAdapter(mAdapter);
				mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
				// Keeps two pages on each side of the visible one alive as fragments.
				mPager.setOffscreenPageLimit(2);
        

				// Page order is whatever order listFiles returns, and that order is unspecified,
				// so EXTRA_IMAGE indexes into this same listing.
				for (File file : files) {
					mAdapter.additem((file.getPath()));
				}
				
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // Hide status bar

				// Set the current item based on the extra passed in to this activity

				final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
				if (extraCurrentItem != -1) {
					mPager.setCurrentItem(extraCurrentItem);
				}

				ImageView buttonDelete = this.findViewById(R.id.imageViewDelete);
				ImageView buttonShare = this.findViewById(R.id.imageViewShare);
				ImageView buttonInfo = this.findViewById(R.id.imageViewInfo);
				ImageView buttonBack = this.findViewById(R.id.imageViewBack);

				RelativeLayout layoutActionBar = this.findViewById(R.id.layoutActionBar);
				// Raises the action bar layout above the pager so the buttons draw on top of the
				// images.
				layoutActionBar.bringToFront();

				// One animation instance is shared by all four buttons.
				anim = AnimationUtils.loadAnimation(this,R.anim.scale_up);

				buttonDelete.setOnClickListener(v -> {
						//Fügt die Animation dem Button hinzu
						v.startAnimation(anim);
						//Delete
						deletePicture();
				});

				buttonShare.setOnClickListener(v -> {
						//Fügt die Animation dem Button hinzu
						v.startAnimation(anim);
						//Share
						SharePhotoIntent();
				});

				buttonInfo.setOnClickListener(v -> {
						//Fügt die Animation dem Button hinzu
						v.startAnimation(anim);
						//InfoPicture
						pictureInfo();
				});

				buttonBack.setOnClickListener(v -> {
						//Fügt die Animation dem Button hinzu
						v.startAnimation(anim);
						//Back to the gallery grid
						goToGalleryStartupActivity();
				});

    }


		@Override
		public void onResume() {
			super.onResume();
			// The fetcher's early-exit flag is cleared on resume and set again on pause, where the
			// cache is also flushed.
			mImageFetcher.setExitTasksEarly(false);
		}

		@Override
		protected void onPause() {
			super.onPause();
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}


		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Closing the cache here ends the fetcher's use; no callback in this activity touches
			// it afterwards.
			mImageFetcher.closeCache();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Returns true without inflating anything, so the options menu is empty.
			return true;
		}
		
		@Override
		public void onBackPressed () {
		
			// Back does not return to an earlier activity on the stack; it always starts the grid
			// anew.
			this.goToGalleryStartupActivity();
			
		}
		
		private void goToGalleryStartupActivity() {

			Intent intent = new Intent(this, ImageGridActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("3DPicturesDirPath", pictureDirPath);
			intent.putExtras(bundle);
			startActivity(intent);        
			// The cache is cleared after the grid is started and before this activity finishes.
			mImageFetcher.clearCache();
			this.finish();
			
		}
		
	/**
	 * Called by the ViewPager child fragments to load images via the one ImageFetcher
	 */
	public ImageResizer getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter as there
	 * could be a large number of items in the ViewPager and we don't want to retain them all in
	 * memory at once but create/destroy them on the fly.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Counts pages separately from picList; getItem indexes picList up to getCount() - 1, so
		 * the two must stay equal, which deleteSinglePhoto keeps by changing both.
		 */
		private int mSize;
		private final List<String> picList = new ArrayList<>();

		private ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		private void additem(String filename) {
			picList.add(filename);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {	return mSize; }

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on each
			// notifyDataSetChanged, so after a removal the pages from that index on show their new
			// paths.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(picList.get(position));
		}

		private String getFileName(int position) {
			return picList.get(position);
		}

		/**
		 * Deleting index 4 of 5 pages leaves picList with 4 paths and mSize 4.
		 */
		private void deleteSinglePhoto(int position){
			picList.remove(position);
			mSize--;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Each tap toggles the pager's low-profile system UI flag and then advances one page.
		final int vis = mPager.getSystemUiVisibility();
		if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			mPager.setSystemUiVisibility(0);
		} else {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		showNextPicture();
	}
	
	private void showNextPicture() {
		// Wraps around: with 3 pages, index 2 goes to 0 and index 0 goes to 1, both with a smooth
		// scroll.
		int cur = mPager.getCurrentItem();
		if (cur < mAdapter.mSize -1)
			mPager.setCurrentItem(cur + 1, true);
		else 
			mPager.setCurrentItem(0, true);
	}

	public void deletePicture() {
		new AlertDialog.Builder(this)
        .setMessage(getString(R.string.action_bar_delete))
        .setPositiveButton(R.string.alert_dialog_yes,
             (dialog, which) -> {
				 int pos = mPager.getCurrentItem();
				 File file = new File(mAdapter.getFileName(pos));
				 // The adapter shrinks only when the file was actually deleted; a failed delete
				 // leaves the pages unchanged and shows the failure toast.
				 if (file.delete()) {
					 mAdapter.deleteSinglePhoto(pos);
					 Toast.makeText(this, R.string.text_dialog_deleted, Toast.LENGTH_SHORT).show();
					 // pos is compared with the size after removal; both branches reselect the
					 // current page while any page remains, e.g. deleting index 2 of 5 leaves 4.
					 // Only deleting the single remaining page (size 1 to 0) returns to the grid.
					 if (pos < mAdapter.mSize - 1  ) {
						 mPager.setCurrentItem(mPager.getCurrentItem(), true);
					 }
					 else {
						 // The deleted page was the last one; when no entry remains, the activity
						 // returns to the grid.
						 if(mAdapter.mSize > 0)
							mPager.setCurrentItem(mPager.getCurrentItem(), true);
						 else {
							 // This finishes the activity; the toast after it still appears
							 // because it is shown with this context before teardown.
							 goToGalleryStartupActivity();
							 Toast.makeText(this, R.string.text_no_image, Toast.LENGTH_SHORT).show();
						 }
					 }
				 } else {
					 Toast.makeText(this, R.string.text_dialog_del_fail, Toast.LENGTH_SHORT).show();
				 }
		})

        .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> {

		})
        .show();
	}

	private void SharePhotoIntent() {
		int position = mPager.getCurrentItem();
		String fullSizePictureFileName = mAdapter.getFileName(position);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		File fileToBeShared = new File(fullSizePictureFileName);
		// The authority is the package name plus a fixed suffix and must match a FileProvider
		// declared for the app; getUriForFile throws if the file lies outside that provider's
		// configured paths.
		Uri fileToBeShared_uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.vt.software.converter2d3dfree.provider", fileToBeShared);
		share.putExtra(Intent.EXTRA_STREAM, fileToBeShared_uri);
		startActivity(Intent.createChooser(share, getResources().getString(R.string.text_share_image)));
	}


	public void pictureInfo() {
		try {	

			int position = mPager.getCurrentItem();
			String fullSizePictureFileName = mAdapter.getFileName(position);
			// getAttribute returns null for a missing tag, so an image without size tags shows
			// "null * null" in the dialog.
			ExifInterface exif = new ExifInterface(fullSizePictureFileName);
			String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String length = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			File f = new File(fullSizePictureFileName);
			String picName = f.getName();
			long date = f.lastModified();

			// Fixed pattern with Locale.US, so the digits and separators do not change with the
			// device locale.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String modifiedDate = sdf.format(new Date(date));

			showInfoDialog(getResources().getString(R.string.text_file_name) + ": " + picName					
						   +"\n\n" + getResources().getString(R.string.text_last_modified) + ": "+ modifiedDate	
						   +"\n\n" + getResources().getString(R.string.text_pic_size) + ": " + width + " * " + length
						   +"\n\n" + getResources().getString(R.string.text_pic_path) + ": " + fullSizePictureFileName);
		}
		catch (Exception e) {
			// Any failure, such as ExifInterface failing to read the file, is only printed, and no
			// dialog appears.
			e.printStackTrace();
		}
	}

	public void showInfoDialog(String messageStr) {

		// Create an instance of the dialog fragment and show it
		MyDialogFragment dialog = MyDialogFragment.newInstance(MyDialogFragment.DIALOG_INFO, messageStr);
		String title = getResources().getString(R.string.text_pic_info_title);
		// The title string is passed as the fragment tag, and the framework FragmentManager is
		// used here, not the support manager that backs the pager.
		dialog.show(this.getFragmentManager(), title);
	}
	
	
}
