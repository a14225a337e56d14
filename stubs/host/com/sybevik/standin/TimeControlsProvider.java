/*
 * Answers reads only: the first query builds the table, later queries reuse it, and every write
 * method throws.
 */
package com.sybevik.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the device's parental time-controls app, content://com.sybevik.timecontrols. Its
 * app_category table is loaded from stubs/data/timecontrols.json into an in-memory database and
 * queried with the caller's selection as given.
 */
public class TimeControlsProvider extends ContentProvider {
    static final String[] COLUMNS = {"packageName", "allowed", "expired", "profileId", "controlDays", "contentType"};
    private final File dataFile;
    private SQLiteDatabase db;

    public TimeControlsProvider(File dataFile) {
        this.dataFile = dataFile;
    }

    /** Opened on the first query: opening a database needs the application, made after the start. */
    private SQLiteDatabase open() throws IOException, JSONException {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE app_category (packageName TEXT, allowed INTEGER, expired INTEGER,"
                + " profileId TEXT, controlDays TEXT, contentType TEXT)");
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (String column : COLUMNS) {
                // A row missing any column throws JSONException here, which query wraps in
                // IllegalStateException; db stays null, so the next query reads the file again.
                values.put(column, row.getString(column));
            }
            db.insert("app_category", null, values);
        }
        return db;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (db == null) {
            try {
                db = open();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
