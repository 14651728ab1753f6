package cn.galnotia.draw.paint.deformation.geometry;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * A point or a vector of the deformation geometry. Every operation gives a new point.
 */
public class PointDef extends PointF {

    public PointDef(float x, float y) {
        super(x, y);
    }

    /**
     * This point minus o: the vector from o to this point.
     */
    public PointDef offsetFrom(PointDef o) {
        return new PointDef(x - o.x, y - o.y);
    }

    public PointDef plus(PointDef o) {
        return new PointDef(x + o.x, y + o.y);
    }

    public PointDef scale(float s) {
        return new PointDef(x * s, y * s);
    }

    /**
     * The outer product of this vector with itself times w: w * [[x*x, x*y], [y*x, y*y]].
     */
    public Matrix2x2 scaled(float w) {
        return new Matrix2x2(w * x * x, w * x * y, w * y * x, w * y * y);
    }

    /**
     * This point as a row vector times m.
     */
    public PointDef transform(Matrix2x2 m) {
        return new PointDef(m.transformX(x, y), m.transformY(x, y));
    }

    public float dot(PointDef o) {
        return x * o.x + y * o.y;
    }

    /**
     * The centre of the points weighted by weights[i]; weights may be longer than the list.
     */
    public static PointDef weightedCenter(ArrayList<PointDef> points, float[] weights) {
        float sumX = 0;
        float sumY = 0;
        float sumW = 0;
        for (int i = 0; i < points.size(); i++) {
            sumX += points.get(i).x * weights[i];
            sumY += points.get(i).y * weights[i];
            sumW += weights[i];
        }
        return new PointDef(sumX / sumW, sumY / sumW);
    }
}
