package com.vt.software.converter2d3dfree;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.vt.software.converter2d3dfree.billing.billingrepo.BillingRepository;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.LocalBillingDb;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: fresh process state, test pictures, and waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app keeps its entitlement and billing singletons in static fields: start each test anew. */
    public static void reset() {
        MainActivity.userRight = MainActivity.FREE_VERSION;
        ReflectionHelpers.setStaticField(BillingRepository.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBillingDb.class, "sInstance", null);
    }

    /** Runs the main looper and gives background threads time until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** Gives background work that nothing can be waited on for a while to finish. */
    public static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Share on a viewer: it must open a chooser; gives the Uri that it sends. */
    public static Uri share(Activity activity) {
        activity.findViewById(R.id.imageViewShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** A red picture whose left tenth is blue. */
    public static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 0; x < width / 10; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    public static boolean isBlue(Bitmap bitmap, int x, int y) {
        int color = bitmap.getPixel(x, y);
        return Color.blue(color) > 180 && Color.red(color) < 80;
    }

    public static boolean isRed(Bitmap bitmap, int x, int y) {
        int color = bitmap.getPixel(x, y);
        return Color.red(color) > 180 && Color.blue(color) < 80;
    }

    /** Stores a 1000 x 500 picture in the MediaStore stand-in, as the app saves one. */
    public static Uri storePicture(String relativePath, String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            picture(1000, 500).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /** Writes a 1000 x 500 JPEG file. */
    public static File writePicture(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            picture(1000, 500).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
