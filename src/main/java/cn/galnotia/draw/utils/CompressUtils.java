/*
 * Compresses and decompresses byte arrays in memory with zlib's Deflater and Inflater. Each method
 * drains output through a 1024-byte buffer into a ByteArrayOutputStream and calls end() in
 * finally, which frees the native zlib state even on failure.
 */
package cn.galnotia.draw.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressUtils {


    public static byte[] compress(byte[] input) throws IOException {
        // BEST_SPEED favours speed over ratio. finish() has to come before the loop, or finished()
        // never turns true and the loop does not end.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(input);
        deflater.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!deflater.finished()) {
                int compressedDataLength = deflater.deflate(buffer);
                bos.write(buffer, 0, compressedDataLength);
            }
        } finally {
            bos.close();
            deflater.end();
        }
        return bos.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!decompresser.finished()) {
                int decompressedDataLength = decompresser.inflate(buffer);
                // Zero output means the inflater needs more input or a preset dictionary, so the
                // loop stops here instead of spinning forever on truncated data.
                if (decompressedDataLength == 0) {
                    break;
                }
                bos.write(buffer, 0, decompressedDataLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bos.close();
            decompresser.end();
        }
        return bos.toByteArray();
    }

}
