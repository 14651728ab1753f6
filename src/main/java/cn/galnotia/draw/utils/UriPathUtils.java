/*
 * Turns a content Uri into a file path. From Android N on, it copies the content into the app's
 * files directory and returns the path of the copy. On older releases, it maps document Uris from
 * the external storage, downloads and media providers to paths, or uses a single-column query, and
 * it handles two plain schemes. Unresolved cases return null.
 */
package cn.galnotia.draw.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import cn.galnotia.draw.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UriPathUtils {
    /**
     * Returns the decoded column from the first row. It returns null when there is no cursor,
     * there are no rows, or the column is missing and getColumnIndexOrThrow throws. The cursor is
     * always closed.
     */
    public static String getDataColumn(Context context, Uri uri,
                                                      String selection, String[] selectionArgs) {

        Cursor cursor = null;
        String column = StringDecoder.decode("");
        String[] projection = new String[]{column};
        try {
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (IllegalArgumentException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 拷贝到应用内部目录，返回拷贝后文件的路径
     */
    private static String copyFileToCache(Context context, Uri uri) {
        // File.getName reduces the provider's name to its last segment, and the target's canonical
        // parent must equal the canonical files directory. A name like ".." fails this check, so
        // nothing is written. Any exception, including one from a null cursor, is printed and
        // yields null.
        try {
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(StringDecoder.decode(""));
            returnCursor.moveToFirst();
            String name = new File(returnCursor.getString(nameIndex)).getName();
            File file = new File(context.getFilesDir(), name);
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(context.getFilesDir().getCanonicalFile())) {
                returnCursor.close();
                return null;
            }
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            int bufferSize = 1024 * 1024;
            int available = inputStream.available();
            // The buffer is available() capped at 1 MiB, or 1 MiB when available() reports 0. For
            // example, 4096 bytes available gives 4096, and 5 MiB gives 1 MiB. The loop reads
            // until -1, so a small estimate only adds iterations.
            byte[] buffers = new byte[available > 0 ? Math.min(available, bufferSize) : bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            returnCursor.close();
            inputStream.close();
            outputStream.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * URI转文件路径
     *
     * @param context 上下文
     * @param uri     uri
     * @return 绝对路径
     */
    @SuppressLint("NewApi")
    public static String getPathFromUri(final Context context, final Uri uri) {

        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        boolean isN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // From N on, every Uri takes the copy path, so the branches below run only on older
        // releases.
        if (isN) {
            return copyFileToCache(context, uri);

        }
        // Document Uris are routed by authority. Any other authority, or an external-storage type
        // that does not match, falls through to null.
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Splits the document id into a type (split[0]) and the remaining part (split[1]).
                final String[] split = docId.split(StringDecoder.decode(""));
                final String type = split[0];

                if (StringDecoder.decode("").equalsIgnoreCase(type)) {
                    // Resolves only the matching type, by joining the external storage directory,
                    // a decoded separator and split[1].
                    return Environment.getExternalStorageDirectory() + StringDecoder.decode("") + split[1];
                }

            }

            else if (isDownloadsDocument(uri)) {

                final String id = DocumentsContract.getDocumentId(uri);
                // The id has to be numeric, because Long.parseLong throws NumberFormatException
                // otherwise and nothing here catches it.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse(StringDecoder.decode("")), Long.parseLong(id));

                return getDataColumn(context, contentUri, null, null);
            }

            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(StringDecoder.decode(""));
                final String type = split[0];

                Uri contentUri = null;
                // Maps the type to the images, video or audio collection. An unmatched type leaves
                // contentUri null.
                if (StringDecoder.decode("").equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                else if (StringDecoder.decode("").equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }

                else if (StringDecoder.decode("").equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The decoded selection takes split[1] as its single argument.
                final String selection = StringDecoder.decode("");
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        else if (StringDecoder.decode("").equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }else if (StringDecoder.decode("").equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Compares the Uri's authority with a decoded value, and a null authority gives false.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return StringDecoder.decode("").equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return StringDecoder.decode("").equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return StringDecoder.decode("").equals(uri.getAuthority());
    }
}
