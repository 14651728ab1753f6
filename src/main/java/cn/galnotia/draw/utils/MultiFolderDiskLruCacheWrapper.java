/*
 * Combines several Glide DiskCache instances into one. Lookups try each in order, writes and clear
 * reach only the first, and deletes reach all of them. The Factory builds it with the internal
 * cache directory first and a "downloaded" directory under the image cache directory second, both
 * sized by Glide's default constant. CacheKey makes keys built from the same address equal and
 * gives them the same digest input.
 */
package cn.galnotia.draw.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.galnotia.draw.DrawApplication;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;
import java.security.MessageDigest;

/**
 * Glide 磁盘缓存：读取时依次查找普通图片缓存和已下载图片的缓存目录，写入只写普通缓存。
 * 已下载图片的目录不参与 clear，清理图片缓存时不会丢失。
 */
public class MultiFolderDiskLruCacheWrapper implements DiskCache {

    private static final String DOWNLOADED_DIR = "downloaded";

    private final DiskCache primary;
    /**
     * folders[0] is always primary, so get checks the primary cache before the others.
     */
    private final DiskCache[] folders;

    public MultiFolderDiskLruCacheWrapper(DiskCache primary, DiskCache... others) {
        this.primary = primary;
        this.folders = new DiskCache[others.length + 1];
        this.folders[0] = primary;
        // others may be empty, which leaves primary as the only folder.
        System.arraycopy(others, 0, this.folders, 1, others.length);
    }

    @Nullable
    @Override
    public File get(Key key) {
        // The first hit wins: a key present in both folders returns the primary's file.
        for (DiskCache cache : folders) {
            File file = cache.get(key);
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void put(Key key, Writer writer) {
        primary.put(key, writer);
    }

    @Override
    public void delete(Key key) {
        // Removes the key from every folder, including the ones that clear leaves untouched.
        for (DiskCache cache : folders) {
            cache.delete(key);
        }
    }

    @Override
    public void clear() {
        primary.clear();
    }

    /**
     * 普通缓存在内部 cache 目录（与 Glide 默认相同），已下载图片的缓存在外部图片缓存目录下。
     */
    public static class Factory implements DiskCache.Factory {
        @Override
        public DiskCache build() {
            // DEFAULT_DISK_CACHE_DIR and DEFAULT_DISK_CACHE_SIZE are the constants inherited from
            // DiskCache.Factory.
            File cacheDir = new File(DrawApplication.getInstance().getCacheDir(), DEFAULT_DISK_CACHE_DIR);
            File downloadedDir = new File(FileHelper.getImageCacheDir(), DOWNLOADED_DIR);
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                // Returns null when the internal directory cannot be created.
                return null;
            }
            downloadedDir.mkdirs();
            return new MultiFolderDiskLruCacheWrapper(
                    DiskLruCacheWrapper.create(cacheDir, DEFAULT_DISK_CACHE_SIZE),
                    DiskLruCacheWrapper.create(downloadedDir, DEFAULT_DISK_CACHE_SIZE));
        }
    }

    /**
     * 按图片地址生成的签名，已下载的图片用它作为请求的 signature，以便按地址再次找到缓存。
     */
    public static class CacheKey implements Key {
        private final String url;

        public CacheKey(String url) {
            // A null address becomes the empty string, so equals and hashCode never see null.
            this.url = url == null ? "" : url;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // CHARSET comes from Key. Only the address bytes go into the digest, so equal
            // addresses give equal cache keys.
            messageDigest.update(url.getBytes(CHARSET));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CacheKey && url.equals(((CacheKey) o).url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }
}
