package cn.galnotia.draw.paint.manager;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * A GLSurfaceView whose GL thread gets tasks from other threads: a dispatcher posts the task to
 * the UI thread, which queues it on the surface's GL thread (RendererQueueTask, RendererQueueTaskB).
 */
class GlSurfaceHolder {
    final GLSurfaceView surfaceView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GlSurfaceHolder(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Hands render events (draw, capture) to the GL thread.
     */
    static class EventDispatcher {
        final GlSurfaceHolder holder;

        EventDispatcher(GlSurfaceHolder holder) {
            this.holder = holder;
        }

        void dispatch(Runnable event) {
            holder.handler.post(new RendererQueueTask(this, event));
        }
    }

    /**
     * Hands other GL work (loading, releasing) to the GL thread.
     */
    static class TaskDispatcher {
        final GlSurfaceHolder holder;

        TaskDispatcher(GlSurfaceHolder holder) {
            this.holder = holder;
        }

        void dispatch(Runnable task) {
            holder.handler.post(new RendererQueueTaskB(this, task));
        }
    }
}
