package cn.galnotia.draw.paint.manager;

class RendererQueueTaskB implements Runnable {
    final GlSurfaceHolder.TaskDispatcher dispatcher;
    final Runnable task;

    RendererQueueTaskB(GlSurfaceHolder.TaskDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.task = runnable;
    }

    // hands the task to the GL thread of the holder's surface view
    @Override // java.lang.Runnable
    public void run() {
        this.dispatcher.holder.surfaceView.queueEvent(this.task);
    }
}
