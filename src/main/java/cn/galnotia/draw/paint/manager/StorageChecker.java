package cn.galnotia.draw.paint.manager;

/**
 * Checks the free storage for the undo cache when the canvas comes back.
 */
public class StorageChecker {

    /**
     * Sizes the undo cache on the manager's worker and runs onLow when the storage is low.
     */
    public static void checkStorage(ActionManager actionManager, Runnable onLow) {
        CacheManager.computeMaxCacheSize(actionManager, onLow);
    }
}
