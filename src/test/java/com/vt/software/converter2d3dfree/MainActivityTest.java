/*
 * Checks the main screen's conversion flow under Robolectric, with native graphics and a
 * MediaStore provider. A picked picture is drawn twice side by side in the preview, plus-minus and
 * move shift the right copy, and save writes the result through the MediaStore. The settings
 * popup's dialogs write a settings file that the next start reads back. Helpers load a 1000 x 500
 * test picture through the pick intent, read the preview bitmap, open a settings item, and read
 * back the settings file or the one picture saved in a folder. Colour checks use
 * TestSupport.isBlue and isRed at chosen pixels, and the position of each copy is traced in
 * numbers at those checks.
 */
package com.vt.software.converter2d3dfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import stubs.mediastore.MediaStoreProvider;

import static com.vt.software.converter2d3dfree.TestSupport.app;
import static com.vt.software.converter2d3dfree.TestSupport.isBlue;
import static com.vt.software.converter2d3dfree.TestSupport.isRed;
import static com.vt.software.converter2d3dfree.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from Android Q on (SDK 35): jobs 1 to 5. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        MediaStoreProvider.register();
    }

    /**
     * setup() takes the activity through create, start and resume, so the welcome dialog and the
     * settings file already exist when it returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String instruction(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textView_instruction)).getText().toString();
    }

    static byte[] settingsFile() throws IOException {
        // Reads the whole private settings file; this throws if the activity has not written it
        // yet.
        try (InputStream in = app().openFileInput("Converter2D3DSetting")) {
            return in.readAllBytes();
        }
    }

    static byte[] settings(int format, int mode, int showInfo) {
        // Builds the expected 16 bytes: format, mode and showInfo each sit in the first byte of
        // their own four-byte slot, followed by four zero bytes. The casts keep only the low eight
        // bits of each value.
        return new byte[]{(byte) format, 0, 0, 0, (byte) mode, 0, 0, 0, (byte) showInfo, 0, 0, 0, 0, 0, 0, 0};
    }

    /** Load -> the gallery's pick -> a 1000 x 500 picture. */
    static void loadPicture(MainActivity activity) throws IOException {
        // Stored under Pictures/, outside the output folders, so the queries in saved() on DCIM
        // folders do not see it.
        Uri picked = TestSupport.storePicture("Pictures/", "photo.png");
        activity.findViewById(R.id.button_Load).performClick();
        // Load must start a pick for any image type. The result handed back carries the stored
        // picture's content Uri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static Bitmap preview(MainActivity activity) {
        ImageView imageView = activity.findViewById(R.id.imageView_background);
        // The bitmap read is the composed side-by-side preview, not the source picture.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /** The settings button, then an item of its popup. */
    static void chooseSetting(Activity activity, int item) {
        activity.findViewById(R.id.buttonSetting).performClick();
        // Items are looked up by id in the content view of the application's latest popup.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startIsFullScreenWithTheInstructionAndWelcomesOnlyOnce() throws IOException {
        MainActivity activity = start();

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(app().getString(R.string.text_load_2d_image), instruction(activity));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(app().getString(R.string.message_first_install),
                ((TextView) welcome.findViewById(android.R.id.message)).getText().toString());
        // JPEG (2), phone mode (1), show the mode info (1)
        assertArrayEquals(settings(2, 1, 1), settingsFile());

        // This time the settings file exists, so no welcome is shown, and the count of all dialogs
        // shown stays at one.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loadDrawsThePictureTwiceSideBySideWithADivider() throws IOException {
        MainActivity activity = start();
        // a picked file that is no picture loads nothing, so there is nothing to save
        File text = new File(app().getCacheDir(), "notes.txt");
        // A text file in the cache directory, picked as if it were a picture.
        Files.write(text.toPath(), "no picture".getBytes());
        activity.findViewById(R.id.button_Load).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(app().getString(R.string.text_fail_to_load_image), instruction(activity));
        // Save with nothing loaded only toasts the load instruction.
        activity.findViewById(R.id.button_save).performClick();
        assertEquals(app().getString(R.string.text_load_2d_image), ShadowToast.getTextOfLatestToast());

        loadPicture(activity);

        Bitmap preview = preview(activity);
        // 320 wide display: each copy 160 x 80; the right copy starts 1 % of 1000 (10) to the left
        assertEquals(320, preview.getWidth());
        assertEquals(80, preview.getHeight());
        assertTrue(isBlue(preview, 5, 40));
        assertTrue(isRed(preview, 100, 40));
        assertTrue(isBlue(preview, 155, 40));
        // Column 160 is where the left copy ends, and the divider is drawn there. Blue at 155
        // comes from the right copy, which starts at 150 and is drawn over the left one.
        assertEquals(Color.BLACK, preview.getPixel(160, 40));
        assertTrue(isRed(preview, 250, 40));
        assertEquals(app().getString(R.string.text_wear_vr), instruction(activity));
    }

    @Test
    public void plusMinusFlipsTheDirectionAndMoveShiftsTheRightCopy() throws IOException {
        MainActivity activity = start();
        View plusMinus = activity.findViewById(R.id.button_plusminus);
        View move = activity.findViewById(R.id.buttonMove);

        move.performClick();
        // Move with nothing loaded only toasts the load instruction.
        assertEquals(app().getString(R.string.text_load_2d_image), ShadowToast.getTextOfLatestToast());

        plusMinus.performClick();
        // The first plus-minus click switches to plus, and the move button's animation to moving
        // right.
        assertEquals(R.mipmap.button_switch_plus, shadowOf(plusMinus.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.anim_button_move_right, shadowOf(move.getBackground()).getCreatedFromResId());

        loadPicture(activity);
        for (int i = 0; i < 5; i++) {
            move.performClick();
        }
        // -10 + 5 x 2: the right copy now starts at the middle
        Bitmap preview = preview(activity);
        // With the right copy starting at 160, column 155 is the left copy's red edge and 165 is
        // the right copy's blue start.
        assertTrue(isRed(preview, 155, 40));
        assertTrue(isBlue(preview, 165, 40));
        assertEquals(app().getString(R.string.text_save_3d_image), instruction(activity));

        // A second click flips both back to minus and moving left.
        plusMinus.performClick();
        assertEquals(R.mipmap.button_switch_minus, shadowOf(plusMinus.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.anim_button_move_left, shadowOf(move.getBackground()).getCreatedFromResId());
    }

    /** The one picture saved in that MediaStore folder. */
    static Bitmap saved(String relativePath) throws IOException {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor cursor = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, "relative_path = ?", new String[]{relativePath}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The file name is IMG_3D_ followed by eight digits, an underscore, six digits and
            // .jpg.
            assertTrue(cursor.getString(1).matches("IMG_3D_\\d{8}_\\d{6}\\.jpg"));
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
            try (InputStream in = app().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void saveWritesBothFormsThroughMediaStoreAtTheScaledOffsetAndShowsTheAd() throws IOException {
        // settings of an earlier start: JPEG (2), both outputs (2), no mode info (2)
        try (FileOutputStream out = app().openFileOutput("Converter2D3DSetting", 0)) {
            out.write(settings(2, 2, 2));
        }
        MainActivity activity = start();
        activity.findViewById(R.id.button_save).performClick();
        assertEquals(app().getString(R.string.text_load_2d_image), ShadowToast.getTextOfLatestToast());

        loadPicture(activity);
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.buttonMove).performClick();
        }
        // The interstitial is read by reflection; after the save it must be a different object.
        Object ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
        assertNotNull(ad);
        activity.findViewById(R.id.button_save).performClick();
        waitFor(() -> instruction(activity).equals(app().getString(R.string.text_saved_3d_image)));
        // shown, then the next one loaded
        assertNotSame(ad, ReflectionHelpers.getField(activity, "mInterstitialAd"));

        // The phone form is 2000 x 500, twice the source width at full height.
        Bitmap phone = saved("DCIM/2D3DConverter/3D_PHONE/");
        assertEquals(2000, phone.getWidth());
        assertEquals(500, phone.getHeight());
        // the preview offset of -20 is -125 source pixels: the right copy starts at 875
        assertTrue(isBlue(phone, 50, 250));
        assertTrue(isRed(phone, 850, 250));
        assertTrue(isBlue(phone, 925, 250));
        assertTrue(isRed(phone, 1050, 250));
        Bitmap tv = saved("DCIM/2D3DConverter/3D_TV/");
        assertEquals(1000, tv.getWidth());
        // The TV form is 1000 wide. Blue at 462, left of the middle at 500, shows that the right
        // copy is shifted left here too.
        assertTrue(isBlue(tv, 462, 250));
    }

    @Test
    public void settingsDialogsPersistTheirChoicesForTheNextStart() throws IOException {
        MainActivity activity = start();
        chooseSetting(activity, R.id.imageViewPicFormat);
        AlertDialog format = latestDialog();
        // The format list starts on item 1 when format 2 is stored, and item 0 is saved as 1, so
        // the file holds the position plus one.
        assertEquals(1, format.getListView().getCheckedItemPosition());
        format.getListView().performItemClick(null, 0, 0);
        assertArrayEquals(settings(1, 1, 1), settingsFile());

        chooseSetting(activity, R.id.imageViewOutputMode);
        // Output mode item 2 is stored as 2, with no offset unlike the format, and opens an info
        // dialog for that mode.
        latestDialog().getListView().performItemClick(null, 2, 2);
        AlertDialog info = latestDialog();
        assertEquals(app().getString(R.string.text_outputmode2),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        ((CheckBox) info.findViewById(R.id.checkBoxShow)).performClick();
        assertArrayEquals(settings(1, 2, 2), settingsFile());

        // A new start reads the file back, with format item 0 and mode item 2 checked.
        MainActivity next = start();
        chooseSetting(next, R.id.imageViewPicFormat);
        assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
        chooseSetting(next, R.id.imageViewOutputMode);
        ListView modes = latestDialog().getListView();
        assertEquals(2, modes.getCheckedItemPosition());
        // Picking mode item 0 stores 0 and leaves the format and showInfo values as they were.
        modes.performItemClick(null, 0, 0);
        // "do not show again" was read back: no info dialog this time
        assertFalse(latestDialog().isShowing());
        assertArrayEquals(settings(1, 0, 2), settingsFile());
    }
}
