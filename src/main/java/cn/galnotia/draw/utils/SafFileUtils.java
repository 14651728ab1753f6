/*
 * Performs file operations that first try plain java.io calls and, when they fail on a path under
 * a recognized storage root, retry through a DocumentFile tree the user granted. getStorageRoots
 * discovers and caches the roots, and findStorageRoot matches a file's canonical path against
 * them. getDocumentFile then walks down from the tree URI saved in the default SharedPreferences
 * under that root path, creating missing parts on the way. saveTreeUri stores that URI, either
 * when called directly or from handleActivityResult for request code 8000, which also runs and
 * clears the pending callbacks.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import cn.galnotia.draw.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 SAF 授权访问外置存储上的文件
 */
public class SafFileUtils {

    private static final String logTag = "";
    /**
     * pendingRequest, successAction and failureAction together describe one outstanding tree-grant
     * request; handleActivityResult reads all three for code 8000 and then clears them.
     */
    private static ScreenUtils.FileInfo pendingRequest;
    private static Runnable successAction;
    private static Runnable failureAction;

    /**
     * Filled on the first call to getStorageRoots and reused for every later lookup in the
     * process.
     */
    private static List<String> storageRoots = new ArrayList<>();

    public static boolean isSafManaged(File file, Context context) {
        return findStorageRoot(file, context) != null;
    }

    public static boolean canWriteFile(File file) {
        // An existing file is tested with canWrite. A missing one is probed by creating it and
        // deleting it again, so when both steps succeed the check leaves nothing behind.
        boolean result = file.exists() && file.canWrite();
        if (!result && !file.exists()) {
            try {
                if (!file.isDirectory()) {
                    result = file.createNewFile() && file.delete();
                } else {
                    result = file.mkdirs() && file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean createFile(Context context, File file) {
        boolean result;
        try {
            result = file.createNewFile();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        // The tree route is tried only when the plain create fails and the file is under a known
        // root. getDocumentFile finds or creates the document, so a non-null result means it now
        // exists.
        if (!result && isSafManaged(file, context)) {
            DocumentFile documentFile = getDocumentFile(file, false, context);
            return documentFile != null;
        }
        return result;
    }

    public static boolean deleteFile(Context context, File file) {
        boolean result = file.delete();
        // The tree route is tried only when the plain delete fails and the file is under a known
        // root. A null document leaves result false.
        if (!result && isSafManaged(file, context)) {
            DocumentFile documentFile = getDocumentFile(file, false, context);
            if (documentFile != null) {
                result = documentFile.delete();
            }
        }
        return result;
    }

    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        // 4.4及以下,可以直接访问
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On KitKat and older the DocumentFile wraps the path directly, with no tree URI
            // lookup.
            return DocumentFile.fromFile(file);
        }
        String baseFolder = findStorageRoot(file, context);
        if (baseFolder == null) {
            return null;
        }
        boolean originalDirectory = false;

        String relativePath = null;
        try {
            // The relative part drops the root and the following separator; for example, root
            // /storage/ABCD and file /storage/ABCD/a/b.txt give a/b.txt. A file equal to the root
            // is served as the tree document itself.
            String fullPath = file.getCanonicalPath();
            if (!baseFolder.equals(fullPath))
                relativePath = fullPath.substring(baseFolder.length() + 1);
            else
                originalDirectory = true;
        } catch (IOException e) {
            return null;
        } catch (Exception f) {
            // Any exception other than IOException sets the same flag, so the tree root is
            // returned.
            originalDirectory = true;
        }

        // The grant is looked up under the root path string, the same key saveTreeUri writes.
        // Without a saved grant the method returns null.
        String treeUriStr = PreferenceManager.getDefaultSharedPreferences(context).getString(baseFolder, null);
        Uri treeUri = null;
        if (treeUriStr != null) {
            treeUri = Uri.parse(treeUriStr);
        }
        if (treeUri == null) {
            return null;
        }

        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        if (originalDirectory)
            return document;

        String[] parts = relativePath.split(StringDecoder.decode(""));


        // Walks one path segment at a time. Every missing intermediate segment becomes a
        // directory, and the last segment becomes a directory only when isDirectory is true;
        // otherwise it is created as a file with a fixed type string.
        for (int i = 0; i < parts.length; i++) {
            DocumentFile nextDocument = document.findFile(parts[i]);

            if (nextDocument == null) {
                if ((i < parts.length - 1) || isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);
                } else {
                    nextDocument = document.createFile(StringDecoder.decode(""), parts[i]);
                }
            }
            document = nextDocument;
        }

        return document;
    }

    private static List<String> getStorageRoots(Context context) {
        // The fallback below always adds an entry, so after the first call the list is never empty
        // and discovery runs only once.
        if (storageRoots.size() > 0)
            return storageRoots;

        StorageManager mStorageManager = (StorageManager) context.getSystemService(StringDecoder.decode(""));
        storageRoots = new ArrayList<>();

        File file = Environment.getExternalStorageDirectory();
        String path = "";
        if (file != null)
            path = file.getAbsolutePath();

        try {
            // Calls a StorageManager method by reflection to list volume paths. Any failure is
            // printed and keeps whatever entries were already collected.
            String[] paths = (String[]) mStorageManager.getClass().getMethod(StringDecoder.decode(""))
                    .invoke(mStorageManager);
            if (paths != null && paths.length > 0) {
                for (String path1 : paths) {
                    File storageFile = new File(path1);
                    // Skips empty paths, the primary external storage directory (compared
                    // case-insensitively) and anything that is not an existing directory, so only
                    // other volumes remain.
                    if (!TextUtils.isEmpty(path1) && !path1.equalsIgnoreCase(path) && storageFile.isDirectory()) {
                        storageRoots.add(path1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (storageRoots.isEmpty()) {
            // When no volume qualified, a single fixed path is used as the only root.
            storageRoots.add(StringDecoder.decode(""));
        }

        return storageRoots;
    }

    private static String findStorageRoot(File file, Context context) {
        List<String> paths = getStorageRoots(context);

        for (int i = 0; i < paths.size(); i++) {
            try {
                // Roots are matched by string prefix of the canonical path, and the first match
                // wins. An IOException stops the search and returns null.
                if (file.getCanonicalPath().startsWith(paths.get(i)))
                    return paths.get(i);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public static InputStream openInput(Context context, File file) {
        InputStream stream = null;
        try {
            // A plain stream is used when the file is directly writable or lies outside every
            // root; only the remaining case goes through the content resolver with the document's
            // URI.
            if (canWriteFile(file) || !isSafManaged(file, context)) {
                stream = new FileInputStream(file);
            } else {
                DocumentFile document = getDocumentFile(file, false, context);
                if (document != null && document.canWrite()) {
                    stream = context.getContentResolver().openInputStream(document.getUri());
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is printed and yields null, so callers must check the returned stream
            // before use.
            e.printStackTrace();
        }
        return stream;
    }

    public static OutputStream openOutput(Context context, File file) {
        OutputStream stream = null;
        try {
            if (canWriteFile(file) || !isSafManaged(file, context)) {
                stream = new FileOutputStream(file);
            } else {
                DocumentFile document = getDocumentFile(file, false, context);
                if (document != null && document.canWrite()) {
                    stream = context.getContentResolver().openOutputStream(document.getUri());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return stream;
    }

    public static boolean createDirectories(Context context, File file) {
        // When mkdirs fails under a root, success instead means getDocumentFile produced a
        // writable directory document, creating missing levels on the way.
        boolean result = file.mkdirs();
        if (!result && isSafManaged(file, context)) {
            result = true;
            DocumentFile documentFile = getDocumentFile(file, true, context);
            if (documentFile == null || !documentFile.canWrite()) {
                result = false;
            }
        }
        return result;
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, @Nullable final Intent data) {
        if (requestCode == 8000) {
            if (pendingRequest != null) {
                boolean success = false;
                // Success requires a returned URI that saveTreeUri accepts as writable; only then
                // does successAction run, otherwise failureAction runs.
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    // pendingRequest.fileName becomes the preference key. getDocumentFile later
                    // finds the grant only when this name equals the root path that
                    // findStorageRoot returns.
                    if (saveTreeUri(activity, pendingRequest.fileName, uri)) {
                        success = true;
                        if (successAction != null) {
                            successAction.run();
                        }
                    }
                }

                if (!success && failureAction != null)
                    failureAction.run();
            }
            // The request state is cleared for every code-8000 result, even when no request was
            // pending, so a later result cannot rerun old callbacks.
            pendingRequest = null;
            successAction = null;
            failureAction = null;
        }
    }

    public static boolean renameFile(Context context, File oldDestination, File destination) {
        // 先尝试重命名
        boolean result = oldDestination.renameTo(destination);

        // 如果新的文件是在sd卡上面,则进行更换名称
        if (!result && isSafManaged(destination, context)) {
            // A source under a root is resolved through its tree; any other source is wrapped as a
            // plain file document. The destination's parent is resolved as a directory and created
            // if missing.
            DocumentFile document = isSafManaged(oldDestination, context) ?
                    getDocumentFile(oldDestination, false, context) : DocumentFile.fromFile(oldDestination);

            DocumentFile destinationDocumentFile = getDocumentFile(destination.getParentFile(),
                    true, context);
            if (document != null && destinationDocumentFile != null) {
                try {
                    // 不同文件夹
                    if (!oldDestination.getParent().equals(destination.getParent())) {
                        // 跨文件夹移动
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // A cross-folder move needs DocumentsContract.moveDocument, which
                            // exists from API 24; on older versions result stays false.
                            Uri movedUri = DocumentsContract.moveDocument(context.getContentResolver(),
                                    document.getUri(), document.getParentFile().getUri(),
                                    destinationDocumentFile.getUri());
                            result = movedUri != null;
                            // 移动后再改成新的名称
                            if (result && !oldDestination.getName().equals(destination.getName())) {
                                // After a move, the name is changed only when it differs; for
                                // example, a/x.txt to b/y.txt moves the document into b, then
                                // renames it to y.txt.
                                result = DocumentsContract.renameDocument(context.getContentResolver(),
                                        movedUri, destination.getName()) != null;
                            }
                        }
                    } else {
                        // Source and destination share a parent folder, so renaming the document
                        // is enough.
                        result = document.renameTo(destination.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static boolean saveTreeUri(Context context, String storageRoot, Uri treeUri) {
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        // The grant is saved only when the tree root reports it is writable; otherwise the root is
        // logged with an error and false is returned.
        if (file != null && file.canWrite()) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(storageRoot, treeUri.toString()).apply();
            return true;
        } else {
            Log.e(logTag, StringDecoder.decode("") + storageRoot);
            return false;
        }
    }
}
