package cn.galnotia.draw.paint.manager;

import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.utils.AsyncExecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The undo/redo history of one canvas.
 * <p>
 * A fragment's cacheSize holds the bytes of its pre/after files under CacheManager.getCacheDir(),
 * written before it is added. The oldest fragments are dropped (and their files deleted) when the
 * history is longer than CacheManager.maxCacheCount or its files pass CacheManager.maxCacheSize.
 */
public class ActionManager implements TaskWorker {

    public interface ActionListener {
        /**
         * The undo/redo stacks changed.
         */
        void onActionChanged();

        /**
         * The cache work of the last change is done.
         */
        void onActionSettled();
    }

    // done, can be undone; the last one is undone first
    private final ArrayList<ActionFragment> actionFragments = new ArrayList<>();
    // undone, can be redone; the last one is redone first
    private final ArrayList<ActionFragment> cancelActionFragments = new ArrayList<>();
    // done and not undone since the last save
    private final ArrayList<ActionFragment> tmpActionFragments = new ArrayList<>();
    // undone fragments that were taken out of tmpActionFragments (not saved yet)
    private final HashSet<ActionFragment> unsavedCancelFragments = new HashSet<>();
    // actions to send to the other painters
    private final ArrayDeque<ActionFragment> transferFragments = new ArrayDeque<>();
    private ActionListener actionListener;

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Records a new action. The undone actions can no longer be redone.
     */
    public void addAction(ActionFragment fragment) {
        ArrayList<ActionFragment> dropped = new ArrayList<>();
        synchronized (this) {
            dropped.addAll(cancelActionFragments);
            cancelActionFragments.clear();
            unsavedCancelFragments.clear();
            actionFragments.add(fragment);
            tmpActionFragments.add(fragment);
            long cacheBytes = CacheManager.cacheBytes.addAndGet(fragment.cacheSize.get());
            for (ActionFragment f : dropped) {
                cacheBytes -= f.cacheSize.get();
            }
            while (actionFragments.size() > 1
                    && (actionFragments.size() > CacheManager.maxCacheCount
                    || (CacheManager.maxCacheSize > 0 && cacheBytes > CacheManager.maxCacheSize))) {
                ActionFragment oldest = actionFragments.remove(0);
                oldest.hasDelete = true;
                cacheBytes -= oldest.cacheSize.get();
                dropped.add(oldest);
            }
        }
        notifyActionChanged();
        release(dropped);
    }

    public synchronized boolean canUndo() {
        return !actionFragments.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !cancelActionFragments.isEmpty();
    }

    /**
     * Moves the last action to the redo stack and returns it, or null when there is none.
     */
    public ActionFragment undo() {
        ActionFragment fragment;
        synchronized (this) {
            if (actionFragments.isEmpty()) {
                return null;
            }
            fragment = actionFragments.remove(actionFragments.size() - 1);
            cancelActionFragments.add(fragment);
            if (tmpActionFragments.remove(fragment)) {
                unsavedCancelFragments.add(fragment);
            }
        }
        notifyActionChanged();
        notifyActionSettled();
        return fragment;
    }

    /**
     * Moves the last undone action back to the undo stack and returns it, or null when there is none.
     */
    public ActionFragment redo() {
        ActionFragment fragment;
        synchronized (this) {
            if (cancelActionFragments.isEmpty()) {
                return null;
            }
            fragment = cancelActionFragments.remove(cancelActionFragments.size() - 1);
            actionFragments.add(fragment);
            if (unsavedCancelFragments.remove(fragment)) {
                tmpActionFragments.add(fragment);
            }
        }
        notifyActionChanged();
        notifyActionSettled();
        return fragment;
    }

    public ArrayList<ActionFragment> getCancelActionFragments() {
        return cancelActionFragments;
    }

    public ArrayList<ActionFragment> getTmpActionFragments() {
        return tmpActionFragments;
    }

    public ArrayDeque<ActionFragment> getTransferFragments() {
        return transferFragments;
    }

    /**
     * Deletes the cache files of fragments that left the history, then reports the change settled.
     */
    private void release(final ArrayList<ActionFragment> fragments) {
        for (ActionFragment fragment : fragments) {
            fragment.release();
        }
        if (fragments.isEmpty()) {
            notifyActionSettled();
            return;
        }
        AsyncExecutor.INSTANCE.execute(this, new Runnable() {
            @Override
            public void run() {
                String dir = CacheManager.getCacheDir();
                for (ActionFragment fragment : fragments) {
                    fragment.cacheSize.addAndGet(-CacheManager.calculateActionSize(dir, fragment));
                }
                notifyActionSettled();
            }
        });
    }

    private void notifyActionChanged() {
        ActionListener listener = this.actionListener;
        if (listener != null) {
            listener.onActionChanged();
        }
    }

    private void notifyActionSettled() {
        ActionListener listener = this.actionListener;
        if (listener != null) {
            listener.onActionSettled();
        }
    }
}
