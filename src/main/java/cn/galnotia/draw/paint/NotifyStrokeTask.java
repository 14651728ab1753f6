/*
 * Runnable that reports a stroke to the paint view's listener. It passes whether anything was
 * drawn and the difference start minus end, so start 5 and end 2 give 3.
 */
package cn.galnotia.draw.paint;

class NotifyStrokeTask implements Runnable {
	final PaintView paintView;
	final boolean drawn;
	final float start;
	final float end;

	NotifyStrokeTask(PaintView view, boolean drawn, float start, float end) {
		paintView = view;
		this.drawn = drawn;
		this.start = start;
		this.end = end;
	}

	@Override
	public void run() {
		if (paintView.paintEventListener != null) {
			paintView.paintEventListener.onStroke(drawn, start - end);
		}
	}
}
