/*
 * Contract for mapping one point, given matched source and destination point lists and a power.
 */
package cn.galnotia.draw.paint.transform.warp;

import cn.galnotia.draw.paint.deformation.geometry.PointDef;

import java.util.ArrayList;

/**
 * 形变操作接口，对点位置形变的方法
 */
public interface WarpStrategy {
    PointDef warp(PointDef ptChange, ArrayList<PointDef> srcPoints, ArrayList<PointDef> dstPoints, float fPower);
}
