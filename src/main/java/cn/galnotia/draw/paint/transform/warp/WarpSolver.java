package cn.galnotia.draw.paint.transform.warp;

import android.graphics.PointF;

import cn.galnotia.draw.paint.deformation.geometry.Matrix2x2;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;

import java.util.ArrayList;

/**
 * 根据源点集合、目标点集合以及给定的任意源点p，找到p的对应目标点p'
 */
public class WarpSolver implements  WarpStrategy{
    // 各源点的权重
    private float[] weights = null;
    // 源点聚集坐标
    private PointDef[] P = null;
    // 目标点聚集坐标
    private PointDef[] Q = null;
    // 各目标点的加权系数
    private float[] A = null;
    /**
     * Maps changePoint by weighting each source point by its distance (affine moving least
     * squares). dstPoints must match srcPoints index for index and hold at least as many
     * entries; srcPoints must not be empty.
     */
    @Override
    public PointDef warp(PointDef changePoint, ArrayList<PointDef> srcPoints, ArrayList<PointDef> dstPoints, float fPower) {
        int nSize = srcPoints.size();
        // Buffers only grow and are reused between calls, so one instance must not serve two
        // threads at once.
        if(weights == null || weights.length < nSize)
            weights = new float[nSize];
        if(P == null || P.length < nSize)
            P = new PointDef[nSize];
        if(Q == null || Q.length < nSize)
            Q = new PointDef[nSize];
        if(A == null || A.length < nSize)
            A = new float[nSize];
        for (int i = 0; i < nSize; i++) {
            PointF srcFromChnage = srcPoints.get(i).offsetFrom(changePoint);
            // A point lying exactly on a source point returns that point's destination, which
            // keeps a zero distance out of the power below.
            if (srcFromChnage.equals(0.0F, 0.0F)) {
                return new PointDef(dstPoints.get(i).x, dstPoints.get(i).y);
            }
            // 权重计算
            float x = srcFromChnage.x;
            float y = srcFromChnage.y;
            // The weight is 0.5 / d^(2·fPower). An offset of (3,4) with fPower 1 gives 0.5/25 =
            // 0.02.
            weights[i] = (float) (Math.pow(x * x + y * y, -fPower) * 0.5);
        }
        PointDef srcOrigin = PointDef.weightedCenter(srcPoints, weights);
        PointDef dstOrigin = PointDef.weightedCenter(dstPoints, weights);
        for (int i = 0; i < nSize; i++) {
            P[i] = srcPoints.get(i).offsetFrom(srcOrigin);
            Q[i] = dstPoints.get(i).offsetFrom(dstOrigin);
        }

        // The moment matrix is the plain weighted sum over the points: starting it from the
        // identity would add I to it and pull every result towards the source point.
        Matrix2x2 mM = P[0].scaled(weights[0]);
        for (int i = 1; i < nSize; i++) {
            mM = mM.accumulate(P[i].scaled(weights[i]));
        }
        mM = mM.inverse();
        for (int i = 0; i < nSize; i++) {
            A[i] = changePoint.offsetFrom(srcOrigin).transform(mM).dot(P[i]) * weights[i];
        }

        // Result = dstOrigin + Σ A[i]·Q[i].
        PointDef ptReCalcued = dstOrigin;
        PointDef vecTmp;
        for (int i = 0; i < nSize; i++) {
            vecTmp = Q[i].scale(A[i]);
            ptReCalcued = ptReCalcued.plus(vecTmp);
        }
        return ptReCalcued;
    }
}
