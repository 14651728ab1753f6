/*
 * Reads an image file's dimensions, mime type and EXIF rotation without decoding its pixels,
 * rotates bitmaps, and classifies shapes by aspect ratio. decodeBounds is the shared read step
 * behind getImageSize and getImageInfo. A missing file or a failed decode shows up as -1 sizes
 * rather than an exception, and getLongImgType treats such sizes as NORMAL.
 */
package cn.galnotia.draw.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * 图片工具：读取尺寸、格式和旋转角度，旋转图片
 */
public class ImageUtils {

    /**
     * 长图类型：NORMAL 普通图片，WIDE 横向长图，LONG 纵向长图
     */
    public enum LongImgType {
        NORMAL,
        WIDE,
        LONG
    }

    // 宽高比超过这个值就算长图
    private static final float LONG_IMG_RATE = 3f;

    /**
     * 图片信息，读取失败时宽高为 -1
     */
    public static class ImageInfo {
        public int width = -1;
        public int height = -1;
        // 图片的 mime 类型
        public String format;
    }

    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile fills only outWidth, outHeight and outMimeType, so
        // no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        // Preset to -1 so that, when the decode is skipped or fails, both callers read -1.
        options.outWidth = -1;
        options.outHeight = -1;
        // 文件不存在时不解码
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }

    /**
     * 只解码边界，返回 {宽, 高}，读取失败时为 {-1, -1}
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 读取图片的宽高和格式
     */
    public static ImageInfo getImageInfo(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        ImageInfo info = new ImageInfo();
        info.width = options.outWidth;
        info.height = options.outHeight;
        // outMimeType stays null when nothing was decoded, so format can be null alongside -1
        // sizes.
        info.format = options.outMimeType;
        return info;
    }

    /**
     * 读取 exif 中的旋转角度：0、90、180、270
     */
    public static int readPictureDegree(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // Orientations other than the three rotations, such as the mirrored ones, fall to
            // default and report 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file reports 0, the same as an unrotated one.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 顺时针旋转 degree 度，返回旋转后的新图，原图不回收
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // degree % 360 == 0 covers 0, 360 and -360. In that case the same instance comes back, so
        // callers must compare references before recycling either bitmap.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            // Filtering is on. A 400x300 bitmap rotated by 90 comes back as 300x400.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On out-of-memory the original is returned unrotated, again as the same instance.
            return bitmap;
        }
    }

    /**
     * 按宽高比判断是否长图
     */
    public static LongImgType getLongImgType(int width, int height) {
        // This also covers the -1 sizes from a failed read.
        if (width <= 0 || height <= 0) {
            return LongImgType.NORMAL;
        }
        // The test is strictly greater: 1000x300 is WIDE since 300*3 = 900 < 1000, but 900x300
        // stays NORMAL.
        if (width > height * LONG_IMG_RATE) {
            return LongImgType.WIDE;
        }
        if (height > width * LONG_IMG_RATE) {
            return LongImgType.LONG;
        }
        return LongImgType.NORMAL;
    }
}
