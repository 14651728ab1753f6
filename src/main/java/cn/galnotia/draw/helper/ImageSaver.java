/*
 * Two image helpers. One builds a file name from two date formats and the logged-in user id,
 * joined with StringDecoder pieces. The other writes a bitmap as PNG to a new path from FileHelper
 * and, if the file looks valid, opens it in PaintActivity.
 */
package cn.galnotia.draw.helper;

import android.app.Activity;
import android.graphics.Bitmap;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.activities.PaintActivity;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageSaver {
    public static String generateFileName() {
        SimpleDateFormat df1 = new SimpleDateFormat(StringDecoder.decode(""));
        SimpleDateFormat df2 = new SimpleDateFormat(StringDecoder.decode(""));
        // CommonHelper.loginUser must be non-null.
        String uid = String.valueOf(CommonHelper.loginUser.getId());
        String fileName2 = df2.format(new Date()) + StringDecoder.decode("") + uid;
        return StringDecoder.decode("") + df1.format(new Date()) + StringDecoder.decode("") + fileName2 + StringDecoder.decode("");
    }

    public static boolean saveBitmapAndOpen(Activity activity, Bitmap bitmap) {
        boolean saved = true;
        String newPath = FileHelper.createImagePath(1, 0);
        File image = new File(newPath);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(image);
            // PNG is lossless, so the quality value 100 has no effect. A false return from
            // compress marks the save as failed.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                saved = false;
            } else {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            saved = false;
        } catch (IOException e2) {
            // a failed flush/close still leaves the file-length check below to decide
            e2.printStackTrace();
        }
        // The length test catches empty or cut-short output, even when no exception was thrown.
        if (!saved || image.length() <= 10) {
            ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
        } else {
            PaintVariables vars = new PaintVariables();
            // Load mode 6 together with the new path hands the saved file to PaintActivity.
            vars.setLoadMode(6).setPicPath(newPath);
            PaintActivity.startWithVariables(activity, null, vars);
        }
        // This reflects only the write result, not the length test, so it can be true while the
        // error toast is showing.
        return saved;
    }
}
