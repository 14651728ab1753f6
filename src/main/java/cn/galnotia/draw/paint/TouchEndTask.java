/*
 * Runnable that keeps a pointer id, position and pressure, and forwards them to the paint view's
 * touchEnd on whatever thread runs it.
 */
package cn.galnotia.draw.paint;

class TouchEndTask implements Runnable {
	final PaintView paintView;
	final int pointerId;
	final float posX;
	final float posY;
	final float pressure;

	TouchEndTask(PaintView view, int pointerId, float posX, float posY, float pressure) {
		paintView = view;
		this.pointerId = pointerId;
		this.posX = posX;
		this.posY = posY;
		this.pressure = pressure;
	}

	@Override
	public void run() {
		paintView.touchEnd(pointerId, posX, posY, pressure);
	}
}
