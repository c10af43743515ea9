// Stand-in for Android's media provider (authority "media"), which Robolectric does not hold. Tests
// and the start runner register it; the app does not ship it. Pictures are files in the app's
// cache folder, their rows in an in-memory SQLite table.
package stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;
    private File dir;

    /** Registers a new provider for the authority "media" in this test's context. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_display_name TEXT, width INTEGER, height INTEGER, date_added INTEGER, "
                + "relative_path TEXT)");
        // No thumbnails are made: a reader falls back to the picture itself.
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, kind INTEGER, "
                + "image_id INTEGER)");
        return true;
    }

    /** The file that holds the picture of this row. */
    public File file(Uri uri) {
        return new File(dir, String.valueOf(ContentUris.parseId(uri)));
    }

    // …/images/media or …/images/thumbnails, with an id for one row
    private static String table(Uri uri) {
        return uri.getPathSegments().get(2).equals("thumbnails") ? "thumbnails" : TABLE;
    }

    // An item Uri (…/media/<id>) narrows the caller's selection to that row.
    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // As the real store does, a relative path always ends with "/".
        String path = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (path != null && !path.endsWith("/")) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
        }
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Like the media scanner: width and height come from the files as they are now.
        try (Cursor rows = db.query(TABLE, new String[]{"_id"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(new File(dir, rows.getString(0)).getPath(), bounds);
                ContentValues size = new ContentValues();
                size.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                size.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
                db.update(TABLE, size, "_id = ?", new String[]{rows.getString(0)});
            }
        }
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor rows = db.query(TABLE, new String[]{"_id"}, where(uri, selection), args(uri, selectionArgs),
                null, null, null)) {
            while (rows.moveToNext()) {
                new File(dir, rows.getString(0)).delete();
                count += db.delete(TABLE, "_id = ?", new String[]{rows.getString(0)});
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
