/*
 * When run, forwards the stored event to the view of the owner's encodeListener, so the queueEvent
 * call itself happens on whichever thread runs this task.
 */
package cn.galnotia.draw.paint.manager;

class QueueEventTask implements Runnable {
    final RenderOwner owner;
    final Runnable event;

    QueueEventTask(RenderOwner owner, Runnable runnable) {
        this.owner = owner;
        this.event = runnable;
    }

    @Override
    public void run() {
        this.owner.encodeListener.view.queueEvent(event);
    }
}
