/*
 * Writes a layered image file for a draft and returns its path, or null when opening or writing
 * throws an IOException. One RandomAccessFile receives the sections in a fixed order: header, two
 * 4-byte zero blocks, the layer section, then the flattened bitmap data. The first three write
 * results are summed into the layer section's start offset, because that writer seeks back there
 * to fill in lengths. The bitmap's size sets the header dimensions and the crop of every layer.
 */
package cn.galnotia.draw.paint.export.psd;

import android.graphics.Bitmap;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.utils.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PsdExporter {
    public static String export(int draftId, DrawInfo drawInfo, LayerManager layerManager, Bitmap bitmap, LayerRenderer callback) {
        HeaderWriter mHeaderWriter = null;
        PaddingWriter mPaddingWriter = null;
        ZeroLengthWriter mZeroLengthWriter = null;
        LayerSectionWriter mLayerSectionWriter = null;
        ImageDataWriter mImageDataWriter = null;

        int width = 0;
        int height = 0;

        // A null bitmap throws a NullPointerException here, before any file is opened, and it is
        // not caught.
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        mHeaderWriter = new HeaderWriter(width, height);
        mPaddingWriter = new PaddingWriter();
        mZeroLengthWriter = new ZeroLengthWriter();
        mImageDataWriter = new ImageDataWriter(bitmap);

        RandomAccessFile file = null;
        String retval = null;
        try {
            // Output path comes from FileHelper for this draft; the file is opened with a mode
            // string from StringDecoder.
            retval = FileHelper.getDraftFilePath(draftId, 2);
            file = new RandomAccessFile(new File(retval), StringDecoder.decode("HwQ="));
            //写头信息
            long writer = 0;
            writer += mHeaderWriter.write(file);
            writer += mPaddingWriter.write(file);
            writer += mZeroLengthWriter.write(file);
            mLayerSectionWriter = new LayerSectionWriter(drawInfo, layerManager, width, height, file, writer, callback);
            // Leaves the file pointer at the end of the layer section, so the merged image data
            // below is appended after it.
            mLayerSectionWriter.write(file);

            //合并后的图像数据
            mImageDataWriter.write(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                }
            }
        }
        return retval;
    }

}
