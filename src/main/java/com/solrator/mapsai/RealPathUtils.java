package com.solrator.mapsai;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file path behind a Uri: a file Uri, a primary external-storage document, a MediaStore
 * "_data" column, or else a copy of the content in the cache folder.
 */
public class RealPathUtils {

    /**
     * Returns null only when the content cannot be copied. Otherwise it returns a real path or the
     * path of a cache copy.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // A limit of 2 keeps any later ':' in the path part. "primary:dir/a.kml" gives
            // "primary" and "dir/a.kml".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Documents on other volumes fall through to the MediaStore query.
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }
        String data = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{data}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(data);
                String path = index >= 0 ? cursor.getString(index) : null;
                // A _data path the app cannot read is not returned; the content is copied instead.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception ignored) {
            // the provider has no such column: copy the content instead
        }
        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null) {
            // a document id such as "primary:dir/file.kml" keeps only its last part
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1);
        }
        // A segment ending in ':' or '/' leaves an empty name, which is replaced here.
        if (name == null || name.isEmpty()) {
            name = "shared_file";
        }
        // Files of the same name overwrite one another in the cache folder.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
