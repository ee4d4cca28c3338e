/*
 * Stand-in for the manager app's content provider (authority com.milera.manager.DataProvider),
 * which can't be had. It keeps the row that insert() gives it (user, manageStatus) and answers a
 * query on dataInfo with the row last kept, or with an empty cursor while it keeps none.
 */
package com.milera.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DataProvider extends ContentProvider {

    private ContentValues row;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        row = new ContentValues(values);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!"dataInfo".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"user", "manageStatus"});
        if (row != null) {
            cursor.addRow(new Object[]{row.getAsString("user"), row.getAsInteger("manageStatus")});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
