package cn.galnotia.draw.paint.deformation.geometry;

/**
 * An immutable 2x2 matrix [[a, b], [c, d]]. Points are row vectors: (x, y) x M.
 */
public class Matrix2x2 {

    private final float a, b, c, d;

    public Matrix2x2(float a, float b, float c, float d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * The sum of this matrix and m.
     */
    public Matrix2x2 accumulate(Matrix2x2 m) {
        return new Matrix2x2(a + m.a, b + m.b, c + m.c, d + m.d);
    }

    /**
     * The inverse. A singular matrix has none; it gives the zero matrix, so a moving-least-squares
     * solve over points on one line keeps only the translation of their centre.
     */
    public Matrix2x2 inverse() {
        float det = a * d - b * c;
        if (Math.abs(det) < 1e-12f) {
            return new Matrix2x2(0, 0, 0, 0);
        }
        return new Matrix2x2(d / det, -b / det, -c / det, a / det);
    }

    float transformX(float x, float y) {
        return x * a + y * c;
    }

    float transformY(float x, float y) {
        return x * b + y * d;
    }
}
