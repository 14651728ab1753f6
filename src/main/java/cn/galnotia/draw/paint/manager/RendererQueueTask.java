package cn.galnotia.draw.paint.manager;

class RendererQueueTask implements Runnable {
    final GlSurfaceHolder.EventDispatcher dispatcher;
    final Runnable task;

    RendererQueueTask(GlSurfaceHolder.EventDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.task = runnable;
    }

    // hands the task to the GL thread of the holder's surface view
    @Override // java.lang.Runnable
    public void run() {
        this.dispatcher.holder.surfaceView.queueEvent(this.task);
    }
}
