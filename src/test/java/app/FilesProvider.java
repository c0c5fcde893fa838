package app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * The device's side of content URIs in the tests: a document app or MediaStore holding files.
 * Rows are files in the cache folder; query reports the sizes a test sets.
 */
public class FilesProvider extends ContentProvider {
    public final Set<Uri> rows = new LinkedHashSet<>();
    public final Map<Uri, Long> sizes = new HashMap<>();
    private long nextId;

    public static FilesProvider register(String authority) {
        return Robolectric.buildContentProvider(FilesProvider.class).create(authority).get();
    }

    public File file(Uri uri) {
        // For example, authority docs and path /x/1 map to the file docs-_x_1 in the cache folder.
        return new File(getContext().getCacheDir(), uri.getAuthority() + "-" + uri.getPath().replace('/', '_'));
    }

    public Uri create(Uri uri) {
        // Only records the URI. The file appears when the row is first opened in a write mode, so
        // reading a row that was never written fails.
        rows.add(uri);
        return uri;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return create(ContentUris.withAppendedId(uri, ++nextId));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
        // When no size is set, the cursor has no rows. The projection is ignored.
        if (sizes.containsKey(uri)) cursor.addRow(new Object[] {sizes.get(uri)});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.contains(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        file(uri).delete();
        // The file is deleted whether or not the URI is tracked, but 1 is returned only for a
        // tracked row.
        return rows.remove(uri) ? 1 : 0;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
