/*
 * Robolectric tests that run the app as on SDK 28, with external storage mounted and both storage
 * permissions granted. They check file saving, the gallery startup screen, ImageGridActivity and
 * ImageDetailActivity against real files under DCIM/2D3DConverter. setUp resets shared test state
 * and registers a MediaStore stub; tearDown puts SDK_INT back to 35. Native graphics mode lets the
 * tests decode the JPEGs written and check pixel colours.
 */
package com.vt.software.converter2d3dfree;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.vt.software.converter2d3dfree.ui.ImageDetailActivity;
import com.vt.software.converter2d3dfree.ui.ImageGridActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import stubs.mediastore.MediaStoreProvider;

import static com.vt.software.converter2d3dfree.TestSupport.app;
import static com.vt.software.converter2d3dfree.TestSupport.isBlue;
import static com.vt.software.converter2d3dfree.TestSupport.isRed;
import static com.vt.software.converter2d3dfree.TestSupport.waitFor;
import static com.vt.software.converter2d3dfree.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Android before Q (SDK_INT 28): saving as files (job 4) and the file gallery (jobs 6, 9, 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeforeQTest {
    /**
     * The app's folder under DCIM. The tests write pictures into its subfolders and look for
     * results there.
     */
    private File root;

    @Before
    public void setUp() {
        TestSupport.reset();
        MediaStoreProvider.register();
        // Build.VERSION.SDK_INT is a static final field, so it is set by reflection to make the
        // app take its pre-Q code paths.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, DCIM lies in the external storage that FileProvider's external-path names
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "2D3DConverter");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Lists a folder in path order. listFiles returns null for a missing folder, and sorting then
     * throws.
     */
    static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void fullVersionSavesAHalfWidthJpsFileForTvWithoutAnAd() throws IOException {
        // settings of an earlier start: JPS (1), TV output (0), no mode info (2)
        try (FileOutputStream out = app().openFileOutput("Converter2D3DSetting", 0)) {
            // The setting bytes are built by MainActivityTest.settings from the three values in
            // the comment above.
            out.write(MainActivityTest.settings(1, 0, 2));
        }
        // A static field, set before start, so the activity starts as the full version.
        MainActivity.userRight = MainActivity.FULL_VERSION;
        // the first start asks for storage access, and makes the folders once it is granted
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = MainActivityTest.start();
        // While the request is pending, the activity stays open and no folder exists yet.
        assertFalse(activity.isFinishing() || root.exists());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission dialog, so the grant is delivered by hand with the
        // request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the activity points its save folder at DCIM/2D3DConverter.
        assertEquals(root.getPath(), MainActivity.mediaStorageDirPath);

        MainActivityTest.loadPicture(activity);
        activity.findViewById(R.id.button_save).performClick();
        // Saving finishes in the background; waitFor polls until the instruction text reports it.
        waitFor(() -> MainActivityTest.instruction(activity).equals(app().getString(R.string.text_saved_3d_image)));
        // For the full version no interstitial ad is created.
        assertNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));

        // TV output was chosen, so the phone folder stays empty. The TV folder gets one .jps file
        // named with an eight-digit date and a six-digit time.
        assertEquals(0, new File(root, "3D_PHONE").listFiles().length);
        File[] tv = new File(root, "3D_TV").listFiles();
        assertEquals(1, tv.length);
        assertTrue(tv[0].getName().matches("IMG_3D_\\d{8}_\\d{6}\\.jps"));
        // half width: the right copy (at 1000 - 62) starts at 469
        Bitmap half = BitmapFactory.decodeFile(tv[0].getPath());
        assertEquals(1000, half.getWidth());
        assertEquals(500, half.getHeight());
        // Row 250 is the middle of the 500-pixel height. Pixel 460 lies just left of 469, in the
        // red left copy, and 490 just right of it, in the blue right copy.
        assertTrue(isRed(half, 460, 250));
        assertTrue(isBlue(half, 490, 250));
    }

    @Test
    public void galleryStartupToastsForAnEmptyFolderAndOpensTheGridOfAFullOne() throws IOException {
        // The TV folder exists but is empty, while the phone folder holds one picture.
        new File(root, "3D_TV").mkdirs();
        writePicture(new File(root, "3D_PHONE"), "IMG_3D_1.jpg");
        Bundle extras = new Bundle();
        // The startup screen reads the root folder from the extra mediaDirPath.
        extras.putString("mediaDirPath", root.getPath());
        GalleryStartup startup = Robolectric.buildActivity(GalleryStartup.class,
                new Intent(app(), GalleryStartup.class).putExtras(extras)).setup().get();

        startup.findViewById(R.id.buttonTVGallery).performClick();
        // An empty folder gives only a toast and starts nothing.
        assertEquals(app().getString(R.string.text_no_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(startup).getNextStartedActivity());

        startup.findViewById(R.id.buttonPhoneGallery).performClick();
        Intent grid = shadowOf(startup).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
        // The grid is started on the phone folder path, with a trailing slash, and the startup
        // screen closes.
        assertEquals(root.getPath() + "/3D_PHONE/", grid.getStringExtra("3DPicturesDirPath"));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void gridShowsTheFilesAndOpensTheViewerAtTheTappedOne() throws IOException {
        File dir = new File(root, "3D_TV");
        for (int i = 1; i <= 3; i++) {
            writePicture(dir, "IMG_3D_" + i + ".jpg");
        }
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class,
                new Intent(app(), ImageGridActivity.class).putExtra("3DPicturesDirPath", dir.getPath()))
                .setup().get();
        // The grid's content view is the GridView itself, the only child of android.R.id.content.
        GridView grid = (GridView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        // Thumbnails decode on the fetcher's threads. The test waits until three cells exist and
        // the last one shows a decoded bitmap.
        waitFor(() -> grid.getChildCount() == 3
                && ((ImageView) grid.getChildAt(2)).getDrawable() instanceof BitmapDrawable);

        // Tapping the second cell passes position 1 and the folder path to the viewer.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(dir.getPath(), viewer.getStringExtra(ImageDetailActivity.FILE_PATH));
        assertEquals(1, viewer.getIntExtra(ImageDetailActivity.EXTRA_IMAGE, -1));
    }

    @Test
    public void viewerPagesSharesInformsDeletesAndGoesBack() throws IOException {
        File dir = new File(root, "3D_TV");
        for (int i = 1; i <= 2; i++) {
            writePicture(dir, "IMG_3D_" + i + ".jpg");
        }
        // Listed before the viewer starts; files[0] is expected to be page 0 after the wrap below.
        File[] files = dir.listFiles();
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent(app(), ImageDetailActivity.class)
                        .putExtra(ImageDetailActivity.FILE_PATH, dir.getPath())
                        .putExtra(ImageDetailActivity.EXTRA_IMAGE, 1)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The viewer opens at EXTRA_IMAGE, the second of the two pages.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.adViewPager).getBackground() != null);
        // The pager's first child must hold a decoded bitmap before it is tapped.
        waitFor(() -> pager.getChildCount() > 0
                && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // a tap on the last page wraps to the first
        pager.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        Uri shared = TestSupport.share(activity);
        // The picture is shared through a content URI from the app's FileProvider, never as a file
        // path.
        assertEquals("content", shared.getScheme());
        assertEquals("com.vt.software.converter2d3dfree.com.vt.software.converter2d3dfree.provider",
                shared.getAuthority());

        // The info dialog is built in the background. Its message must name the current picture,
        // its 1000 * 500 size and its full path.
        activity.findViewById(R.id.imageViewInfo).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains(files[0].getName()) && info.contains("1000 * 500")
                && info.contains(files[0].getPath()));

        // Confirming the dialog deletes the file in the background. The pager then drops to one
        // page, and the viewer stays open.
        activity.findViewById(R.id.imageViewDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !files[0].exists());
        // the other picture stays on show
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // pages decoded so far lie in the disk cache until Back clears it
        File cache = new File(app().getCacheDir(), "images");
        // Pages decoded so far must reach the "images" disk cache before Back is tested.
        waitFor(() -> cache.list().length > 0);
        // Back clears that cache before returning, starts a new grid on the same folder and
        // finishes the viewer.
        activity.findViewById(R.id.imageViewBack).performClick();
        assertEquals(0, cache.list().length);
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(dir.getPath(), grid.getStringExtra("3DPicturesDirPath"));
        assertTrue(activity.isFinishing());
    }
}
