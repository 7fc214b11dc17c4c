/*
 * getPath tries to find a readable file path first and copies the content only when it finds none.
 * Document Uris are split by provider authority, plain content Uris are asked for their DATA
 * column, and any failed lookup leads to the copy rather than an exception.
 */
package cm.medicine.reminder.supports;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an image Uri from the gallery or the camera into a file path, for uploading as a File.
 * file:// Uris give their path; content:// Uris give the media store's file path, or else a copy
 * of their content in the cache folder. A null Uri, or one that can't be read, gives null.
 */
public class ImageFilePath {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Document ids have the form "type:rest", for example "image:42" or "primary:DCIM/a.jpg";
        // split[0] names the volume or media type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path; other volumes leave path null and end in
                // the copy.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries the file path itself after its four-character prefix.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else if (docId.matches("\\d+")) {
                    path = getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // Anything other than video or audio is looked up in the images table.
                Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Matches the row whose _ID is the part after the colon.
                path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // Content Uris that are not documents are asked for their DATA column directly.
            path = getDataColumn(context, uri, null, null);
        }
        // A path that exists but cannot be read is treated the same as no path.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no row, no such
     * column or any query error.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the return inside try.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * For content the app may read but not open as a file: its bytes go to one cache file, which
     * the next pick overwrites.
     */
    private static String copyToCache(Context context, Uri uri) {
        // Fixed name, so each copy replaces the previous one.
        File file = new File(context.getCacheDir(), "picked_image.jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // finally closes both streams before the caller gets the path, so the file is complete
            // when used.
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
