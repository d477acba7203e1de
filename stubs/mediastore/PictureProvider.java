/*
 * Stand-in for the host's media store (MediaStore.Images on content://media): the picture files
 * of the external storage's DCIM and Pictures folders, as GalleryList queries them, and the file
 * that a camera is asked to write. The start command and the tests register it under the
 * authority "media".
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PictureProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers the files whose type is one of selectionArgs, ordered by modification time. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<File>();
        for (String dir : new String[] { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES }) {
            File[] list = Environment.getExternalStoragePublicDirectory(dir).listFiles();
            if (list != null) {
                for (File file : list) {
                    if (selectionArgs == null || Arrays.asList(selectionArgs).contains(getType(Uri.fromFile(file)))) {
                        files.add(file);
                    }
                }
            }
        }
        files.sort(Comparator.comparingLong(File::lastModified));
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED });
        for (File file : files) {
            cursor.addRow(new Object[] { file.getAbsolutePath(), getType(Uri.fromFile(file)), file.lastModified() / 1000 });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment().toLowerCase();
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
    }

    private static final String FILES = "/external/file";

    /**
     * MediaStore.scanFile (arg: the file's path), which the host calls to hand a camera a content
     * URI of this store in place of an app's file:// EXTRA_OUTPUT.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(FILES + arg).build());
        return out;
    }

    /** The file behind such a URI, opened for the camera to write the picture. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath().substring(FILES.length())), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
