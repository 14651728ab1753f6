/*
 * Tests the PSD writers by running them into a temporary file in export order and reading the
 * bytes back field by field. PixelLayer replaces GL read-back with fixed RGBA bytes and records
 * the rectangle it was asked for, so the test can check both the crop and the row order. The
 * helpers decode PackBits rows, read one compressed channel and pick one channel's row out of
 * interleaved RGBA. The last test checks RowCompressor on its own, including run and literal
 * length limits.
 */
package cn.galnotia.draw.paint.export.psd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.export.compress.RowCompressor;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PsdExporterTest {
    /**
     * The canvas size for every test here is four pixels wide and two rows high, so each RGBA
     * read-back is 32 bytes.
     */
    static final int W = 4, H = 2;

    /** A layer whose read-back gives the RGBA bytes set here (GL leaves the buffer untouched). */
    static class PixelLayer extends Layer {
        /**
         * Returned as is from every read-back, whatever rectangle or buffer is passed in.
         */
        final byte[] rgba;
        /**
         * The last rectangle asked for, copied so that later changes to the caller's Rect do not
         * alter it. It stays null until the first read.
         */
        Rect bounds;

        PixelLayer(String name, byte[] rgba) {
            super(null, 0, 1, name);
            this.rgba = rgba;
        }

        @Override
        public byte[] readPixels(Rect bounds, ByteBuffer buffer, LayerRenderer scratch) {
            this.bounds = new Rect(bounds);
            return rgba;
        }
    }

    /**
     * Reads the given number of packed bytes from the current position and decodes them, which
     * leaves the file pointer just past that row.
     */
    static byte[] unpack(RandomAccessFile in, int size) throws Exception {
        byte[] packed = new byte[size];
        in.readFully(packed);
        return unpack(packed);
    }

    /**
     * Decodes PackBits. A header n from 0 to 127 copies the next n + 1 bytes, and a negative
     * header repeats the next byte 1 - n times. For example, header -127 gives 128 copies and
     * header 71 copies 72 literal bytes.
     */
    static byte[] unpack(byte[] packed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packed.length; ) {
            int n = packed[i++];
            if (n >= 0) {
                out.write(packed, i, n + 1);
                i += n + 1;
            } else {
                for (int k = 0; k < 1 - n; k++) out.write(packed[i]);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** Reads one channel: compression 1, the row sizes, then PackBits rows; returns the rows. */
    static byte[][] readChannel(RandomAccessFile in, int length) throws Exception {
        // Remembered so the bytes consumed can be compared with the channel length from the layer
        // record. That length counts the two-byte compression field and the row size table as well
        // as the rows.
        long start = in.getFilePointer();
        assertEquals(1, in.readShort());
        int[] sizes = new int[H];
        // Every 16-bit row byte count comes before any row data.
        for (int y = 0; y < H; y++) sizes[y] = in.readShort();
        byte[][] rows = new byte[H][];
        for (int y = 0; y < H; y++) rows[y] = unpack(in, sizes[y]);
        assertEquals(length, in.getFilePointer() - start);
        return rows;
    }

    /**
     * RGBA bytes are interleaved four per pixel, so pixel x of the given row holds this channel at
     * (row * W + x) * 4 + channel. Channel 3 is alpha.
     */
    static byte[] channelRow(byte[] rgba, int channel, int row) {
        byte[] out = new byte[W];
        for (int x = 0; x < W; x++) out[x] = rgba[(row * W + x) * 4 + channel];
        return out;
    }

    /**
     * Returns only the layer section's byte count, which the caller checks against the lengths
     * stored inside that section.
     */
    static long writeSections(RandomAccessFile file, DrawInfo drawInfo, LayerManager manager, Bitmap merged) throws Exception {
        // the writers in PsdExporter.export's order; export itself opens the file with a hidden mode
        long writer = new HeaderWriter(W, H).write(file) + new PaddingWriter().write(file) + new ZeroLengthWriter().write(file);
        // The header, padding and zero-length writers add up to 34 bytes, so the layer section
        // starts at offset 34.
        assertEquals(34, writer);
        // Receives the start offset 34 and the same file it writes into.
        long section = new LayerSectionWriter(drawInfo, manager, W, H, file, writer, null).write(file);
        // The merged image follows straight after the layer section.
        new ImageDataWriter(merged).write(file);
        return section;
    }

    @Test
    public void writesLayerRecordsChannelsAndTheMergedImage() throws Exception {
        // A visible background of colour 0xFF102030 gets its own layer record, ahead of the two
        // added layers.
        DrawInfo drawInfo = new DrawInfo();
        drawInfo.getDrawDataBuilder().setBgIsHide(false).setBgColor(0xFF102030);
        // An 8×6 layer texture around the 4×2 canvas. The read-back is cut at ((8 - 4) / 2, (6 -
        // 2) / 2) = (2, 2), which gives Rect(2, 2, 6, 4).
        LayerManager manager = new LayerManager(8, 6, 0);
        byte[] pixels = new byte[W * H * 4];
        // The first 16 bytes, one GL row, are all 7 and the rest are i * 3, so the two rows differ
        // and their order can be seen.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i < 16 ? 7 : i * 3);
        PixelLayer drawn = new PixelLayer("ab", pixels);
        // Empty name and all-zero pixels. The settings below appear in its record as opacity 127,
        // clipping 1 and flags 2.
        PixelLayer hidden = new PixelLayer("", new byte[W * H * 4]);
        hidden.setVisible(false);
        hidden.setOpacity(0.5f);
        hidden.setClipMaskType(DrawModel.LayerInfo.ClipMaskType.MASK_MIDDLE);
        manager.addLayer(0, -1, drawn);
        manager.addLayer(0, -1, hidden);
        Bitmap merged = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Column 1 is half-transparent red. The other pixels are opaque with blue set to y * 40 +
        // x, so no two pixels are alike.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) merged.setPixel(x, y, x == 1 ? 0x80FF0000 : 0xFF000000 | (y * 40 + x));

        File f = File.createTempFile("psd", ".psd");
        try (RandomAccessFile in = new RandomAccessFile(f, "rw")) {
            long section = writeSections(in, drawInfo, manager, merged);
            // the canvas is cut from the middle of the bigger layer texture
            assertEquals(new Rect(2, 2, 6, 4), drawn.bounds);

            in.seek(34);
            int sectionLength = in.readInt();
            int layerInfoLength = in.readInt();
            // The section length adds 4 bytes for the layer info length field and 4 for the global
            // mask length read further down, hence + 8. The writer's returned count also includes
            // the section length field itself, hence + 12.
            assertEquals(layerInfoLength + 8, sectionLength);
            assertEquals(layerInfoLength + 12, section);
            // Three layer records: background, drawn, hidden, in that order.
            assertEquals(3, in.readShort());
            // Each record's channel byte counts, used later to check how much each channel's image
            // data takes.
            int[][] channelLengths = new int[3][4];
            // Opacity, clipping and flags for each record. The visible full-opacity layers give
            // 255, 0, 0, while the hidden layer gives 127 (0.5 × 255 rounded down), clipping 1 and
            // flags 2.
            int[][] expectedRecord = {{255, 0, 0}, {255, 0, 0}, {127, 1, 2}};
            for (int l = 0; l < 3; l++) {
                // Every record covers the whole canvas: top 0, left 0, bottom H, right W.
                assertArrayEquals(new int[]{0, 0, H, W}, new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()});
                assertEquals(4, in.readShort());
                for (int c = 0; c < 4; c++) {
                    // Channel ids are 0, 1 and 2 for colour and -1 for alpha.
                    assertEquals(c == 3 ? -1 : c, in.readShort());
                    channelLengths[l][c] = in.readInt();
                }
                // Skips the blend mode signature and the blend mode key.
                in.skipBytes(8);
                assertArrayEquals(expectedRecord[l], new int[]{in.readUnsignedByte(), in.readByte(), in.readByte()});
                // Skips the filler byte, then skips the extra data block by its own length, which
                // leaves the file at the next record.
                in.skipBytes(1);
                in.skipBytes(in.readInt());
            }
            // The background layer is its colour split into the bytes R, G, B, A, repeated over
            // both rows.
            byte[] bg = {0x10, 0x20, 0x30, (byte) 0xFF};
            for (int c = 0; c < 4; c++) {
                byte[] row = new byte[W];
                Arrays.fill(row, bg[c]);
                assertArrayEquals(new byte[][]{row, row}, readChannel(in, channelLengths[0][c]));
            }
            // GL rows come bottom-up, the PSD rows go top-down
            for (int c = 0; c < 4; c++) {
                // Row 0 of each PSD channel is row 1 of the read-back bytes, and row 1 is row 0.
                assertArrayEquals(new byte[][]{channelRow(pixels, c, 1), channelRow(pixels, c, 0)}, readChannel(in, channelLengths[1][c]));
            }
            for (int c = 0; c < 4; c++) {
                // The hidden layer's zero pixels are still written, as all-zero rows.
                assertArrayEquals(new byte[][]{new byte[W], new byte[W]}, readChannel(in, channelLengths[2][c]));
            }
            // The channel data ends exactly where the layer info length said it would.
            assertEquals(34 + 8 + layerInfoLength, in.getFilePointer());
            // The global layer mask length is written as 0.
            assertEquals(0, in.readInt());

            // Merged image data: compression 1, then one byte count for each of the 4 × H channel
            // rows, then the rows channel by channel in R, G, B, A order.
            assertEquals(1, in.readShort());
            int[] sizes = new int[4 * H];
            for (int i = 0; i < sizes.length; i++) sizes[i] = in.readShort();
            for (int c = 0; c < 4; c++) {
                for (int y = 0; y < H; y++) {
                    byte[] expected = new byte[W];
                    for (int x = 0; x < W; x++) {
                        // The expected bytes come from getPixel, so any change the bitmap made to
                        // the value given to setPixel is already included.
                        int color = merged.getPixel(x, y);
                        // Shifting by 16, 8 and 0 gives R, G and B for channels 0 to 2, and the
                        // cast keeps the low 8 bits. Alpha uses an unsigned shift by 24.
                        expected[x] = (byte) (c == 3 ? color >>> 24 : color >> (16 - 8 * c));
                    }
                    assertArrayEquals("channel " + c + " row " + y, expected, unpack(in, sizes[c * H + y]));
                }
            }
            // Nothing is written after the merged image.
            assertEquals(in.length(), in.getFilePointer());
        } finally {
            f.delete();
        }
    }

    @Test
    public void hiddenBackgroundIsLeftOutAndMissingInputWritesNothing() throws Exception {
        DrawInfo drawInfo = new DrawInfo();
        // With the background hidden, only the one added layer gets a record.
        drawInfo.getDrawDataBuilder().setBgIsHide(true);
        // The layer texture is the same size as the canvas, so the read-back rectangle is the
        // whole texture.
        LayerManager manager = new LayerManager(W, H, 0);
        PixelLayer layer = new PixelLayer("a", new byte[W * H * 4]);
        manager.addLayer(0, -1, layer);
        File f = File.createTempFile("psd", ".psd");
        try (RandomAccessFile in = new RandomAccessFile(f, "rw")) {
            writeSections(in, drawInfo, manager, Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
            assertEquals(new Rect(0, 0, W, H), layer.bounds);
            // The layer count sits after the section length and the layer info length.
            in.seek(34 + 8);
            assertEquals(1, in.readShort());
            // A null DrawInfo, a null LayerManager or a null merged bitmap each make write return
            // 0.
            assertEquals(0, new LayerSectionWriter(null, manager, W, H, in, 34, null).write(in));
            assertEquals(0, new LayerSectionWriter(drawInfo, null, W, H, in, 34, null).write(in));
            assertEquals(0, new ImageDataWriter(null).write(in));
        } finally {
            f.delete();
        }
    }

    @Test
    public void packBitsSplitsLongRunsAndLiteralsAndKeepsPairsLiteral() {
        // 300 equal bytes need three runs of at most 128: 128 + 128 + 44, with headers -127, -127
        // and -43.
        byte[] run = new byte[300];
        Arrays.fill(run, (byte) 9);
        byte[] packed = RowCompressor.compress(run);
        assertArrayEquals(new byte[]{-127, 9, -127, 9, -43, 9}, packed);
        // 200 distinct bytes give a literal of 128 (header 127), then a literal of 72 (header 71
        // at index 1 + 128 = 129). With the two headers that makes 202 bytes.
        byte[] distinct = new byte[200];
        for (int i = 0; i < distinct.length; i++) distinct[i] = (byte) i;
        packed = RowCompressor.compress(distinct);
        assertEquals(202, packed.length);
        assertEquals(127, packed[0]);
        assertEquals(71, packed[129]);
        assertArrayEquals(distinct, unpack(packed));
        // Two equal bytes stay inside a literal (header 2, three bytes). Three equal bytes become
        // a run (header -2), followed by the literal 6, 7 (header 1).
        assertArrayEquals(new byte[]{2, 5, 5, 6}, RowCompressor.compress(new byte[]{5, 5, 6}));
        assertArrayEquals(new byte[]{-2, 5, 1, 6, 7}, RowCompressor.compress(new byte[]{5, 5, 5, 6, 7}));
        byte[] mixed = {1, 2, 2, 2, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 0};
        assertArrayEquals(mixed, unpack(RowCompressor.compress(mixed)));
        // An empty row compresses to zero bytes.
        assertEquals(0, RowCompressor.compress(new byte[0]).length);
    }
}
