/*
 * Caches OpenGL texture ids by path in two independent stores, a primary and a secondary one. It
 * creates textures on demand, either from image files or from encrypted asset files. loadTexture
 * picks a store by its flag and returns the cached id on a hit. Otherwise it decodes a bitmap,
 * uploads it into a new 2D texture, records it in that store and returns the new id, or -1 when
 * nothing could be loaded. Each store keeps at most 100 entries and deletes the oldest GL texture
 * when full. resolvePath separately turns a relative name into a full file path.
 */
package cn.galnotia.draw.paint.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.text.TextUtils;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.conceal.ConcealHelper;
import cn.galnotia.draw.paint.utils.GlUtils;
import cn.galnotia.draw.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TextureManager {
    private static TextureManager sInstance = null;
    private static TextureManager sSecondaryInstance = null;
    /**
     * Insertion order is kept: index 0 is the oldest entry and the first to be evicted. Lookup is
     * a linear scan over at most 100 entries.
     */
    private ArrayList<TextureEntry> entries;
    /**
     * Static, so it is shared by both stores. It is filled from FileHelper.getDefaultDir() the
     * first time resolvePath needs it and then reused.
     */
    private static String sDefaultDir = null;

    private TextureManager() {
        this.entries = new ArrayList<>();
    }

    public static TextureManager getInstance() {
        if (sInstance == null) {
            synchronized (TextureManager.class) {
                if (sInstance == null) {
                    sInstance = new TextureManager();
                }
            }
        }
        return sInstance;
    }

    public static TextureManager getSecondaryInstance() {
        if (sSecondaryInstance == null) {
            synchronized (TextureManager.class) {
                if (sSecondaryInstance == null) {
                    sSecondaryInstance = new TextureManager();
                }
            }
        }
        return sSecondaryInstance;
    }

    /**
     * Pairs a path key with the GL texture name created for it. Both fields are public and
     * mutable.
     */
    public static class TextureEntry {
        public String path;
        public int textureId;

        public TextureEntry(String path, int textureId) {
            this.path = path;
            this.textureId = textureId;
        }
    }

    /**
     * The path is tested against three decoded prefixes in turn. A match with the first builds the
     * result under fixed decoded directories. The second and third also remove their prefix from
     * the path and append a decoded suffix. A path matching none of them is joined to baseDir, or
     * to the default directory. A null path throws at the first startsWith.
     */
    public static String resolvePath(String baseDir, String path) {
        if (path.startsWith(StringDecoder.decode(""))) {
            return StringDecoder.decode("") + File.separator + StringDecoder.decode("") + File.separator + path;
        }
        if (path.startsWith(StringDecoder.decode(""))) {
            return StringDecoder.decode("") + File.separator + StringDecoder.decode("") + File.separator + path.replace(StringDecoder.decode(""), "") + StringDecoder.decode("");
        }
        if (path.startsWith(StringDecoder.decode(""))) {
            return StringDecoder.decode("") + File.separator + StringDecoder.decode("") + File.separator + path.replace(StringDecoder.decode(""), "") + StringDecoder.decode("");
        }
        // TextUtils.isEmpty treats both null and "" as empty. Either one falls through to the
        // cached default directory, so for example "tip.png" becomes defaultDir + "/tip.png".
        if (!TextUtils.isEmpty(baseDir)) {
            return baseDir + File.separator + path;
        }
        if (sDefaultDir == null) {
            sDefaultDir = FileHelper.getDefaultDir();
        }
        return sDefaultDir + File.separator + path;
    }

    /**
     * A path that is already stored keeps its existing entry and id, and the call returns without
     * changing the list.
     */
    public void addTexture(String path, int textureId) {
        if (findTexture(path) != null) {
            return;
        }
        // At 100 stored entries, the oldest texture is deleted from GL before its entry is
        // removed. The list therefore never exceeds 100, and the evicted id stops being a valid
        // texture.
        if (this.entries.size() >= 100) {
            // cache is full: delete the oldest texture
            GLES30.glDeleteTextures(1, new int[]{this.entries.get(0).textureId}, 0);
            this.entries.remove(0);
        }
        this.entries.add(new TextureEntry(path, textureId));
    }

    /**
     * Only empties the list. No glDeleteTextures call is made, so the textures remain allocated in
     * GL.
     */
    public void clear() {
        this.entries.clear();
    }

    /**
     * Matches by exact, case-sensitive String.equals and returns the first match, or null when the
     * path is absent.
     */
    public TextureEntry findTexture(String path) {
        int size = this.entries.size();
        for (int i = 0; i < size; i++) {
            if (this.entries.get(i).path.equals(path)) {
                return this.entries.get(i);
            }
        }
        return null;
    }

    public int loadTexture(String path, boolean mipmap, boolean fromAssets, boolean secondary) {
        TextureManager secondaryInstance;
        if (secondary) {
            secondaryInstance = getSecondaryInstance();
        } else {
            secondaryInstance = getInstance();
        }
        // A hit skips all decoding and falls through to the return of the cached id below.
        TextureEntry entry = secondaryInstance.findTexture(path);
        if (entry == null) {
            try {
                Bitmap bitmap;
                // For an asset, the whole stream is read into a buffer sized by available(),
                // decrypted by ConcealHelper and then decoded from bytes. Otherwise the path is
                // decoded directly as a file-system path.
                if (fromAssets) {
                    InputStream stream = DrawApplication.getInstance().getAssets().open(path);
                    byte[] data = new byte[stream.available()];
                    stream.read(data);
                    byte[] decrypted = ConcealHelper.decrypt(data);
                    bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, new BitmapFactory.Options());
                    stream.close();
                } else {
                    bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
                }
                // BitmapFactory returns null for an unreadable or unsupported image. The upload is
                // then skipped and the method ends with -1.
                if (bitmap != null) {
                    int[] textureIds = new int[1];
                    GLES30.glGenTextures(1, textureIds, 0);
                    // Unit 0 is made active and the new texture is bound there, so the following
                    // upload and parameter calls apply to it.
                    GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
                    // Uploads the bitmap as mip level 0, with the format taken from the bitmap
                    // itself.
                    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
                    // The mipmap chain is generated from level 0 only on request. When it exists
                    // the min filter uses nearest-mipmap sampling; without mipmaps the min filter
                    // is plain linear.
                    if (mipmap) {
                        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
                    }
                    if (mipmap) {
                        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST_MIPMAP_NEAREST);
                    } else {
                        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
                    }
                    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                    // Clamping on both axes stops texels from the opposite edge bleeding in at the
                    // borders.
                    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
                    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
                    // The pixels now live in GL, so the bitmap's memory is released right away.
                    // Unbinding afterwards leaves no texture bound on unit 0 for later callers.
                    bitmap.recycle();
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
                    GlUtils.checkGlError();
                    secondaryInstance.addTexture(path, textureIds[0]);
                    return textureIds[0];
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a cache hit, or after a load that produced no bitmap or threw.
        if (entry != null) {
            return entry.textureId;
        }
        return -1;
    }
}
