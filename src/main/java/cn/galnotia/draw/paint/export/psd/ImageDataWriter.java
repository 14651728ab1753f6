/*
 * Encodes a Bitmap as the flattened image data that closes the file. Pixels are read once into an
 * int array. That array is split into four byte planes from indexes 0 to 3 of
 * ColorUtil.toFloatChannels, scaled by 255, and each plane is compressed row by row with
 * RowCompressor. The row lengths of all planes go into one table placed before the compressed
 * rows. A 2-byte marker of 1 comes first. write appends the result at the file pointer and returns
 * its length, or 0 for a null bitmap or a failed write.
 */
package cn.galnotia.draw.paint.export.psd;

import android.graphics.Bitmap;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.export.compress.RowCompressor;
import cn.galnotia.draw.paint.utils.ColorUtil;
import cn.galnotia.draw.utils.LogTimer;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageDataWriter {
    private Bitmap bitmap;

    public ImageDataWriter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public byte[] encode(){
        if (bitmap == null){
            return null;
        }
        LogTimer.start(StringDecoder.decode(""));

        //先对各个通道压缩处理
        List<byte[]> tmp = new ArrayList<>();

        // Row-major copy: pixel (x, y) lands at y * width + x, so (3, 2) on a 10-wide bitmap is
        // index 23.
        int[] argbData = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                argbData[y * bitmap.getWidth() + x] = bitmap.getPixel(x, y);
            }
        }

        // 2 bytes per row for each of the 4 planes, so height * 8 bytes; a 100-row bitmap gets 800
        // bytes.
        ByteBuffer rowSizeBuffer = ByteBuffer.allocate(bitmap.getHeight() * 8);
        for (int channel = 0; channel < 4; channel++) {
            byte[] pData = new byte[argbData.length];
            //取出通道数据
            for (int i = 0; i < argbData.length; i++) {
                // Every pixel is converted once per plane, so toFloatChannels runs four times per
                // pixel.
                float[] channelFloats = ColorUtil.toFloatChannels(argbData[i], 255f);
                if (channel == 0) {
                    //红色
                    pData[i] = (byte) (0xff & (int) channelFloats[0]);
                } else if (channel == 1) {
                    //绿色
                    pData[i] = (byte) (0xff & (int) channelFloats[1]);
                } else if (channel == 2) {
                    //蓝色
                    pData[i] = (byte) (0xff & (int) channelFloats[2]);
                } else if (channel == 3) {
                    //透明
                    pData[i] = (byte) (0xff & (int) channelFloats[3]);
                }
            }

            //按行处理
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Row y spans indexes y * width up to, but not including, (y + 1) * width of the
                // plane.
                byte[] rowData = Arrays.copyOfRange(pData, y * bitmap.getWidth(), (y + 1) * bitmap.getWidth());
                byte[] compressData = RowCompressor.compress(rowData);
                // Lengths are stored as 16-bit values in the same plane-then-row order in which
                // the rows are added to tmp.
                rowSizeBuffer.putShort((short) compressData.length);
                tmp.add(compressData);
            }
        }

        // Inserting the table at index 0 gives the order: marker, full length table, then plane 0
        // rows top to bottom, then plane 1, and so on.
        tmp.add(0, rowSizeBuffer.array());

        int size = 0;
        for (byte[] bytes : tmp) {
            size += bytes.length;
        }

        // The two extra bytes hold the marker written next.
        ByteBuffer buffer = ByteBuffer.allocate(size + 2);
        buffer.putShort((short) 1);//编码方式
        for (byte[] bytes : tmp) {
            buffer.put(bytes);
        }
        LogTimer.logElapsed();
        tmp.clear();
        return buffer.array();
    }

    /**
     * The exporter ignores this return value; a failed write returns 0 without throwing.
     */
    public long write(RandomAccessFile file) {
        byte[] data = encode();
        if (data == null){
            return 0;
        }
        int size = 0;
        try {
            file.write(data);
            size = data.length;
        } catch (Exception e) {
            return 0;
        }
        return size;
    }
}
