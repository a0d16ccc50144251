// Stand-in for the Downloads app (provider package): the content provider behind
// content://downloads. It keeps no rows here; its call() and onCreate() run through the
// framework's dispatcher, since the module hooks both.
package com.android.providers.downloads.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import io.github.libxposed.api.XposedDispatch;

public class DownloadProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return (boolean) XposedDispatch.run(this, DownloadProvider.class, "onCreate", new Object[0], a -> true);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return (Bundle) XposedDispatch.run(this, DownloadProvider.class, "call", new Object[] {method, arg, extras},
                a -> super.call((String) a[0], (String) a[1], (Bundle) a[2]));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
