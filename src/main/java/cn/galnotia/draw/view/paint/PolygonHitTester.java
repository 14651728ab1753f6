/*
 * Tests whether a point lies inside a polygon with the even-odd ray rule, using vertex coordinates
 * copied from a PointF list into parallel arrays.
 */
package cn.galnotia.draw.view.paint;

import android.graphics.PointF;

import java.util.List;

public class PolygonHitTester {
    private int count;///当前点数
    private float[] xs;//点x
    private float[] ys;//点y

    /**
     * 配置点
     */
    public PolygonHitTester(List<? extends PointF> list) {
        setPoints(list);
    }

    /**
     * 射线法判断点是否在多边形内
     */
    public boolean contains(float x, float y) {
        //射线穿过多边形边界的次数的奇偶
        int hits = 0;
        int i, j = count - 1;
        for (i = 0; i < count; i++) {
            // Counts edges crossing height y to the left of x. The half-open test skips horizontal
            // edges, so the division never divides by zero, and hits flips between 0 and 1 to
            // track parity.
            if ((ys[i] < y && ys[j] >= y) || (ys[j] < y && ys[i] >= y)) {
                if (xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]) < x) {
                    hits = (hits == 0) ? 1 : 0;
                }
            }
            j = i;
        }
        return hits % 2 != 0;
    }

    /**
     * 重新设置点
     */
    public void setPoints(List<? extends PointF> list) {
        if (count != list.size()) {
            count = list.size();
            xs = new float[count];
            ys = new float[count];
        }
        for (int i = 0; i < count; i++) {
            xs[i] = list.get(i).x;
            ys[i] = list.get(i).y;
        }
    }
}
