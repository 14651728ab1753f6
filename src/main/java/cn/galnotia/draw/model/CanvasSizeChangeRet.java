/*
 * Carries the geometry of a canvas resize: the old and new sizes, the source origin and size, and
 * the destination origin. It also carries the image, fanZhuan and rotate settings. All of these
 * are filled from a LayerAction.ChangeCanvasSize at a given scale.
 */
package cn.galnotia.draw.model;

import cn.galnotia.draw.paint.model.LayerAction;

import java.io.Serializable;

public class CanvasSizeChangeRet implements Serializable {

	public int width;
	public int height;
	public int dstY;
	public int dstX;
	public int srcY;
	public int srcX;
	public boolean image;
	public int oldHeight;
	public int oldWidth;

	public int srcHeight;
	public int srcWidth;

	// 图片翻转
	public boolean fanZhuan;
	public int rotate;
	public boolean onlyFanZhuan;

	public CanvasSizeChangeRet() {
	}

	/**
	 * Each size and offset is multiplied by scale and truncated toward zero by the int cast. For
	 * example, a new width of 1001 at scale 0.5 gives 500. image, fanZhuan and rotate are copied
	 * unscaled, and onlyFanZhuan is left as it was.
	 */
	public void setValue(LayerAction.ChangeCanvasSize info, float scale) {
		oldWidth = (int)(info.getOldWidth() * scale);
		oldHeight = (int)(info.getOldHeight() * scale);
		width = (int)(info.getNewWidth() * scale);
		height = (int)(info.getNewHeight() * scale);
		srcX = (int)(info.getSrcStartX() * scale);
		srcY = (int)(info.getSrcStartY() * scale);
		srcWidth = (int)(info.getImgWidth() * scale);
		srcHeight = (int)(info.getImgHeight() * scale);
		dstX = (int)(info.getDstStartX() * scale);
		dstY = (int)(info.getDstStartY() * scale);
		image = info.getImage();
		fanZhuan = info.getFanZhuan();
		rotate = info.getRotate();
	}
}
