/*
 * Runs FloodFill on small int pixel arrays wrapped in IntBuffers, seeding each fill at (2, 3) on a
 * 10×8 canvas. The tests check which destination pixels turn red and the rectangle returned. The
 * source array holds the colours the fill spreads over, and the destination starts all zero. The
 * cases cover the wall pixel under different blend modes, colour tolerance and a clip rectangle.
 */
package cn.galnotia.draw.paint.fill;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.IntBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloodFillTest {
    /**
     * Colours are packed ARGB ints; a zero in the destination marks a pixel the fill left alone.
     */
    static final int W = 10, H = 8, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFFF0000;

    /** A white canvas split by a black wall at column 5; returns the pixels filled from (2, 3). */
    static int[] fillLeftOfWall(int blendMode, boolean excludeOriginalPixels, Rect[] bounds) {
        int[] src = new int[W * H];
        // Column 5 (i % W == 5) is black and every other pixel is white.
        for (int i = 0; i < src.length; i++) src[i] = i % W == 5 ? BLACK : WHITE;
        int[] dst = new int[W * H];
        FloodFill fill = new FloodFill(WHITE, RED, W, H, 0, 0, W, H, blendMode);
        // The rectangle goes out through bounds[0], copied into a new Rect, because the method
        // returns the destination array.
        bounds[0] = new Rect(fill.fill(IntBuffer.wrap(src), IntBuffer.wrap(dst), 2, 3, excludeOriginalPixels));
        return dst;
    }

    @Test
    public void fillsTheConnectedRegionUpToTheWall() {
        Rect[] bounds = new Rect[1];
        // Blend mode 0, with the original pixels not excluded.
        int[] dst = fillLeftOfWall(0, false, bounds);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < 5; x++) assertEquals("x=" + x + " y=" + y, RED, dst[y * W + x]);
            // the wall takes the fill blended over the empty layer, the far side stays untouched
            assertEquals(RED, dst[y * W + 5]);
            // Columns 6 to 9 are never reached because the wall cuts through every row.
            for (int x = 6; x < W; x++) assertEquals("x=" + x + " y=" + y, 0, dst[y * W + x]);
        }
        // The fill spans every row, so the flipped rectangle still runs from 0 to H.
        assertEquals(0, bounds[0].left);
        assertEquals(0, bounds[0].top);
        assertEquals(H, bounds[0].bottom);
    }

    @Test
    public void edgePixelsTakeTheSourceFromBlendModeTwoAndTheFillWhenExcluded() {
        // Pixels on the seed side always fill red. Only the wall pixel at (5, 3) depends on the
        // mode and the exclusion flag.
        Rect[] bounds = new Rect[1];
        // blendPixel(source = opaque black, the fill): the source pixel stays
        assertEquals(BLACK, fillLeftOfWall(2, false, bounds)[3 * W + 5]);
        assertEquals(BLACK, fillLeftOfWall(3, false, bounds)[3 * W + 5]);
        // from mode 3 on, excluding the original pixels paints the fill itself
        assertEquals(RED, fillLeftOfWall(3, true, bounds)[3 * W + 5]);
    }

    @Test
    public void toleranceLetsNearColoursJoinTheRegion() {
        int[] src = new int[W * H];
        // The wall is 0xF0 in each colour channel, 15 away from white's 0xFF.
        for (int i = 0; i < src.length; i++) src[i] = i % W == 5 ? 0xFFF0F0F0 : WHITE;
        int[] strict = new int[W * H];
        new FloodFill(WHITE, RED, W, H, 0, 0, W, H, 0).fill(IntBuffer.wrap(src), IntBuffer.wrap(strict), 2, 3, false);
        // Without tolerance the wall stops the fill, so (7, 3) past it stays 0.
        assertEquals(0, strict[3 * W + 7]);
        int[] loose = new int[W * H];
        FloodFill fill = new FloodFill(WHITE, RED, W, H, 0, 0, W, H, 0);
        // With tolerance 20, the wall, 15 off white per channel, joins the region and the fill
        // reaches (7, 3) on the far side.
        fill.setTolerance(20);
        fill.fill(IntBuffer.wrap(src), IntBuffer.wrap(loose), 2, 3, false);
        assertEquals(RED, loose[3 * W + 7]);
    }

    @Test
    public void clipRectStopsTheFill() {
        int[] src = new int[W * H];
        java.util.Arrays.fill(src, WHITE);
        int[] dst = new int[W * H];
        // Clip (1, 1, 4, 5) on an all-white canvas. (1, 3) inside turns red, while (6, 3) and (2,
        // 6) outside stay 0. The bottom of 5 becomes a top of 8 - 5 = 3.
        Rect r = new FloodFill(WHITE, RED, W, H, 1, 1, 4, 5, 0).fill(IntBuffer.wrap(src), IntBuffer.wrap(dst), 2, 3, false);
        assertEquals(RED, dst[3 * W + 1]);
        assertEquals(0, dst[3 * W + 6]);
        assertEquals(0, dst[6 * W + 2]);
        // rows are turned upside down for the GL texture: top = H - bottom
        assertEquals(H - 5, r.top);
    }
}
