/*
 * Serves one fixed log file in the app's cache directory as a read-only text document, whatever
 * URI is asked for. openFile hands out a read-only descriptor, and query reports the file's
 * display name and size. Insert, delete and update change nothing.
 */
package org.peldevia.aisound;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class DiagnosticsProvider extends ContentProvider {
    @Override public final boolean onCreate() { return true; }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(requireContext().getCacheDir(), "sunshine-diagnostics.log");
        // Only mode "r" is served. Any other mode, or a missing file, raises FileNotFoundException
        // carrying the URI.
        if (!"r".equals(mode) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without a projection, the cursor gets the two standard openable columns, name and size.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        File file = new File(requireContext().getCacheDir(), "sunshine-diagnostics.log");
        // The cursor has a single row. Requested columns other than name and size stay null, and a
        // missing file reports size 0.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) values[i] = "sunshine-diagnostics.log";
            else if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.isFile() ? file.length() : 0L;
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override public final String getType(Uri uri) { return "text/plain"; }
    @Override public final Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
