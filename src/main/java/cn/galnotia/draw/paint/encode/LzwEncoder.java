/*
 * Compresses indexed pixels into GIF image data using variable-width LZW. encode writes the
 * minimum code size, then compress walks the pixels. It extends the current string through an
 * open-addressed hash of (prefix, pixel) pairs and emits a code whenever the string can grow no
 * further. Each code goes through output, which packs it LSB first and widens or resets the code
 * size. writeByte gathers bytes into sub-blocks, which flushBlock writes with a length prefix;
 * compress resets the coding state first.
 */
package cn.galnotia.draw.paint.encode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * GIF variant of LZW: variable code size up to 12 bits, clear code when the table is full,
 * codes packed LSB first into data sub-blocks of at most 255 bytes.
 */
public class LzwEncoder {

    private static final int MAX_BITS = 12;
    private static final int MAX_CODE = 1 << MAX_BITS;
    private static final int HASH_SIZE = 5003;

    private final int pixelCount;
    private final byte[] pixels;
    private final int initCodeSize;

    private int clearCode;
    private int endCode;
    private int codeSize;
    private int nextCode;
    private boolean clearPending;

    private final int[] hashKeys = new int[HASH_SIZE];
    private final int[] hashCodes = new int[HASH_SIZE];

    private int bitBuffer;
    private int bitCount;
    private final byte[] block = new byte[255];
    private int blockSize;

    private OutputStream out;

    public LzwEncoder(int width, int height, byte[] indexedPixels, int colorDepth) {
        this.pixels = indexedPixels;
        // A pixel array shorter than width * height limits the count, so no index past its end is
        // read.
        this.pixelCount = Math.min(width * height, indexedPixels.length);
        // GIF needs a minimum code size of at least 2, so 1-bit images still start with 3-bit
        // codes.
        this.initCodeSize = Math.max(2, colorDepth);
    }

    /**
     * Writes the image data: initial code size, the data sub-blocks and the block terminator.
     */
    public void encode(OutputStream os) throws IOException {
        out = os;
        out.write(initCodeSize);
        compress();
        out.write(0);
    }

    private void compress() throws IOException {
        // With initCodeSize 8: clear is 256, end is 257, codes start 9 bits wide and the first new
        // string gets 258.
        clearCode = 1 << initCodeSize;
        endCode = clearCode + 1;
        codeSize = initCodeSize + 1;
        nextCode = clearCode + 2;
        clearPending = false;
        bitBuffer = 0;
        bitCount = 0;
        blockSize = 0;
        // -1 marks an empty slot; real keys are never negative because pixel and prefix are both
        // nonnegative.
        Arrays.fill(hashKeys, -1);

        output(clearCode);
        if (pixelCount > 0) {
            int prefix = pixels[0] & 0xff;
            for (int p = 1; p < pixelCount; p++) {
                int c = pixels[p] & 0xff;
                // The pixel sits above the 12 prefix bits, so each (prefix, pixel) pair has its
                // own key.
                int key = (c << MAX_BITS) | prefix;
                // The index stays below 4096, within the 5003 slots. On a collision the probe
                // moves back by HASH_SIZE - i and wraps, so i = 3 goes next to 6.
                int i = (c << 4) ^ prefix;
                int step = i == 0 ? 1 : HASH_SIZE - i;
                int found = -1;
                while (hashKeys[i] >= 0) {
                    if (hashKeys[i] == key) {
                        found = hashCodes[i];
                        break;
                    }
                    i -= step;
                    if (i < 0) {
                        i += HASH_SIZE;
                    }
                }
                if (found >= 0) {
                    prefix = found;
                    continue;
                }
                // No match: emit the known string and start a new one at this pixel. Slot i is the
                // empty one the probe stopped on.
                output(prefix);
                prefix = c;
                if (nextCode < MAX_CODE) {
                    hashKeys[i] = key;
                    hashCodes[i] = nextCode++;
                } else {
                    // table full: start again with a clear code
                    Arrays.fill(hashKeys, -1);
                    nextCode = clearCode + 2;
                    // The clear code is written at the current width; clearPending then makes
                    // output drop back to initCodeSize + 1.
                    clearPending = true;
                    output(clearCode);
                }
            }
            output(prefix);
        }
        output(endCode);

        // The unused high bits of this last byte are zero, because bitBuffer was shifted unsigned.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
            bitBuffer = 0;
            bitCount = 0;
        }
        flushBlock();
    }

    private void output(int code) throws IOException {
        // At most 7 leftover bits plus a 12-bit code fit in the int.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // the decoder widens its codes once its table reaches the current code limit
        if (clearPending) {
            codeSize = initCodeSize + 1;
            clearPending = false;
        } else if (nextCode >= (1 << codeSize) && codeSize < MAX_BITS) {
            codeSize++;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        // A sub-block holds at most 255 bytes because its length is a single byte.
        if (blockSize == block.length) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockSize > 0) {
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
    }
}
