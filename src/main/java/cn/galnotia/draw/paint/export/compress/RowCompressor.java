package cn.galnotia.draw.paint.export.compress;

import java.io.ByteArrayOutputStream;

/**
 * PackBits compression of one scan line (PSD compression type 1).
 */
public class RowCompressor {

    private static final int MAX_PACKET = 128;

    public static byte[] compress(byte[] row) {
        int length = row.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + length / MAX_PACKET + 1);
        int i = 0;
        while (i < length) {
            // length of the run of equal bytes starting at i
            int run = 1;
            while (i + run < length && run < MAX_PACKET && row[i + run] == row[i]) {
                run++;
            }
            if (run >= 3) {
                // repeat packet: header 1 - n, then the byte
                out.write(1 - run);
                out.write(row[i]);
                i += run;
            } else {
                // literal packet up to the next run of three equal bytes
                int start = i;
                while (i < length && i - start < MAX_PACKET) {
                    if (i + 2 < length && row[i] == row[i + 1] && row[i] == row[i + 2]) {
                        break;
                    }
                    i++;
                }
                out.write(i - start - 1);
                out.write(row, start, i - start);
            }
        }
        return out.toByteArray();
    }
}
