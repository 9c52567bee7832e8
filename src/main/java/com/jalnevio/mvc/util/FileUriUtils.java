/*
 * Turns a Uri received from another app into a local file path. getFileFromUri branches on the
 * scheme: a file path is returned directly, while a content Uri is copied by copyToCache into a
 * share folder under the app cache, named by getFileName. Each failure gives an empty string
 * instead of an exception.
 */
package com.jalnevio.mvc.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把其他应用分享/打开的文件Uri转成本地文件路径
 */
public class FileUriUtils {

    /**
     * file://直接取路径；content://把内容复制到应用缓存目录后返回副本路径。无法读取时返回""
     */
    public static String getFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated as a plain file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            return path == null ? "" : path;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return copyToCache(context, uri);
        }
        // Any other scheme, such as http, returns "".
        return "";
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = getFileName(context, uri);
        if (TextUtils.isEmpty(name)) {
            // The timestamp name is used only when neither a display name nor a path segment
            // exists, and it carries no extension.
            name = "share_" + System.currentTimeMillis();
        }
        File dir = new File(context.getCacheDir(), "share");
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        // A file with the same name already in the share folder is overwritten by the new copy.
        File file = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 取文件显示名，保留扩展名以便按类型处理
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // Only the first row is read; a provider without DISPLAY_NAME gives index -1, so name
            // stays null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // Only the part after the last slash is kept, so "a/b/report.xlsx" becomes "report.xlsx";
        // with no slash, lastIndexOf gives -1 and the whole name stays.
        if (name != null) {
            // 去掉路径分隔符，防止写出缓存目录
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return name;
    }
}
