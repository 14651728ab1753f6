/*
 * Writes the layer section: one record per layer, each layer's compressed channel data, and the
 * length fields that frame them. Layers are cropped to a rectangle centred in the manager's
 * canvas, and an optional solid background layer comes first. A record's channel entries depend on
 * sizes known only after compression. So write first measures the records using 24-byte
 * placeholders and seeks past them to write the channel data. It then seeks back to dataOffset to
 * write two lengths and the finished records. Last, it writes a trailing zero at the section's end
 * and leaves the file pointer there.
 */
package cn.galnotia.draw.paint.export.psd;

import android.graphics.Rect;
import android.text.TextUtils;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.export.compress.RowCompressor;
import cn.galnotia.draw.paint.render.snapshot.LayerSnapshot;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.utils.ResourceHelper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerSectionWriter {

    private DrawInfo drawInfo;
    private LayerManager layerManager;
    /**
     * Crop size of the export; also sets the length of the reused channel plane in write.
     */
    private int canvasWidth;
    private int canvasHeight;
    private RandomAccessFile file;
    /**
     * Absolute file position where this section starts; every seek in write is relative to it.
     */
    private long dataOffset;
    /**
     * Passed to each snapshot's renderPixels to produce that layer's pixels.
     */
    private LayerRenderer callback;

    public LayerSectionWriter(DrawInfo drawInfo, LayerManager layerManager, int canvasWidth, int canvasHeight, RandomAccessFile file, long dataOffset, LayerRenderer callback) {
        this.drawInfo = drawInfo;
        this.layerManager = layerManager;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.file = file;
        this.dataOffset = dataOffset;
        this.callback = callback;
    }

    //type 为0时是未压缩
    //type 为1时是压缩
    //channels 为0时是R通道 1为G 2为B 3为-1通道为A
    private void writeLayerChannels(int type, int channels, ByteBuffer info, ByteBuffer rowSizeBuffer, List<byte[]> tmp, LayerSnapshot layerSnapshot, byte[] pData) {
        if (type == 1) {
            //压缩
            info.putShort((short) (channels == 3 ? -1 : channels));

            int size = 2 + layerSnapshot.getInsetHeight() * 2;
            tmp.add(rowSizeBuffer.array());
            // Index just past the marker, where the finished length table is inserted once all
            // rows are compressed.
            int rowSizeBufferPos = tmp.size();

            rowSizeBuffer = ByteBuffer.allocate(layerSnapshot.getInsetHeight() * 2);


            // Rows go from the last inset row to the first, and the table is filled in that same
            // order.
            for (int y = layerSnapshot.getInsetHeight() - 1; y >= 0; y--) {
                byte[] rowData = Arrays.copyOfRange(pData, y * layerSnapshot.getInsetWidth(), (y + 1) * layerSnapshot.getInsetWidth());
                byte[] compressData = RowCompressor.compress(rowData);
                tmp.add(compressData);
                size += compressData.length;
                rowSizeBuffer.putShort((short) compressData.length);
            }

            info.putInt(size);
            tmp.add(rowSizeBufferPos, rowSizeBuffer.array());
        } else {
            //不压缩
            info.putShort((short) (channels == 3 ? -1 : channels));
            // Uncompressed length is the 2-byte marker plus one byte per inset pixel.
            info.putInt(2 + layerSnapshot.getInsetHeight() * layerSnapshot.getInsetWidth());
            layerSnapshot.setPixelBuffer(info);
            tmp.add(rowSizeBuffer.array());
            tmp.add(pData);
        }
    }


    public long write(RandomAccessFile file) throws IOException {
        if (drawInfo == null || layerManager == null) {
            return 0;
        }
        //裁切图层
        int managerWidth = layerManager.getCanvasWidth();
        int managerHeight = layerManager.getCanvasHeight();
        int canvasWidth = this.canvasWidth;
        int canvasHeight = this.canvasHeight;
        int left = (managerWidth - canvasWidth) / 2;
        int top = (managerHeight - canvasHeight) / 2;
        Rect rect = new Rect(left, top, left + canvasWidth, top + canvasHeight);

        //所有需要改写的图层信息
        List<byte[]> tmp = new ArrayList<>();
        List<byte[]> tmpCompress = new ArrayList<>();

        List<LayerSnapshot> layers = new ArrayList<>();
        // When the background is shown, its snapshot is the first record and is included in the
        // layer count.
        if (!drawInfo.getDrawDataBuilder().getBgIsHide()) {
            //生成背景图层
            layers.add(LayerSnapshot.create(rect, drawInfo.getDrawDataBuilder().getBgColor()));
        }
        // One buffer of 4 bytes per crop pixel, shared by every layer snapshot.
        ByteBuffer snapshotBuffer = ByteBuffer.allocate(rect.width() * rect.height() * 4);
        for (int i = 0; i < layerManager.getLayerGroups().size(); i++) {
            ArrayList<Layer> layerItem = layerManager.getLayerGroups().valueAt(i);
            for (int k = 0; k < layerItem.size(); k++) {
                Layer layer = layerItem.get(k);
                LayerSnapshot layerSnapshot = new LayerSnapshot(layer, rect, snapshotBuffer);
                String layerName = layer.getInfo().getName();
                if (TextUtils.isEmpty(layerName)) {
                    // An unnamed layer gets a resource string followed by its layer number.
                    layerName = ResourceHelper.getString(R.string.not_name_layer) + layer.getInfo().getLayerNo();
                }
                layerSnapshot.setLayerName(layerName);
                layers.add(layerSnapshot);
            }
        }
        //实现图层信息
        List<Integer> tmpLayerDataIndex = new ArrayList<>();
        //图层数量
        ByteBuffer layerCountBuffer = ByteBuffer.allocate(2);
        layerCountBuffer.putShort((short) layers.size());
        tmp.add(layerCountBuffer.array());
        for (LayerSnapshot layerSnapshot : layers) {
            //图层信息
            ByteBuffer layerInfoBuffer = ByteBuffer.allocate(16);//offset的信息
            layerInfoBuffer.putInt(layerSnapshot.getOffsetX());//左
            layerInfoBuffer.putInt(layerSnapshot.getOffsetY());//顶
            layerInfoBuffer.putInt(layerSnapshot.getHeight());//底部
            layerInfoBuffer.putInt(layerSnapshot.getWidth());//右
            tmp.add(layerInfoBuffer.array());
            //通道数量
            ByteBuffer channels = ByteBuffer.allocate(2);
            channels.putShort((short) 4);//通道数0,1,2,3
            tmp.add(channels.array());

            //通道信息 数据未知负值
            tmpLayerDataIndex.add(tmp.size());//索引
            // 24 zero bytes reserve room for four 6-byte channel entries; the same-sized entries
            // replace them later, so the record size measured below stays valid.
            tmp.add(new byte[24]);//通道信息

            //混合标识符
            ByteBuffer blendSignature = ByteBuffer.allocate(4);
            blendSignature.put(StringDecoder.decode("").getBytes());
            tmp.add(blendSignature.array());
            //混合模式
            ByteBuffer blendModeBuffer = ByteBuffer.allocate(4);
            // Four blend modes map to their own 4-byte keys; any other mode gets the default key.
            switch (layerSnapshot.getBlendMode()) {
                case NORMAL:
                    blendModeBuffer.put(StringDecoder.decode("").getBytes());
                    break;
                case MULTIPLY:
                    blendModeBuffer.put(StringDecoder.decode("").getBytes());
                    break;
                case SCREEN:
                    blendModeBuffer.put(StringDecoder.decode("").getBytes());
                    break;
                case LINEAR_DODGE:
                    blendModeBuffer.put(StringDecoder.decode("").getBytes());
                    break;
                default:
                    blendModeBuffer.put(StringDecoder.decode("").getBytes());
                    break;
            }

            tmp.add(blendModeBuffer.array());
            //不透明
            tmp.add(new byte[]{(byte) layerSnapshot.getOpacity()});
            //可剪切
            tmp.add(new byte[]{(byte) (layerSnapshot.isClipMasked() ? 1 : 0)});
            //修饰
            byte flags = (byte) (0
                    | (byte) (layerSnapshot.isLocked() ? 1 : 0)
                    | (byte) (layerSnapshot.isVisible() ? 0 : 2)
                    | (byte) (layerSnapshot.isSelected() ? 4 : 0)
                    | (byte) (layerSnapshot.isReversed() ? 8 : 0)
                    | (byte) (layerSnapshot.isRotated() ? 16 : 0));
            // Flag bits: 1 locked, 2 hidden (set when not visible), 4 selected, 8 reversed, 16
            // rotated; a visible, locked, selected layer gives 5.
            tmp.add(new byte[]{flags});
            //填充
            tmp.add(new byte[]{0});
            //额外链表
            ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
            byte[] maskData = new byte[4];
            // 44 bytes: a length of 40, then ten 4-byte values of 0xffff.
            ByteBuffer layerBlendByte = ByteBuffer.allocate(44);
            layerBlendByte.putInt(40);
            //图层混合
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            //混合范围名称
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            layerBlendByte.putInt(0xffff);
            byte[] layerBlendData = layerBlendByte.array();
            //图层名称
            String name = layerSnapshot.getLayerName();
            byte[] nameData;
            try {
                // Uses the charset named by the decoded string, and the platform default if that
                // charset is unsupported.
                nameData = name.getBytes(StringDecoder.decode(""));
            } catch (UnsupportedEncodingException e) {
                nameData = name.getBytes();
            }
            int nameDataSize = nameData.length;
            //按4字节对齐
            int protectedCodingSize = ((0xff & nameDataSize) + 1 + 3) & (~3);
            ByteBuffer nameBuffer = ByteBuffer.allocate(protectedCodingSize);
            nameBuffer.put((byte) (protectedCodingSize - 1));
            nameBuffer.put(nameData);
            byte[] nameDataNew = nameBuffer.array();
            //额外描述图层信息
            char[] charArray = layerSnapshot.getLayerName().toCharArray();
            // For n chars: two decoded 4-byte strings, a length of 2n + 4, the char count, then
            // each char as 16 bits, for 16 + 2n bytes; "Sky" takes 22 bytes with a length field of
            // 10.
            ByteBuffer unicodeNameByte = ByteBuffer.allocate(12 + charArray.length * 2 + 4);
            unicodeNameByte.put(StringDecoder.decode("").getBytes());
            unicodeNameByte.put(StringDecoder.decode("").getBytes());
            unicodeNameByte.putInt(charArray.length * 2 + 4);//名称
            unicodeNameByte.putInt(charArray.length);//名称
            for (char ch : charArray) {
                unicodeNameByte.putShort((short) (ch));
            }
            byte[] unicodeByte = unicodeNameByte.array();
            //结束
            sizeBuffer.putInt(layerBlendData.length + 4 + nameDataNew.length + unicodeByte.length);
            tmp.add(sizeBuffer.array());
            tmp.add(maskData);
            tmp.add(layerBlendData);
            tmp.add(nameDataNew);
            tmp.add(unicodeByte);
        }

        //图层长度
        int info = 0;
        // info sums all records, placeholders included. The seek below skips two 4-byte length
        // fields plus this block, so channel data starts exactly where the records end.
        for (byte[] bytes : tmp) {
            info += bytes.length;
        }
        //写入图层数据
        this.file.seek(dataOffset + 4 + 4 + info);

        //写入实际图层通道
        byte[] pData = new byte[canvasWidth * canvasHeight];
        // pData is one full-canvas plane, reused across channels and layers; index steps through
        // the placeholder positions in the same order as layers.
        int index = 0;
        for (LayerSnapshot layerSnapshot : layers) {
            //图层信息
            ByteBuffer buffer = ByteBuffer.allocate(2);
            // This 2-byte value of 1 becomes the first tmp entry of every channel in
            // writeLayerChannels.
            buffer.putShort((short) 1);//压缩状态
            // Four interleaved bytes per pixel; plane k takes every fourth byte, starting at byte
            // k.
            byte[] argbData = layerSnapshot.renderPixels(callback);


            // The four 6-byte channel entries exactly fill the 24-byte placeholder.
            ByteBuffer info1 = ByteBuffer.allocate(24);
            for (int channel = 0; channel < 4; channel++) {
                int j = 0;
                //原始
                for (int k = channel; k < argbData.length; k = k + 4) {
                    pData[j] = argbData[k];
                    ++j;
                }

                writeLayerChannels(1, channel, info1, buffer, tmpCompress, layerSnapshot, pData);
                // Each channel is written straight away and its size added to info, which then
                // covers the records plus all channel data.
                for (byte[] bytes : tmpCompress) {
                    this.file.write(bytes);
                    info += bytes.length;
                }
                tmpCompress.clear();
            }
            layerSnapshot.setPixelBuffer(info1);
            // Swaps the placeholder for the real entries; the size is unchanged, so the earlier
            // seek offset still holds.
            tmp.set(tmpLayerDataIndex.get(index), layerSnapshot.getPixelBuffer().array());
            ++index;
        }

        //跳回
        this.file.seek(dataOffset);
        //图层列表
        this.file.writeInt(info + 4 + 4);

        //图层通道
        this.file.writeInt(info);
        //写入图层信息
        for (byte[] bytes : tmp) {
            // The records fill exactly the gap between the two length fields and the channel data
            // written earlier.
            this.file.write(bytes);
        }
        //写入实际通道数据
        this.file.seek(dataOffset + 4 + info + 4);
        // Writes a 4-byte zero at dataOffset + 8 + info, the end of the channel data, and leaves
        // the file pointer after it for the merged image data.
        this.file.writeInt(0x0000);
        tmp.clear();
        info += 8;
        // Returns info + 12: the two length fields, the records, the channel data and the trailing
        // zero.
        return info + 4;
    }
}
