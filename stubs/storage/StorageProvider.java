package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone's storage documents provider (com.android.externalstorage.documents)
 * over a real folder on this machine, for runs and tests under Robolectric: a plain
 * ContentProvider that answers the DocumentsContract calls. A document id is "primary:" and
 * the document's path under {@link #root}.
 */
public class StorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The phone's primary storage. */
    public static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String childId(String documentId, File child) {
        return documentId + (documentId.endsWith(":") ? "" : "/") + child.getName();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = file(documentId);
        if (!file.exists()) throw new IllegalArgumentException("no document " + documentId);
        Bundle out = new Bundle();
        if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File created = new File(file, name);
            for (int n = 1; created.exists(); n++) created = new File(file, name + " (" + n + ")");
            try {
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? !created.mkdir() : !created.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                uri, childId(documentId, created)));
        } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            if (!file.delete()) throw new IllegalStateException("not deleted " + documentId);
        } else {
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    /** A document's row, or a folder's children when the URI ends in "children". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = file(documentId);
        MatrixCursor cursor = new MatrixCursor(projection);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                row(cursor, projection, childId(documentId, children[i]), children[i]);
            }
        } else if (file.exists()) {
            row(cursor, projection, documentId, file);
        }
        return cursor;
    }

    private static void row(MatrixCursor cursor, String[] projection, String documentId, File file) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) row[i] = documentId;
            if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            if (Document.COLUMN_MIME_TYPE.equals(projection[i])) {
                row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            }
        }
        cursor.addRow(row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
            ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
