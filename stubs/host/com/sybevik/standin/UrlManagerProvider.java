/*
 * Stand-in for the URL-manager app's provider (content://com.sybevik.urlmanager.provider/urls),
 * another app on the device: the selection names an endpoint and the one row's "URL" column is
 * that endpoint on the stand-in server; an unknown name gives no row.
 */
package com.sybevik.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class UrlManagerProvider extends ContentProvider {

    private final StandInServer server;

    public UrlManagerProvider(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"URL"});
        String url = "urls".equals(uri.getLastPathSegment()) ? server.url(selection) : null;
        if (url != null) {
            cursor.addRow(new Object[]{url});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
