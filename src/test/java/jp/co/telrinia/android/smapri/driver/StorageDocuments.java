/*
 * Answers document-tree queries and file opens from a local directory: root must be set first, and
 * each document id maps to the file under root named by the part after the first colon. query
 * returns either one document or the children of a directory, and fills only the columns the
 * projection asks for. openFile opens the mapped file read-only, whatever mode is asked. The write
 * methods change nothing.
 */
package jp.co.telrinia.android.smapri.driver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's external storage documents provider, as the tests need it: a document id
 * "primary:dir/name" is the file dir/name under ROOT.
 */
public class StorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Static, so every instance resolves ids against whatever root holds when a query runs.
     */
    public static File root;

    private static File file(String documentId) {
        // For "primary:dir/name", indexOf(':') is 7 and the rest is "dir/name". An id with no
        // colon gives -1, so the whole id is used.
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A children URI ends in "children" after the tree and document segments, so it has more
        // than three path segments. Otherwise the document id is taken if present, else the tree
        // id.
        boolean children = uri.getPathSegments().size() > 3 && "children".equals(uri.getLastPathSegment());
        String documentId = children || uri.getPathSegments().contains("document")
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = file(documentId);
        // listFiles gives null for something that is not a directory, and a missing file gives no
        // rows, so both cases return an empty cursor.
        File[] rows = children ? file.listFiles() : (file.exists() ? new File[] { file } : new File[0]);
        for (File row : rows == null ? new File[0] : rows) {
            // A "/" is added unless the parent id ends with a colon: "primary:" with a.txt gives
            // "primary:a.txt", and "primary:dir" gives "primary:dir/a.txt".
            String rowId = children ? documentId + (documentId.endsWith(":") ? "" : "/") + row.getName() : documentId;
            Object[] values = new Object[projection.length];
            for (int n = 0; n < projection.length; n++) {
                switch (projection[n]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID: values[n] = rowId; break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME: values[n] = row.getName(); break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE:
                        values[n] = row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                    case DocumentsContract.Document.COLUMN_SIZE: values[n] = row.length(); break;
                    case DocumentsContract.Document.COLUMN_LAST_MODIFIED: values[n] = row.lastModified(); break;
                    case DocumentsContract.Document.COLUMN_FLAGS: values[n] = 0; break;
                    default: values[n] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
