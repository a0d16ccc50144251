// Stand-in for the Downloads app (UI package): MIUI's download manager client. enqueue keeps the
// requests it gets in ENQUEUED (where the app would insert them into the provider).
package com.xiaomi.android.app.downloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import io.github.libxposed.api.XposedDispatch;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiuiDownloadManager {
    public static final List<Request> ENQUEUED = new CopyOnWriteArrayList<>();

    public MiuiDownloadManager(Context context) {}

    public long enqueue(Request request) {
        // The real client inserts the request into the downloads provider and returns the new
        // row's id. This stub returns the list's size after adding, so the first request gets 1
        // and the second gets 2.
        return (Long) XposedDispatch.run(this, MiuiDownloadManager.class, "enqueue", new Object[]{request}, a -> {
            ENQUEUED.add((Request) a[0]);
            return (long) ENQUEUED.size();
        });
    }

    public static class Request {
        private final Uri mUri;
        private Uri mDestinationUri;
        private CharSequence mTitle;
        private String mExtra;
        private boolean mScannable;
        private int mNotificationVisibility;
        private int mAllowedNetworkTypes = ~0;
        private boolean mMeteredAllowed = true;

        public Request(Uri uri) {
            mUri = uri;
        }

        public void allowScanningByMediaScanner() {
            mScannable = true;
        }

        public Request setNotificationVisibility(int visibility) {
            mNotificationVisibility = visibility;
            return this;
        }

        public Request setExtra(String extra) {
            mExtra = extra;
            return this;
        }

        public Request setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            mDestinationUri = Uri.withAppendedPath(Uri.fromFile(dir), subPath);
            return this;
        }

        public Request setAllowedNetworkTypes(int flags) {
            return (Request) XposedDispatch.run(this, Request.class, "setAllowedNetworkTypes", new Object[]{flags}, a -> {
                mAllowedNetworkTypes = (Integer) a[0];
                return this;
            });
        }

        public Request setAllowedOverMetered(boolean allow) {
            return (Request) XposedDispatch.run(this, Request.class, "setAllowedOverMetered", new Object[]{allow}, a -> {
                mMeteredAllowed = (Boolean) a[0];
                return this;
            });
        }

        public ContentValues toContentValues(String packageName) {
            return (ContentValues) XposedDispatch.run(this, Request.class, "toContentValues", new Object[]{packageName}, a -> {
                ContentValues values = new ContentValues();
                values.put("uri", mUri.toString());
                values.put("notificationpackage", (String) a[0]);
                values.put("destination", mDestinationUri != null ? 4 : 2);
                if (mDestinationUri != null) values.put("hint", mDestinationUri.toString());
                values.put("scanned", mScannable ? 0 : 2);
                values.put("title", mTitle == null ? null : mTitle.toString());
                values.put("visibility", mNotificationVisibility);
                values.put("notificationextras", mExtra);
                values.put("allowed_network_types", mAllowedNetworkTypes);
                values.put("allow_metered", mMeteredAllowed);
                return values;
            });
        }
    }
}
