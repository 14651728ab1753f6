/*
 * Calls prepareRender on the listener on whatever thread runs this task. Then, if the weakly held
 * PaintView is still reachable, it queues finishRender with the two stored flags onto that view's
 * event queue. The weak reference means the task does not keep the view alive, and it skips the
 * second step once the view is gone.
 */
package cn.galnotia.draw.paint.manager;

import cn.galnotia.draw.paint.PaintView;

import java.lang.ref.WeakReference;

class PostRenderTask implements Runnable {

    final EncodeListener encodeListener;
    final WeakReference viewRef;
    final boolean firstFlag;
    final boolean secondFlag;

    PostRenderTask(EncodeListener listener, WeakReference reference, boolean firstFlag, boolean secondFlag) {
        this.encodeListener = listener;
        this.viewRef = reference;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public void run() {
        this.encodeListener.prepareRender();
        if (this.viewRef.get() != null) {
            ((PaintView) this.viewRef.get()).queueEvent(new Runnable() {
                @Override // Runnable
                public void run() {
                    encodeListener.finishRender(firstFlag, secondFlag);
                }
            });
        }
    }
}
