/*
 * Converts between Java ints and four-byte little-endian arrays. The reader and the writer are
 * inverses, so writing a value and reading it back at offset 0 returns the same int.
 */
package cn.galnotia.draw.utils;

public class ByteUtils {
    public static int readIntLittleEndian(byte[] source, int offset) {
        // Masking each byte with 0xFF stops sign extension before the shift. The offset must leave
        // four bytes in the array; for example, bytes 01 00 00 00 read as 1.
        return  (source[offset] & 0xFF)
                | (source[offset + 1] & 0xFF) << 8
                | (source[offset + 2] & 0xFF) << 16
                | (source[offset + 3] & 0xFF) << 24;
    }

    public static byte[] intToLittleEndianBytes(int toConvert) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((toConvert >> 24) & 0xFF);
        bytes[2] = (byte) ((toConvert >> 16) & 0xFF);
        bytes[1] = (byte) ((toConvert >> 8) & 0xFF);
        bytes[0] = (byte) (toConvert & 0xFF);
        return bytes;
    }
}
