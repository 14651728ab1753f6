/*
 * Keeps per-type log models in two in-memory maps: pending items collected by addLog, and models
 * loaded from JSON files in the app data directory. savePendingLogs merges each non-empty pending
 * model into its loaded model, reading the file on first use, then clears the pending copy and
 * rewrites the file. findLog searches only pending items, so items already saved are no longer
 * found. The int type is the map key and is stored as each model's user id.
 */
package cn.galnotia.draw.managers;

import android.util.SparseArray;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.model.BLogModel;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.JsonUtils;

import java.io.File;
import java.util.Iterator;

public class BLogManager {
    private static BLogManager instance;
    /**
     * Prepended to the type to form each model's file name under the data directory.
     */
    private String filePrefix = StringDecoder.decode("");
    /**
     * key userid
     */
    private SparseArray<BLogModel> loadedLogs = new SparseArray<>();
    /**
     * key userid
     */
    private SparseArray<BLogModel> pendingLogs = new SparseArray<>();

    public static BLogManager getInstance() {
        if (instance == null) {
            synchronized  (BLogManager.class) {
                if (instance == null) {
                    instance = new BLogManager();
                }
            }
        }
        return instance;
    }

    /**
     * The first time a type is seen, an empty model stamped with the current time is created and
     * stored, so addLog and findLog never get null.
     */
    private BLogModel getOrCreatePendingModel(int type) {
        BLogModel model = pendingLogs.get(type);
        if (model == null) {
            model = new BLogModel();
            model.setUserId(type);
            model.setCreateTime(System.currentTimeMillis());
            pendingLogs.append(type, model);
        }
        return model;
    }

    /**
     * Uses the cached model when present; otherwise loadModel reads the file, which also caches
     * the result.
     */
    private BLogModel getModel(int type) {
        BLogModel model = loadedLogs.get(type);
        if (model == null) {
            model = loadModel(type);
        }
        return model;
    }

    public void addLog(int type, BLogModel.BLogItem item) {
        getOrCreatePendingModel(type).add(item);
    }

    /**
     * Returns the first pending item whose work id equals workid and whose user id equals state;
     * item is reset to null after each miss, so when nothing matches the loop ends and null is
     * returned.
     */
    public BLogModel.BLogItem findLog(int type, String workid, int state) {
        BLogModel.BLogItem item = null;
        for (Iterator<BLogModel.BLogItem> iterator = getOrCreatePendingModel(type).getData().iterator();
                iterator.hasNext();) {
            item = iterator.next();
            if (item.getWorkId() != null && item.getWorkId().equals(workid) && item.getUserId() == state) break;
            item = null;
        }
        return item;
    }

    public BLogModel loadModel(final int type) {
        BLogModel model = JsonUtils.readJson(
                FileHelper.getDataDirPath() + File.separator + filePrefix + type,
                BLogModel.class);
        // A model read from file is cached under the user id stored in it; when no model is read,
        // a new empty one is cached under type.
        if (model != null) {
            loadedLogs.append(model.getUserId(), model);
        } else {
            model = new BLogModel();
            model.setUserId(type);
            model.setCreateTime(System.currentTimeMillis());
            loadedLogs.append(type, model);
        }
        return model;
    }

    // 将内存中待保存的日志合并到已加载的日志并写入文件
    public void savePendingLogs() {
        for (int i = 0; i < pendingLogs.size(); i++) {
            final BLogModel model = pendingLogs.valueAt(i);
            if (model.getData().size() > 0) {
                final int type = model.getUserId();
                BLogModel old = getModel(type);
                // The pending model is cleared after merging so the next save does not write the
                // same items again; the file then holds the earlier items plus the newly saved
                // ones.
                old.addAll(model);
                model.clear();
                JsonUtils.writeJson(FileHelper.getDataDirPath() + File.separator + filePrefix + type, old);
            }
        }
    }
}
