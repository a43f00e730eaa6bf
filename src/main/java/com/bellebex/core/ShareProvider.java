/*
 * Hands files under the app's files directory to other apps as content URIs of the authority
 * <package>.share, whose path is the file's path below the files directory. Not exported: another
 * app reaches a file only through the URI grant on the intent that carries it.
 */
package com.bellebex.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {

    public static Uri uriFor(Context c, File f) {
        String rel = f.getAbsolutePath().substring(c.getFilesDir().getAbsolutePath().length() + 1);
        Uri.Builder b = new Uri.Builder().scheme("content").authority(c.getPackageName() + ".share");
        for (String part : rel.split("/")) b.appendPath(part);
        return b.build();
    }

    /** Opens the file in the mode asked for: "r" for a share target, "w" for the camera. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(getContext().getFilesDir(), uri.getPath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String p = uri.getPath();
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".jpg")) return "image/jpeg";
        return null;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
