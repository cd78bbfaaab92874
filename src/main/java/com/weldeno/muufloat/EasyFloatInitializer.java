/*
 * A ContentProvider used only for its onCreate hook, which the platform calls when it creates the
 * provider as the process starts. That hook registers lifecycle callbacks on the Application
 * through LifecycleUtils. Every data method is a stub that returns 0 or null.
 */
package com.weldeno.muufloat;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.weldeno.muufloat.utils.LifecycleUtils;

/**
 * 初始化Application
 */
public class EasyFloatInitializer extends ContentProvider {
    public EasyFloatInitializer() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public boolean onCreate() {
        // The cast assumes the application context is an Application instance.
        if (getContext() != null)
            LifecycleUtils.setLifecycleCallbacks((Application) getContext().getApplicationContext());
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
