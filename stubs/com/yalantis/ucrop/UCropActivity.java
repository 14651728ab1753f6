// Stand-in for uCrop 2.2.0's UCropActivity (the served AAR is built on the old support library): no crop screen; it crops the source centred to the aspect ratio, scales it down to the max size and writes the output Uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri inputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri outputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap source = decode(inputUri);
            if (source == null) {
                throw new IOException("cannot decode " + inputUri);
            }
            Bitmap cropped = crop(source,
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0));
            Bitmap result = scaleDown(cropped,
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            String formatName = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
            Bitmap.CompressFormat format = formatName == null
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
            write(result, outputUri, format);
            // Only the output Uri goes back here, while uCrop's own screen also returns the crop's
            // aspect ratio and the output image's width and height in this result.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri));
        } catch (Exception e) {
            Log.e(TAG, "crop failed", e);
            // A failed crop ends as RESULT_CANCELED with no error attached in this stub, whereas
            // uCrop reports a failure with its RESULT_ERROR code and the Throwable in the result,
            // so here a caller cannot tell a failure from the user backing out.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return BitmapFactory.decodeFile(uri.getPath());
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    // 以中心为准裁出给定宽高比的最大区域；比例为 0 时原样返回
    static Bitmap crop(Bitmap src, float aspectX, float aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int cropW = w;
        int cropH = Math.round(w * aspectY / aspectX);
        if (cropH > h) {
            cropH = h;
            cropW = Math.round(h * aspectX / aspectY);
        }
        cropW = Math.max(1, Math.min(cropW, w));
        cropH = Math.max(1, Math.min(cropH, h));
        if (cropW == w && cropH == h) {
            return src;
        }
        return Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
    }

    // 超出最大尺寸时等比缩小，不放大
    static Bitmap scaleDown(Bitmap src, int maxWidth, int maxHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        float scale = 1f;
        if (maxWidth > 0 && w > maxWidth) {
            scale = Math.min(scale, maxWidth * 1f / w);
        }
        if (maxHeight > 0 && h > maxHeight) {
            scale = Math.min(scale, maxHeight * 1f / h);
        }
        if (scale >= 1f) {
            return src;
        }
        int newW = Math.max(1, Math.round(w * scale));
        int newH = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(src, newW, newH, true);
    }

    private void write(Bitmap bitmap, Uri uri, Bitmap.CompressFormat format) throws IOException {
        if (uri == null) {
            throw new IOException("no output uri");
        }
        OutputStream out;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            File file = new File(uri.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
        } else {
            out = getContentResolver().openOutputStream(uri);
        }
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            bitmap.compress(format, 90, out);
        } finally {
            out.close();
        }
    }
}
