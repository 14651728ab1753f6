package cn.galnotia.draw.paint;

class NotifyStrokeTask implements Runnable {
	final PaintView paintView;
	final boolean flag;
	final float start;
	final float end;

	NotifyStrokeTask(PaintView view, boolean z, float f, float f2) {
		paintView = view;
		flag = z;
		start = f;
		end = f2;
	}

	@Override
	public void run() {
		if (paintView.paintEventListener != null) {
			paintView.paintEventListener.onStroke(flag, start - end);
		}
	}
}
