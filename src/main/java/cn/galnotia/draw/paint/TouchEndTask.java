package cn.galnotia.draw.paint;

class TouchEndTask implements Runnable {
	final PaintView paintView;
	final int pointerId;
	final float posX;
	final float posY;
	final float pressure;

	TouchEndTask(PaintView view, int i, float f, float f2, float f3) {
		paintView = view;
		pointerId = i;
		posX = f;
		posY = f2;
		pressure = f3;
	}

	@Override
	public void run() {
		paintView.touchEnd(pointerId, posX, posY, pressure);
	}
}
