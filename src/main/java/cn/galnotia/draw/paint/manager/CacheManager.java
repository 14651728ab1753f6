/*
 * Manages the on-disk cache directory and a running byte count of the cache. The directory path is
 * resolved lazily from FileHelper and shared through a static field. Deleting files subtracts
 * their sizes from cacheBytes, and clearing the directory resets it to zero. computeMaxCacheSize
 * derives the size limit in the background from the storage size and the current cache size.
 */
package cn.galnotia.draw.paint.manager;

import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.utils.AsyncExecutor;
import cn.galnotia.draw.utils.FileHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class CacheManager {

    /**
     * Running total adjusted by deleteCacheFile and reset by clearCacheAsync. It is updated
     * atomically, so worker threads can change it concurrently.
     */
    public static AtomicLong cacheBytes = new AtomicLong(0);
    public static int maxCacheCount = 150;
    public static int cacheRetryLimit = 5;
    private static String cacheDir;
    /**
     * Stays 0 until computeMaxCacheSize has finished on its worker.
     */
    public static long maxCacheSize = 0;

    /**
     * Measures the actual directory contents rather than reading the cacheBytes counter.
     */
    public static long calculateCacheSize() {
        return com.vondear.rxtools.RxFileTool.getFileAllSize(resolveCacheDir());
    }

    public static void clearCacheAsync(TaskWorker worker) {
        AsyncExecutor.INSTANCE.execute(worker, new Runnable() {
            @Override
            public void run() {
                com.vondear.rxtools.RxFileTool.deleteDir(resolveCacheDir());
                cacheBytes.set(0);
            }
        });
    }

    /**
     * The length is read before deleting, because afterwards the file no longer exists. The return
     * is 0 for a null name or a failed delete, and then the counter is left unchanged.
     */
    public static long deleteCacheFile(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            long size = file.length();
            if (com.vondear.rxtools.RxFileTool.deleteFile(file)) {
                cacheBytes.addAndGet(-size);
                return size;
            }
        }
        return 0;
    }

    /**
     * Deletes every data file named by the fragment (the single pre and after names plus both
     * optional name arrays) and returns the total bytes freed.
     */
    public static long calculateActionSize(String parentPath, ActionFragment fragment) {
        long freeSize = 0;
        String preFileNmae = parentPath + File.separator + fragment.getPreDataName();
        String afterFileName = parentPath + File.separator + fragment.getAfterDataName();
        freeSize += deleteCacheFile(preFileNmae);
        freeSize += deleteCacheFile(afterFileName);
        String[] preNames = fragment.getPreDataNames();
        if (preNames != null) {
            for (String f : preNames) {
                String fileName = parentPath + File.separator + f;
                freeSize += deleteCacheFile(fileName);
            }
        }
        String[] afterNames = fragment.getAfterDataNames();
        if (afterNames != null) {
            for (String f : afterNames) {
                String fileName = parentPath + File.separator + f;
                freeSize += deleteCacheFile(fileName);
            }
        }
        return freeSize;
    }

    // 获取文件缓存路径
    public static String getCacheDir() {
        ensureCacheDir();
        return cacheDir;
    }

    /**
     * Resolves the path without creating the directory; use ensureCacheDir when the directory must
     * exist.
     */
    public static String resolveCacheDir() {
        if (cacheDir == null) {
            cacheDir = FileHelper.getCacheDirPath();
        }
        return cacheDir;
    }

    public static void ensureCacheDir() {
        if (cacheDir == null) {
            cacheDir = FileHelper.getCacheDirPath();
        }
        FileHelper.createDir(cacheDir);
    }

    /**
     * Limit is two thirds of (storage size + cache size), capped at 5 GiB. For example, 9 GiB + 0
     * gives a third of 3 GiB and a limit of 5 GiB. 300 MiB gives a third of 100 MiB and a limit of
     * 200 MiB, and because the third is below 150 MiB, doneRunnable runs.
     */
    public static void computeMaxCacheSize(TaskWorker worker, Runnable doneRunnable) {
        AsyncExecutor.INSTANCE.execute(worker, new Runnable() {
            @Override
            public void run() {
                long totalSize = com.vondear.rxtools.RxFileTool.getDirSize(FileHelper.getStoragePath());
                long cacheSize = calculateCacheSize();
                long third = (totalSize + cacheSize) / 3;
                maxCacheSize = Math.min(2 * third, 5 * 1024L * 1024 * 1024L);
                if (third < 150 * 1024L * 1024) {
                    if (doneRunnable != null) {
                        doneRunnable.run();
                    }
                }
            }
        });
    }
}
