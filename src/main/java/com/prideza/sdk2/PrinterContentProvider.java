/*
 * Serves no data: getType, insert, query, delete and update all return null or 0. Its one effect
 * is that onCreate stores the application context in the static context field, which PrinterFinder
 * reads for system services, receivers and activity starts.
 */
package com.prideza.sdk2;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PrinterContentProvider extends ContentProvider {

    /**
     * Null until onCreate runs, and PrinterFinder dereferences it without a null check.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    public PrinterContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // The application context is stored rather than the provider's context, so the static
        // field holds no Activity.
        context = getContext().getApplicationContext();
        return false;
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
