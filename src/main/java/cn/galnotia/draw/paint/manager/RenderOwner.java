package cn.galnotia.draw.paint.manager;

/**
 * The replay a QueueEventTask belongs to: the task is queued on the GL thread of that replay's view.
 */
class RenderOwner {
    final EncodeListener encodeListener;

    RenderOwner(EncodeListener encodeListener) {
        this.encodeListener = encodeListener;
    }
}
