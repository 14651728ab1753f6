/*
 * Builds the app's file paths on Android storage roots and reads and writes files there. Most
 * getters pass a root and a folder name to dir, which creates the folder on demand and returns its
 * absolute path. External roots fall back to internal storage when unavailable. Export files get a
 * millisecond timestamp name made unique in their folder. Draft folders are laid out by volume,
 * user id and folder name. The writers create the parent folder before streaming a bitmap, a
 * protobuf message or an HTTP body into the file.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.google.protobuf.MessageLite;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.model.Picture;
import okhttp3.ResponseBody;

/**
 * 应用存储路径与文件读写。
 * 内部存储（files）：日志、数据；应用外部目录（Android/data/包名）：图片、临时文件、草稿、纹理；
 * 外部缓存目录：图片缓存、回放缓存、分享缓存、画布缓存；公共目录：导出的图片和设备 id 文件。
 * 目录类型：0、1 为公共图片目录，2 为私有缓存目录（文件以时间戳命名）。
 */
public class FileHelper {

    /**
     * Name of the app's folder in the public Documents and Pictures directories.
     */
    private static final String APP_FOLDER = "GalnotiaDraw";

    private static Context context() {
        return DrawApplication.getInstance();
    }

    /**
     * Creates the folder, with any missing parents, only when no directory already stands at that
     * path.
     */
    private static String dir(File parent, String name) {
        File file = new File(parent, name);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * The external cache when present, else the internal cache; every cache folder below hangs off
     * this.
     */
    private static File cacheBase() {
        File dir = context().getExternalCacheDir();
        return dir != null ? dir : context().getCacheDir();
    }

    // 应用外部目录，不可用时退回内部 files 目录
    public static String getStoragePath() {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File dir = context().getExternalFilesDir(null);
        if (dir == null) {
            dir = context().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    // 公共文档目录下的应用文件夹，卸载重装后仍在
    public static String getRootPath() {
        return dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), APP_FOLDER);
    }

    public static String getDataDirPath() {
        return dir(context().getFilesDir(), "data");
    }

    public static String getInternalLogDir() {
        return dir(context().getFilesDir(), "logs");
    }

    public static String getExternalLogDir() {
        return dir(new File(getStoragePath()), "logs");
    }

    // 崩溃日志直接写在内部日志目录，打包日志时一并带上
    public static String getCrashLogDir() {
        return getInternalLogDir();
    }

    // 日志打包后的 zip 文件：0 内部日志，1 外部日志
    public static String getLogFilePath(int logType) {
        // Both zips sit in the temp folder; any logType other than 1 names the internal archive.
        return new File(getTempDir(), logType == 1 ? "logs_external.zip" : "logs_internal.zip").getAbsolutePath();
    }

    public static String getImageCacheDir() {
        return dir(cacheBase(), "images");
    }

    public static String getTempDir() {
        return dir(new File(getStoragePath()), "temp");
    }

    public static String getImageDir() {
        return dir(new File(getStoragePath()), "images");
    }

    public static String getDefaultDir() {
        return dir(new File(getStoragePath()), "textures");
    }

    public static String getCacheRootDir() {
        return dir(cacheBase(), "replay");
    }

    // 画布缓存目录，由调用方 createDir
    public static String getCacheDirPath() {
        return new File(cacheBase(), "paint").getAbsolutePath();
    }

    // 回放文件下载到的路径，按下载地址区分
    public static String getPictureCacheDir(Picture picture) {
        // Hashing the download path gives each picture one folder name of fixed length with no
        // path separators.
        return new File(getCacheRootDir(), md5(String.valueOf(picture.getFilePath()))).getAbsolutePath();
    }

    /**
     * Any type other than 2, not only 0 and 1, lands in the public Pictures folder.
     */
    public static String getDirPath(int type) {
        if (type == 2) {
            return dir(cacheBase(), "share");
        }
        return dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_FOLDER);
    }

    public static String getFolderPath(int type) {
        return getDirPath(type);
    }

    // quality: 0 png, 1 jpg, 2 psd, 3 mp4, 4 gif
    public static String getExportPath(int type, int quality) {
        // Quality 1 and any value not listed fall through to the default .jpg.
        String ext;
        switch (quality) {
            case 0:
                ext = ".png";
                break;
            case 2:
                ext = ".psd";
                break;
            case 3:
                ext = ".mp4";
                break;
            case 4:
                ext = ".gif";
                break;
            default:
                ext = ".jpg";
                break;
        }
        return newTimestampFile(getDirPath(type), ext);
    }

    public static String getDraftFilePath(int type, int quality) {
        return getExportPath(type, quality);
    }

    // quality 为 0 时为无损 png，否则为 jpg
    public static String createImagePath(int type, int quality) {
        return newTimestampFile(getDirPath(type), quality == 0 ? ".png" : ".jpg");
    }

    /**
     * Names the file by the current millisecond and steps forward one millisecond until no file
     * has that name: if 1000.png exists, the next try is 1001.png.
     */
    private static String newTimestampFile(String dir, String ext) {
        long time = System.currentTimeMillis();
        File file = new File(dir, time + ext);
        while (file.exists()) {
            time++;
            file = new File(dir, time + ext);
        }
        return file.getAbsolutePath();
    }

    public static String buildFolderPathNotMakeExist(String folderName, boolean isExternal, String storageId, int userId) {
        // The path is root/drafts/userId/folderName, on the chosen volume or in internal files.
        File root;
        if (isExternal) {
            root = new File(getVolumeFilesDir(storageId), "drafts");
        } else {
            root = new File(context().getFilesDir(), "drafts");
        }
        return new File(new File(root, String.valueOf(userId)), folderName).getAbsolutePath();
    }

    // 下载的草稿目录已存在（回放缓存目录下解压所得），不再创建
    public static String buildFolderPath(String folderName, boolean isDownload, boolean isExternal, String storageId, int userId) {
        // Downloaded drafts sit in the replay cache folder under folderName alone; userId and the
        // storage choice play no part for them.
        String path = isDownload ? new File(getCacheRootDir(), folderName).getAbsolutePath()
                : buildFolderPathNotMakeExist(folderName, isExternal, storageId, userId);
        if (!isDownload) {
            createDirectory(path);
        }
        return path;
    }

    // storageId 为所选存储卷（根路径或卷 id），取该卷上的应用目录
    private static String getVolumeFilesDir(String storageId) {
        // A volume matches when its app folder path starts with storageId or contains it as a
        // whole path segment. With no match or no storageId, the primary app folder is used.
        if (!TextUtils.isEmpty(storageId)) {
            File[] dirs = context().getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    String path = dir.getAbsolutePath();
                    if (path.startsWith(storageId) || path.contains(File.separator + storageId + File.separator)) {
                        return path;
                    }
                }
            }
        }
        return getStoragePath();
    }

    public static boolean createDirectory(String path) {
        File file = new File(path);
        // True when the folder already exists or was made now.
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean createDir(String path) {
        return createDirectory(path);
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    // 目录连同内容一起删除
    public static boolean deleteFile(File file) {
        // Children are deleted first because File.delete only removes an empty directory. The
        // result reports only the top entry.
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFolder(String path) {
        return deleteFile(path);
    }

    // file:// 地址转为本地路径，其他原样返回
    public static String resolvePath(String url) {
        if (url != null && url.startsWith("file://")) {
            return Uri.parse(url).getPath();
        }
        return url;
    }

    public static File resolveFile(boolean resolveUrl, String path) {
        return new File(resolveUrl ? resolvePath(path) : path);
    }

    public static String getBaseName(String name) {
        String fileName = new File(name).getName();
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 is kept, so .nomedia stays whole; only the last extension goes, so
        // a.tar.gz gives a.tar.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String formatSize(long size) {
        // Values below 1024 are whole bytes. Larger ones are divided by 1024 until below 1024 or
        // at TB: 1536 gives 1.50KB, and 5*1024^5 stops at 5120.00TB.
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    // lossless 为 true 写 png，否则按 quality 写 jpg，并把 ppi 记入 EXIF
    public static boolean writeBitmap(String dest, Bitmap bitmap, boolean lossless, int ppi, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File file = new File(dest);
        File parent = file.getParentFile();
        if (parent != null) {
            createDirectory(parent.getAbsolutePath());
        }
        // Clamped to 1..100; PNG output ignores the quality value.
        int jpegQuality = Math.max(1, Math.min(100, quality));
        // try-with-resources closes the stream on every path, including the early return when
        // compress fails.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            if (!bitmap.compress(lossless ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // EXIF resolution goes only into JPEG output with a positive ppi; ppi 300 stores 300/1 per
        // inch on both axes. A failure here is logged, and the image still counts as written.
        if (!lossless && ppi > 0) {
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, ppi + "/1");
                exif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, ppi + "/1");
                exif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, String.valueOf(ExifInterface.RESOLUTION_UNIT_INCHES));
                exif.saveAttributes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static boolean writeProto(String path, MessageLite message) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            createDirectory(parent.getAbsolutePath());
        }
        // writeTo serialises the message in protobuf wire format; an IOException is logged and
        // reported as false.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            message.writeTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeProtoFile(Context context, String path, MessageLite message) {
        return writeProto(path, message);
    }

    public static void writeResponseBody(ResponseBody body, String path) throws IOException {
        // Unlike the boolean writers, a null body is thrown as an error for the caller.
        if (body == null) {
            throw new IOException("empty response body");
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            createDirectory(parent.getAbsolutePath());
        }
        // Copies in 8 KB chunks. The finally closes the body even when opening the file fails,
        // while any IOException still reaches the caller.
        try (InputStream in = body.byteStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            body.close();
        }
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, 32 characters. If the digest cannot be made,
     * the decimal hashCode is used instead.
     */
    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
