package cn.com.ralrizo.laser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a file picker returns into a file path: a file Uri gives its path, a content Uri the
 * file behind it when that is readable, otherwise a copy under the app's files ("chosen/<name>"),
 * keeping the name and so its extension. Never null: "" when nothing can be read.
 */
public class FileChooseUtil {
    private final Context context;

    private FileChooseUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FileChooseUtil getInstance(Context context) {
        return new FileChooseUtil(context);
    }

    public String getChooseFileResultPath(Uri uri) {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return "";
        }
        String data = queryColumn(uri, MediaStore.MediaColumns.DATA);
        if (data != null && new File(data).canRead()) {
            return data;
        }
        String name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return "";
        }
        File dir = new File(context.getFilesDir(), "chosen");
        dir.mkdirs();
        File copy = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return "";
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            copy.delete();
            return "";
        }
        return copy.getAbsolutePath();
    }

    private String queryColumn(Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // the provider does not know the column
        }
        return null;
    }
}
