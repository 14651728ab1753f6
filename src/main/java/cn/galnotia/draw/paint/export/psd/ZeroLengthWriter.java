/*
 * Produces the second empty block: a 4-byte zero length written after the padding block and before
 * the layer section. Its write result (4, or 0 on failure) is the last term of the exporter's
 * layer offset.
 */
package cn.galnotia.draw.paint.export.psd;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class ZeroLengthWriter {
    public byte[] encode(){
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(0);//长度
        return buffer.array();
    }

    public long write(RandomAccessFile file){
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
