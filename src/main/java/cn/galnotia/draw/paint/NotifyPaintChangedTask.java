/*
 * Runnable that, when run, tells the paint view's listener that the painting changed, if a
 * listener is set then.
 */
package cn.galnotia.draw.paint;

class NotifyPaintChangedTask implements Runnable {
	final PaintView paintView;

	NotifyPaintChangedTask(PaintView view) {
		paintView = view;
	}

	@Override
	public void run() {
		if (paintView.paintEventListener != null) {
			paintView.paintEventListener.onPaintChanged();
		}
	}
}
