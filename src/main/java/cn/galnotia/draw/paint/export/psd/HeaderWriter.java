/*
 * Builds the fixed 26-byte file header from a width and height and appends it at the file's
 * current position. encode fills the fields in ByteBuffer's default big-endian order. write
 * returns the byte count so the exporter can add it to the offset where the layer section starts.
 */
package cn.galnotia.draw.paint.export.psd;

import cn.galnotia.draw.StringDecoder;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class HeaderWriter {
    private int width;
    private int height;

    public HeaderWriter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public byte[] encode(){
        // 26 bytes: 22 fixed bytes (2 + 6 + 2 + 4 + 4 + 2 + 2) follow a 4-byte slot, so the
        // decoded identifier must be exactly 4 bytes for the later fields to line up.
        ByteBuffer buffer = ByteBuffer.allocate(26);
        buffer.put(StringDecoder.decode("").getBytes());//标识符
        buffer.putShort((short) 1);//版本号
        buffer.put(new byte[6]);//未使用
        buffer.putShort((short) 4);//通道数
        // Height is written before width, the reverse of the constructor's order.
        buffer.putInt(height);//高
        buffer.putInt(width);//宽
        buffer.putShort((short) 8);//字节大小位数

        //类型
        buffer.putShort((short) 3);

        return buffer.array();
    }
    /**
     * Returns 26 on success, or 0 if the write throws; the exporter adds this to its running
     * offset.
     */
    public long write(RandomAccessFile file){
        byte[] headerData = encode();
        if (headerData == null){
            return 0;
        }
        int size = 0;
        try {
            file.write(headerData);
            size = headerData.length;
        } catch (Exception e) {
            return 0;
        }
        return size;
    }
}
