/*
 * Drives the picture gallery against the MediaStore provider registered in setUp, with pictures
 * added through TestSupport.storePicture. The path runs from the main screen's gallery button
 * through GalleryStartup, which picks the TV or the phone folder, to ImageNewActivity. That
 * activity's container shows a grid fragment of the folder and, after a tap, a pager fragment with
 * share, info, delete and back actions. The helpers openFolder, grid, shown, openPager and tap
 * build on one another, so each test reaches its state in a few calls. The static
 * MainActivity.userRight decides whether the pager shows its ad banner.
 */
package com.vt.software.converter2d3dfree;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.vt.software.converter2d3dfree.ui.grid.ImageNewActivity;
import com.vt.software.converter2d3dfree.ui.grid.ImageNewGridFragment;
import com.vt.software.converter2d3dfree.ui.grid.ImageNewPagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stubs.mediastore.MediaStoreProvider;

import static com.vt.software.converter2d3dfree.TestSupport.app;
import static com.vt.software.converter2d3dfree.TestSupport.storePicture;
import static com.vt.software.converter2d3dfree.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery from Android Q on (SDK 35), on pictures in the MediaStore stand-in: jobs 6 to 8. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFromQTest {
    /**
     * Relative path of the TV output folder, with a trailing slash. storePicture, the folder extra
     * and the info dialog's text all use this same form.
     */
    private static final String TV = "DCIM/2D3DConverter/3D_TV/";
    /**
     * Request code the activity is expected to use when asking for READ_EXTERNAL_STORAGE. The
     * rationale test passes it back into onRequestPermissionsResult.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST = 0x1045;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Registered after reset in every test; the consent test later sets up its own provider
        // under the MediaStore authority.
        MediaStoreProvider.register();
    }

    /** Glide outlives a test: its loads end here, before the stand-in goes. */
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    static ImageNewActivity openFolder(String relativePath) {
        // The folder reaches the activity only through the "3DPicturesDirPath" extra. setup()
        // takes the activity through create, start and resume, so its first fragment is already in
        // place.
        return Robolectric.buildActivity(ImageNewActivity.class,
                new Intent(app(), ImageNewActivity.class).putExtra("3DPicturesDirPath", relativePath))
                .setup().get();
    }

    static RecyclerView grid(ImageNewActivity activity) {
        return activity.findViewById(R.id.gallery);
    }

    static Fragment shown(ImageNewActivity activity) {
        // Whichever fragment is in the container at the moment; the tests check its type to tell
        // the grid from the pager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void galleryButtonsOpenTheTvAndThePhoneFolder() {
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.button_gallery).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();

        // A fresh GalleryStartup is built for each button, since each click finishes the activity,
        // as the last assertion checks.
        for (int button : new int[]{R.id.buttonTVGallery, R.id.buttonPhoneGallery}) {
            GalleryStartup startup = Robolectric.buildActivity(GalleryStartup.class, gallery).setup().get();
            startup.findViewById(button).performClick();
            Intent folder = shadowOf(startup).getNextStartedActivity();
            assertEquals(ImageNewActivity.class.getName(), folder.getComponent().getClassName());
            assertEquals(button == R.id.buttonTVGallery ? TV : "DCIM/2D3DConverter/3D_PHONE/",
                    folder.getStringExtra("3DPicturesDirPath"));
            assertTrue(startup.isFinishing());
        }
    }

    @Test
    public void gridListsThePicturesOfThatFolderOnly() throws IOException {
        // Two pictures go into the TV folder and one into the phone folder. A grid that ignored
        // the folder would list three, not two.
        storePicture(TV, "IMG_3D_1.jpg");
        storePicture(TV, "IMG_3D_2.jpg");
        storePicture("DCIM/2D3DConverter/3D_PHONE/", "IMG_3D_3.jpg");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ImageNewActivity activity = openFolder(TV);
        assertTrue(shown(activity) instanceof ImageNewGridFragment);
        // Children appear only after the query and layout have run, so the count is awaited. The
        // adapter count then confirms that no further items exist off screen.
        waitFor(() -> grid(activity).getChildCount() == 2);
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        ImageView thumbnail = grid(activity).getChildAt(1).findViewById(R.id.image);
        // Thumbnails load asynchronously through Glide, so a non-null drawable is awaited.
        waitFor(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void deniedStorageAccessShowsTheRationale() throws IOException {
        storePicture(TV, "IMG_3D_1.jpg");
        // No permission is granted here, so opening the folder must make the activity request it
        // with the expected code.
        ImageNewActivity activity = openFolder(TV);
        assertEquals(READ_EXTERNAL_STORAGE_REQUEST,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        // from Android 13 on, only an app that targets below 33 can still be granted this permission
        assertTrue(app().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU);

        // With the rationale flag set and the request denied, the activity shows its rationale
        // dialog and loads nothing, so the adapter stays at zero items.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(READ_EXTERNAL_STORAGE_REQUEST,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Release read external storage permission?", message.getText().toString());
        assertEquals(0, grid(activity).getAdapter().getItemCount());
    }

    /** Stores that many pictures in the TV folder, opens its grid (access granted) and taps one. */
    static ImageNewActivity openPager(int pictures, int tapped) throws IOException {
        // Names run from IMG_3D_1.jpg up to IMG_3D_<pictures>.jpg. Grid positions count from zero,
        // so tapped must be below pictures.
        for (int i = 1; i <= pictures; i++) {
            storePicture(TV, "IMG_3D_" + i + ".jpg");
        }
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageNewActivity activity = openFolder(TV);
        // Waits until every stored picture has a child view, so callers pass counts the grid can
        // lay out at once.
        waitFor(() -> grid(activity).getChildCount() == pictures);
        tap(activity, tapped);
        return activity;
    }

    static void tap(ImageNewActivity activity, int position) {
        // The click goes to the image view inside the holder. findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, and the call would then fail.
        grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        waitFor(() -> shown(activity) instanceof ImageNewPagerFragment);
    }

    @Test
    public void pagerPagesSharesInformsDeletesAndGoesBack() throws IOException {
        // Five pictures, with index 3 tapped; the pager opens on that same index.
        ImageNewActivity activity = openPager(5, 3);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        // In the free version the pager's ad view has a background; the end of the test checks
        // that it has none in the full version.
        assertTrue(activity.findViewById(R.id.adViewPager).getBackground() != null);

        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        // Tapping the shown page moves one page forward, from 3 to 4, and on the last page wraps
        // around to 0.
        pager.getChildAt(0).performClick();
        assertEquals(4, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Sharing hands out a Uri with the "media" authority, not a file path. It is kept so that
        // it can be queried after the delete.
        Uri shared = TestSupport.share(activity);
        assertEquals("media", shared.getAuthority());

        activity.findViewById(R.id.imageViewInfo).performClick();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The info text holds the picture's size as "1000 * 500" and its folder after "../".
        assertTrue(info, info.contains("1000 * 500") && info.contains("../" + TV));

        activity.findViewById(R.id.imageViewDelete).performClick();
        // Confirming the delete removes the row from the store and the page from the pager: five
        // pages become four, and the shared Uri then matches no row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> pager.getAdapter().getCount() == 4);
        try (android.database.Cursor gone = app().getContentResolver().query(shared, null, null, null, null)) {
            assertEquals(0, gone.getCount());
        }

        // Back returns to the grid, which must now lay out the four remaining pictures.
        activity.findViewById(R.id.imageViewBack).performClick();
        waitFor(() -> shown(activity) instanceof ImageNewGridFragment);
        waitFor(() -> grid(activity).getChildCount() == 4);

        // the full version shows no banner
        MainActivity.userRight = MainActivity.FULL_VERSION;
        tap(activity, 0);
        assertNull(activity.findViewById(R.id.adViewPager).getBackground());
    }

    /** Like the system's store, asks the user's consent before the app deletes a picture it does not own. */
    public static class ConsentMediaStore extends MediaStoreProvider {
        /**
         * While false, every delete throws; once the test sets it, deletes go through to the
         * parent store.
         */
        boolean consented;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (!consented) {
                // The test never sends this PendingIntent. It answers through
                // callOnActivityResult, using the request code the activity started with.
                PendingIntent consent = PendingIntent.getActivity(getContext(), 0,
                        new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
                // The activity is expected to catch this exception and start its user action as an
                // IntentSender request, rather than delete.
                throw new RecoverableSecurityException(new SecurityException("not the owner"),
                        "Allow the delete?", new RemoteAction(Icon.createWithResource(getContext(),
                        android.R.drawable.ic_delete), "Allow", "Allow", consent));
            }
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Test
    public void deleteWaitsForTheSystemsConsentWhenItAsksForOne() throws IOException {
        // Takes over MediaStore.AUTHORITY for this test, and openPager then stores its two
        // pictures in it.
        ConsentMediaStore store = Robolectric.setupContentProvider(ConsentMediaStore.class, MediaStore.AUTHORITY);
        ImageNewActivity activity = openPager(2, 0);
        ViewPager pager = activity.findViewById(R.id.pager);

        activity.findViewById(R.id.imageViewDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first delete is refused. The activity sends the consent request, and the pager still
        // holds both pictures.
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(2, pager.getAdapter().getCount());

        store.consented = true;
        // Answering RESULT_OK with the same request code makes the activity retry the delete. The
        // retry now succeeds, leaving one page.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, null);
        waitFor(() -> pager.getAdapter().getCount() == 1);

        // the answered consent does not open again on the next picture's pager
        Object consent = shadowOf(activity).getLastIntentSenderRequest();
        activity.findViewById(R.id.imageViewBack).performClick();
        waitFor(() -> shown(activity) instanceof ImageNewGridFragment);
        tap(activity, 0);
        // The same request object shows that no new consent request was started when the pager
        // opened again.
        assertSame(consent, shadowOf(activity).getLastIntentSenderRequest());

        // once the last picture is deleted, Share and Info have nothing to show, and do not crash
        activity.findViewById(R.id.imageViewDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount() == 0);
        // With no page left, both clicks must return without throwing; nothing else is asserted.
        activity.findViewById(R.id.imageViewShare).performClick();
        activity.findViewById(R.id.imageViewInfo).performClick();
    }
}
