package cn.galnotia.draw.paint;

import java.util.ArrayList;
import java.util.Random;

/**
 * A stroke path: the points of the stroke resampled at a fixed step, plus the dab-spacing state
 * that LayerRenderer carries from one incremental draw of the same stroke to the next.
 * <p>
 * moveTo starts a new stroke; each lineTo appends the points of one segment. getStartIndex and
 * getEndIndex give the points appended by the last moveTo/lineTo, which are the points not drawn
 * yet when the path is drawn after each call.
 */
public class HSJPath {

    public static final float MAX_PRESSURE = 100.0f;

    private static final double STEP_LENGTH = 1.0d;

    private final ArrayList<PathPoint> points = new ArrayList<>();
    private int startIndex = 0;
    private int lastIndex = -1;
    private double accumulatedDistance = 0.0d;
    private double spacingDistance = 0.0d;
    private float texOffset = 0.0f;
    private float pressure = MAX_PRESSURE;
    private Random random = new Random(0);

    public boolean hasStarted = false;

    public void reset() {
        points.clear();
        startIndex = 0;
        lastIndex = -1;
        accumulatedDistance = 0.0d;
        spacingDistance = 0.0d;
        texOffset = 0.0f;
        hasStarted = false;
        random = new Random(0);
    }

    /**
     * Starts a new stroke at (x, y). The jitter of a stroke is seeded from its first point, so
     * drawing the same stroke again (replay) gives the same dabs.
     */
    public void moveTo(float x, float y) {
        reset();
        random = new Random(((long) Float.floatToIntBits(x) << 32) ^ Float.floatToIntBits(y));
        texOffset = random.nextFloat();
        points.add(new PathPoint(x, y, pressure));
        startIndex = 0;
    }

    /**
     * Appends the segment from the last point to (x, y), resampled every getStepLength().
     * The end point is always added, so a short segment still moves the stroke.
     */
    public void lineTo(float x, float y) {
        if (points.isEmpty()) {
            moveTo(x, y);
            return;
        }
        PathPoint last = points.get(points.size() - 1);
        double dx = x - last.x;
        double dy = y - last.y;
        double length = Math.sqrt(dx * dx + dy * dy);
        int steps = (int) Math.floor(length / STEP_LENGTH);
        if (steps < 1) {
            steps = 1;
        }
        int firstNew = points.size();
        for (int i = 1; i <= steps; i++) {
            float t = i == steps ? 1.0f : (float) (i * STEP_LENGTH / length);
            points.add(new PathPoint(last.x + (float) (dx * t), last.y + (float) (dy * t),
                    last.pressure + (pressure - last.pressure) * t));
        }
        startIndex = firstNew;
    }

    /**
     * The pressure (0..MAX_PRESSURE) of the points that the next moveTo/lineTo adds; a segment
     * goes from the last point's pressure to it.
     */
    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    /**
     * Makes every point of the path the part not drawn yet (a fill covers the whole stroke).
     */
    public void rewind() {
        startIndex = 0;
    }

    public int getPointCount() {
        return points.size();
    }

    public PathPoint getPoint(int index) {
        return points.get(index);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return points.size();
    }

    public double getStepLength() {
        return STEP_LENGTH;
    }

    /**
     * Distance walked since the last dab, at the first point not drawn yet: the renderer stores
     * the distance left at the last dab (setLastIndex, setAccumulatedDistance), and every point
     * after it adds one step.
     */
    public double getAccumulatedDistance() {
        if (hasStarted && lastIndex >= 0 && lastIndex < startIndex) {
            return accumulatedDistance + (startIndex - lastIndex) * STEP_LENGTH;
        }
        return accumulatedDistance;
    }

    public void setAccumulatedDistance(double accumulatedDistance) {
        this.accumulatedDistance = accumulatedDistance;
    }

    public double getSpacingDistance() {
        return spacingDistance;
    }

    public void setSpacingDistance(double spacingDistance) {
        this.spacingDistance = spacingDistance;
    }

    public void setStarted(boolean started) {
        this.hasStarted = started;
    }

    /**
     * Index of the point where the last dab was emitted.
     */
    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public float getTexOffset() {
        return texOffset;
    }

    /**
     * A new pseudo-random value in [0, 1) on every call.
     */
    public float getRandom() {
        return random.nextFloat();
    }

    public static class PathPoint {
        private final float x;
        private final float y;
        private final float pressure;

        public PathPoint(float x, float y, float pressure) {
            this.x = x;
            this.y = y;
            this.pressure = pressure;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /**
         * Pressure 0..100.
         */
        public float getPressure() {
            return pressure;
        }
    }
}
