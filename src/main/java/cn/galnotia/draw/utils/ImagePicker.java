/*
 * Lets an activity pick an image from the gallery or camera, optionally crop it with UCrop or
 * shrink it to a size limit, and report the result through ImageCallback. init must run first: it
 * fixes the activity, crop settings and one temp file, which both cameraUri and cropUri point to.
 * The host forwards its activity and permission results here; onActivityResult routes each request
 * code to processImage or straight to the callback, and granted permissions reopen the matching
 * picker.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;

import com.vondear.rxtools.RxFileTool;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImagePicker {

    private Activity activity;
    private Uri cameraUri;//相机拍摄图片Uri
    private Uri cropUri;//裁剪图片Uri
    private CropConfig cropConfig;
    private File tempFile;//临时文件，也就是裁剪后输出的文件
    private ImageCallback callback;
    /**
     * Limits for the non-crop path, set by setMaxSize; scaling happens only when both are above
     * zero, so the default 0 returns the picked file unchanged.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;

    /**
     * Settings read by init and processImage: fileName names the output file, useCrop chooses
     * UCrop over direct return, a positive aspectX and aspectY fix the crop ratio, and maxWidth
     * caps the cropped width while computeAspectHeight derives the height.
     */
    public static class CropConfig {
        public String fileName;
        public boolean useCrop;
        public int maxWidth;
        public int aspectY;
        public int aspectX;
    }

    public void processImage(Uri oriUri, Uri destUri) {
        if (cropConfig.useCrop) {
            // From onActivityResult destUri is cropUri, so the cropped image lands in tempFile and
            // is reported when UCrop.REQUEST_CROP comes back.
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setShowCropGrid(false);
            UCrop uCrop = UCrop.of(oriUri, destUri)
                    .withOptions(options);
            // Both ratio values must be positive; otherwise the source image's ratio is kept and
            // no maximum result size is set.
            if (cropConfig.aspectX > 0 && cropConfig.aspectY > 0) {
                uCrop.withAspectRatio(cropConfig.aspectX, cropConfig.aspectY)
                        .withMaxResultSize(cropConfig.maxWidth, computeAspectHeight())
                        .start(activity);
            } else
                uCrop.useSourceImageAspectRatio()
                        .start(activity);
        } else {
            try {
                String originPath = UriPathUtils.getPathFromUri(activity, oriUri);
                if (maxWidth > 0 && maxHeight > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(originPath);
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    if (w > maxWidth || h > maxHeight) {
                        int newW;
                        int newH;
                        // Scales by whichever side overshoots more, keeping the ratio: 4000x3000
                        // against 1000x1000 gives ratios 4.0 and 3.0, so width wins and the result
                        // is 1000x750; 1000x3000 against 800x800 gives 1.25 and 3.75, so height
                        // wins and the result is 266x800.
                        if ((w * 1.0f / maxWidth) > (h * 1.0f / maxHeight)) {//按宽度缩放
                            newW = maxWidth;
                            newH = (int) (h * 1.0f / w * maxWidth);
                        } else {
                            newH = maxHeight;
                            newW = (int) (w * 1.0f / h * maxHeight);
                        }
                        // Drawing the whole source into the target rectangle performs the resize;
                        // the result is written as quality-100 JPEG bytes into tempFile, replacing
                        // its contents.
                        Bitmap scaled = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(scaled);
                        canvas.drawBitmap(
                                bitmap,
                                null,
                                new Rect(0, 0, newW, newH),
                                null
                        );

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        scaled.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        try {
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            fos.write(os.toByteArray());
                            fos.flush();
                            fos.close();
                            if (tempFile.exists()) {
                                callback.onImagePath(tempFile.getPath());
                            } else {
                                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                            }
                        } catch (Exception e) {
                            // A write failure is only logged, so neither the callback nor a toast
                            // follows.
                            e.printStackTrace();
                        }
                    } else {
                        File originFile = new File(originPath);
                        if (originFile.exists()) {
                            callback.onImagePath(originPath);
                        } else {
                            ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                        }
                    }
                } else {
                    File originFile = new File(originPath);
                    if (originFile.exists()) {
                        callback.onImagePath(originPath);
                    } else {
                        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as decodeFile returning null for an unreadable file,
                // lands here and shows an error toast instead of a callback.
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
            }
        }
    }

    public void openGallery() {
        Intent intent = new Intent(StringDecoder.decode(""));
        intent.setType(StringDecoder.decode(""));
        // Request code 2 is matched in onActivityResult, which reads the picked image from the
        // result Uri.
        activity.startActivityForResult(intent, 2);
    }

    public void openCamera() {
        Intent intent = new Intent(StringDecoder.decode(""));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(StringDecoder.decode(""), 0);
        intent.putExtra(StringDecoder.decode(""), cameraUri);
        // The result comes back as request code 1, where cameraUri is handed to processImage as
        // the captured image.
        activity.startActivityForResult(intent, 1);
    }

    public int computeAspectHeight() {
        // Uses float division so the ratio survives: maxWidth 1080 with 16:9 gives 1080 * 0.5625 =
        // 607.5, truncated to 607. It is only reached after aspectX is checked to be positive.
        return (int) (cropConfig.maxWidth * (cropConfig.aspectY * 1.0f / cropConfig.aspectX));
    }

    public void init(Activity activity, String path, String authority, CropConfig cropConfig) {
        this.activity = activity;
        this.cropConfig = cropConfig;
        // The same file backs cameraUri, cropUri and the scaled output, so each new result
        // overwrites the previous one.
        tempFile = new File(path, this.cropConfig.fileName);
        cropUri = Uri.fromFile(tempFile);
        // 判断Android版本是否大于7.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            cameraUri = Uri.fromFile(tempFile);
        } else {
            cameraUri = FileProvider.getUriForFile(this.activity, authority, tempFile);
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        // Only the first grant result is checked; a denial or an empty result array shows a
        // warning, and false is returned in every case.
        if (requestCode == 11000) {//take photo
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
            }
        } else if (requestCode == 11001) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
            }
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {// come from gallery
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        processImage(uri, cropUri);
                    } else {
                        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
                    }
                }
            } else if (requestCode == 1) {//camera
                // Crop source and destination are then the same file, since both Uris come from
                // tempFile.
                processImage(cameraUri, cropUri);
            } else if (requestCode == UCrop.REQUEST_CROP) {// process crop result
                if (callback != null) {
                    if (tempFile.exists()) {
                        callback.onImagePath(tempFile.getPath());
                    } else {
                        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                    }
                }
            } else if (requestCode == 4) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = RxFileTool.getPathFromUri(DrawApplication.getInstance(), uri);
                    if (callback != null) {
                        callback.onImagePath(path);
                    }
                } else {
                    ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
                }
            } else if (requestCode == 5) {
                // Code 5 hands over tempFile itself, and code 6 its absolute path once result data
                // exists.
                if (callback != null) {
                    callback.onImageFile(tempFile);
                }
            } else if (requestCode == 6) {
                if (data != null) {
                    if (callback != null) {
                        callback.onImagePath(tempFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public interface ImageCallback {

        void onImagePath(String imagePath);

        void onImageFile(File imageFile);
    }
}
