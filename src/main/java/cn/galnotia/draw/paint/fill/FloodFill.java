/*
 * Flood-fills a region of a packed ARGB pixel buffer, writing the result into a separate
 * destination buffer and working through a queue of horizontal spans. fill seeds the work with
 * fillLine, which paints one run of matching pixels on a row and queues it as a Node. fill then
 * drains the queue, testing the rows above and below each span and starting new runs wherever
 * pixels match. Both the pixel and the target are premultiplied by alpha before matching, and each
 * channel may differ by up to the tolerance. The first non-matching pixel met in any direction is
 * painted by a blendMode rule and marked visited, and the touched area is returned as a padded,
 * vertically mirrored rectangle.
 */
package cn.galnotia.draw.paint.fill;

import android.graphics.Rect;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class FloodFill {
    /**
     * Sets how a non-matching edge pixel is painted: below 2 the current destination pixel is
     * blended over the fill color, and 3 or more with excludeOriginalPixels writes the fill color
     * outright. Every other case blends the source pixel over it.
     */
    private int blendMode;
    /**
     * Holds one flag per buffer index and is rebuilt by each fill; it stops runs from being filled
     * twice and ends fillLine's walks.
     */
    private boolean[] visited;
    /**
     * Gives the allowed difference per channel in b, g, r, a order; it starts at zero, so only an
     * exact premultiplied match counts.
     */
    private int[] tolerance = {0, 0, 0, 0};
    /**
     * The clip rectangle is clamped to the image; left and top are inclusive, while right and
     * bottom are exclusive.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private int width;
    private int height;
    private int fillColor = 0;
    /**
     * Stores b, g, r, a with the color channels already multiplied by alpha, as setTargetColor
     * builds them.
     */
    private int[] targetColor = new int[4];
    private int[] srcChannels = new int[4];
    private int[] dstChannels = new int[4];
    /**
     * fill grows this one Rect instance and returns it, so each later fill overwrites the
     * rectangle an earlier caller holds.
     */
    private Rect bounds = new Rect();
    private Queue<Node> queue;

    public FloodFill(int targetColor, int fillColor, int width, int height, int clipLeft, int clipTop, int clipRight, int clipBottom, int blendMode) {
        setFillColor(fillColor);
        setTargetColor(targetColor);
        this.width = width;
        this.height = height;
        this.clipLeft = Math.max(0, clipLeft);
        this.clipTop = Math.max(0, clipTop);
        this.clipRight = Math.min(width, clipRight);
        this.clipBottom = Math.min(height, clipBottom);
        this.blendMode = blendMode;
    }

    /**
     * Reads a pixel with blue in the low byte and alpha in the top byte, scales b, g and r by
     * alpha/255 with truncation, and checks every channel against targetColor plus or minus
     * tolerance. For example, 0xFF00FF00 gives a 255, g 255, r 0 and b 0.
     */
    private boolean matchesTarget(IntBuffer srcBuffer, int offset) {
        int px = srcBuffer.get(offset);
        int a = (px >>> 24) & 255;
        float k = a / 255f;
        int b = (int) (((px) & 255) * k);
        int g = (int) (((px >>> 8) & 255) * k);
        int r = (int) (((px >>> 16) & 255) * k);
        return !(b < targetColor[0] - tolerance[0]
                || b > targetColor[0] + tolerance[0]
                || g < targetColor[1] - tolerance[1]
                || g > targetColor[1] + tolerance[1]
                || r < targetColor[2] - tolerance[2]
                || r > targetColor[2] + tolerance[2]
                || a < targetColor[3] - tolerance[3]
                || a > targetColor[3] + tolerance[3]
        );
    }

    /**
     * Paints the seed pixel without testing it, then walks left and then right, painting pixels
     * until the walk leaves the clip, meets a visited pixel or meets a non-matching one, which
     * gets the edge treatment. The inclusive span of matching pixels is queued for fill to scan.
     */
    private void fillLine(IntBuffer srcBuffer, IntBuffer dstBuffer, int x, int y, boolean excludeOriginalPixels) {
        int row = y;
        int startX = x;

        int start = startX;
        int end = x;
        int row_start = width * row + startX;

        x = startX;
        int pos = row_start;
        //左右边界拓展
        while (true) {
            dstBuffer.put(pos, fillColor);
            visited[pos] = true;
            x--;
            pos--;
            // bounds reaches every x the walk touches, including the pixel that stopped it, which
            // may lie outside the clip until fill clamps it.
            if (x < bounds.left) {
                bounds.left = x;
            }
            // The clip test runs first so visited is never read left of the clip, for example at
            // index -1 on row 0.
            if (x < clipLeft || visited[pos]) {
                break;
            }
            if (!matchesTarget(srcBuffer, pos)) {
                if (blendMode < 2) {
                    dstBuffer.put(pos, blendPixel(dstBuffer.get(pos), fillColor));
                } else {
                    if (excludeOriginalPixels && blendMode >= 3) {
                        dstBuffer.put(pos, fillColor);
                    } else {
                        dstBuffer.put(pos, blendPixel(srcBuffer.get(pos), fillColor));
                    }
                }
                visited[pos] = true;
                break;
            }
        }
        // x stopped on the pixel that ended the walk, so the span begins one pixel to its right.
        start = x + 1;
        x = startX;
        pos = row_start;
        while (true) {
            dstBuffer.put(pos, fillColor);
            visited[pos] = true;
            x++;
            pos++;
            if (x > bounds.right) {
                bounds.right = x;
            }
            // x >= clipRight is checked before visited[pos], so the walk never reads past the
            // row's clip edge.
            if (x >= clipRight || visited[pos]) {
                break;
            }
            if (!matchesTarget(srcBuffer, pos)) {
                if (blendMode < 2) {
                    dstBuffer.put(pos, blendPixel(dstBuffer.get(pos), fillColor));
                } else {
                    if (excludeOriginalPixels && blendMode >= 3) {
                        dstBuffer.put(pos, fillColor);
                    } else {
                        dstBuffer.put(pos, blendPixel(srcBuffer.get(pos), fillColor));
                    }
                }
                visited[pos] = true;
                break;
            }
        }
        // The right walk overshoots by one in the same way, so end is one pixel to its left.
        end = x - 1;
        queue.offer(new Node(start, end, row));
    }

    /**
     * Weights src by its own alpha and dst by the remainder, channel by channel including alpha,
     * with truncation. Callers pass the existing pixel as src and fillColor as dst, so a pixel
     * with alpha 0 yields exactly the fill color and a pixel with alpha 255 stays unchanged.
     */
    private int blendPixel(int src, int dst) {
        srcChannels[0] = src & 255;
        srcChannels[1] = (src >>> 8) & 255;
        srcChannels[2] = (src >>> 16) & 255;
        srcChannels[3] = (src >>> 24) & 255;
        dstChannels[0] = dst & 255;
        dstChannels[1] = (dst >>> 8) & 255;
        dstChannels[2] = (dst >>> 16) & 255;
        dstChannels[3] = (dst >>> 24) & 255;

        float k1 = srcChannels[3] / 255f;
        float k2 = 1 - (srcChannels[3] / 255f);

        int b = (int) (srcChannels[0] * k1 + dstChannels[0] * k2);
        int g = (int) (srcChannels[1] * k1 + dstChannels[1] * k2);
        int r = (int) (srcChannels[2] * k1 + dstChannels[2] * k2);
        int a = (int) (srcChannels[3] * k1 + dstChannels[3] * k2);

        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Both buffers must be rows of width pixels, and the seed must lie inside the clip; visited is
     * sized from srcBuffer's capacity.
     */
    public Rect fill(IntBuffer srcBuffer, IntBuffer dstBuffer, int x, int y, boolean excludeOriginalPixels) {
        visited = new boolean[srcBuffer.capacity()];
        queue = new LinkedList<Node>();
        bounds.set(x, y, x, y);
        fillLine(srcBuffer, dstBuffer, x, y, excludeOriginalPixels);
        while (queue.size() > 0) {
            Node node = queue.remove();
            // index walks the row below and index2 the row above; both start at the span's first x
            // and advance together with i.
            int index = (node.row + 1) * width + node.startX;
            int index2 = (node.row - 1) * width + node.startX;
            // Despite their names these hold the rows above and below. They widen bounds before
            // any clip check, so bounds can pass the clip until the final clamp.
            int startX = node.row - 1;
            int endX = node.row + 1;
            if (startX < bounds.top) {
                bounds.top = startX;
            }
            if (endX > bounds.bottom) {
                bounds.bottom = endX;
            }
            // A matching pixel starts fillLine, which marks that whole run visited, so later
            // values of i in the same run are skipped.
            for (int i = node.startX; i <= node.endX; i++) {
                if (node.row > clipTop) {
                    //如果没有访问过，且颜色匹配，就填到队列里
                    //如果没有访问过，颜色不匹配，就立马填充一个像素，然后标记已访问
                    if (!visited[index2]) {
                        if (matchesTarget(srcBuffer, index2)) {
                            fillLine(srcBuffer, dstBuffer, i, node.row - 1, excludeOriginalPixels);
                        } else {
                            if (blendMode < 2) {
                                dstBuffer.put(index2, blendPixel(dstBuffer.get(index2), fillColor));
                            } else {
                                if (excludeOriginalPixels && blendMode >= 3) {
                                    dstBuffer.put(index2, fillColor);
                                } else {
                                    dstBuffer.put(index2, blendPixel(srcBuffer.get(index2), fillColor));
                                }
                            }
                            visited[index2] = true;
                        }
                    }
                }
                // The row below is only scanned while it stays under clipBottom, which is
                // exclusive.
                if (node.row < clipBottom - 1) {
                    //同上
                    if (!visited[index]) {
                        if (matchesTarget(srcBuffer, index)) {
                            fillLine(srcBuffer, dstBuffer, i, node.row + 1, excludeOriginalPixels);
                        } else {
                            if (blendMode < 2) {
                                dstBuffer.put(index, blendPixel(dstBuffer.get(index), fillColor));
                            } else {
                                if (excludeOriginalPixels && blendMode >= 3) {
                                    dstBuffer.put(index, fillColor);
                                } else {
                                    dstBuffer.put(index, blendPixel(srcBuffer.get(index), fillColor));
                                }
                            }
                            visited[index] = true;
                        }
                    }
                }
                index++;
                index2++;
            }
        }

        // Pads the area by 2 pixels on each side, then clamps it to the clip.
        bounds.set(Math.max(clipLeft, bounds.left - 2), Math.max(clipTop, bounds.top - 2), Math.min(clipRight, bounds.right + 2), Math.min(clipBottom, bounds.bottom + 2));

        // Mirrors the rows so they count from the bottom edge; with height 100, top 10 and bottom
        // 20 become top 80 and bottom 90.
        int t = bounds.top;
        bounds.top = height - bounds.bottom;
        bounds.bottom = height - t;
        return bounds;
    }

    public void setTargetColor(int target) {
        // Alpha is stored first because the other channels are scaled by it, which matches the
        // premultiplication in matchesTarget.
        targetColor[3] = target >>> 24 & 255;
        targetColor[0] = (int) ((target & 255) * (targetColor[3] / 255f));
        targetColor[2] = (int) (((target >>> 16) & 255) * (targetColor[3] / 255f));
        targetColor[1] = (int) (((target >>> 8) & 255) * (targetColor[3] / 255f));

    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = new int[]{tolerance, tolerance, tolerance, tolerance};
    }

    /**
     * Records one painted run on a row, from startX through endX inclusive.
     */
    private static class Node {
        public int startX;
        public int endX;
        public int row;

        public Node(int startX, int endX, int row) {
            this.startX = startX;
            this.endX = endX;
            this.row = row;
        }
    }
}
