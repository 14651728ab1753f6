/*
 * Stores and reads the app's local data in one SQLite database reached through a single shared
 * instance: drafts, draft folders, the logged-in user, fonts, replay caches, brush packages and
 * brushes. open must run with a Context before any other method, because every query goes through
 * the database field that open sets. Most saves share one pattern: look up a row by its key, then
 * update that row or insert a new one, with booleans stored as 1 or 0. Reads turn cursor rows back
 * into model objects through readDrawInfo, readDraftFolder and readBrush, where a stored 1 reads
 * as true. Apart from open, the methods mostly catch failures, print them, and return false, 0,
 * null or an empty list instead of throwing.
 */
package cn.galnotia.draw.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.model.DraftFolderModel;
import cn.galnotia.draw.model.LoginUser;
import cn.galnotia.draw.model.ReplayCache;
import cn.galnotia.draw.model.TokenInfo;
import cn.galnotia.draw.model.result.FontsResult;
import cn.galnotia.draw.model.result.user.HHUser;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.BrushPackage;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.ExportDraftInfoModel;

import com.google.protobuf.BoolValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One object holds the helper and the open database, and every caller that goes through
 * getInstance shares them.
 */
public class PaintDbManager {
    /**
     * Created lazily by getInstance and kept for the life of the process. Nothing in this class
     * ever resets it.
     */
    private static PaintDbManager instance = null;
    /**
     * Created by open. The helper supplies the writable database kept in the database field.
     */
    private DatabaseHelper dbHelper = null;
    /**
     * Null until open runs. A method called before then fails when it touches this field; the
     * methods that wrap the call in try/catch return their failure value instead of throwing.
     */
    private SQLiteDatabase database = null;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, makes sure that two threads racing past the first check still create only one
     * instance.
     */
    public static PaintDbManager getInstance() {
        if (instance == null) {
            synchronized (PaintDbManager.class) {
                if (instance == null) {
                    instance = new PaintDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new helper and replaces both fields, so the database used afterwards is
     * always the one from the latest call.
     */
    public void open(Context context) {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        // Write-ahead logging lets reads run on their own connections while a write is in
        // progress, instead of waiting for it to finish.
        database.enableWriteAheadLogging();
    }

    /**
     * Accepts a null cursor or an already closed one, so a finally block can call it whether or
     * not the query was ever reached.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Only the ExportDraftInfo builder held by the DrawInfo is persisted; the rest of the DrawInfo
     * is not written. A null info throws here, before the try in saveExportDraftInfo can catch it.
     */
    public boolean saveDrawInfo(DrawInfo info) {
        return saveExportDraftInfo(info.getExportDraftInfo());
    }

    /**
     * Inserts the draft row, or updates it when a row for the same folder name exists.
     */
    public boolean saveExportDraftInfo(ExportDraftInfoModel.ExportDraftInfo.Builder exportDraftInfo) {
        // result becomes false only in the catch block. The return values of update and insert are
        // not checked.
        boolean result = true;
        Cursor cursor = null;
        try {
            // The folder name is the lookup key. The same name is bound again as the where
            // argument of the update below, so the lookup and the update target the same key.
            cursor = database.rawQuery(StringDecoder.decode(""),
                    new String[]{exportDraftInfo.getFolderName()});
            // The values are built once and used by either branch, so an update overwrites every
            // column listed here, not only the ones that changed.
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCreateTime());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getFolderName());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCoverWidth());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCoverHeight());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getRateType());
            // Booleans are stored as 1 or 0. readDrawInfo compares the stored value with 1, so any
            // other stored value reads back as false.
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getIsAutoSave() ? 1 : 0);
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getUserId());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCompressLayerData() ? 1 : 0);
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCompressLayerType());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getTitle());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getActiveId());
            // A null active name is written as an empty string, so this column gets "" rather than
            // SQL NULL.
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getActiveName() == null ? "" : exportDraftInfo.getActiveName());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCanvasWidth());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getCanvasHeight());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getPaintTime());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getIsExternal() ? 1 : 0);
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getModifyTime());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getPaintVer());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getFullScreen() ? 1 : 0);
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getScreenWidth());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getScreenHeight());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getMaxLayerCount());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getLayerCount());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getMaxMem());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getFinalMem());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getInitCanvasWidth());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getInitCanvasHeight());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getInitRateType());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getMaxCanvasSize());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getHasSetPicCount());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getPicCount());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getSyncPos());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getLastSaveSynPos());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getRoomId());
            contentValues.put(StringDecoder.decode(""), exportDraftInfo.getMpVer());
            // TextUtils.isEmpty is true for null and for a zero-length string. In both cases the
            // column is written as "", so a draft without a storage id never stores NULL here.
            if (!TextUtils.isEmpty(exportDraftInfo.getStorageId())) {
                contentValues.put(StringDecoder.decode(""), exportDraftInfo.getStorageId());
            } else {
                contentValues.put(StringDecoder.decode(""), "");
            }
            // Same rule as the storage id: a null or empty parent folder id is stored as "".
            if (!TextUtils.isEmpty(exportDraftInfo.getParentFolderId())) {
                contentValues.put(StringDecoder.decode(""), exportDraftInfo.getParentFolderId());
            } else {
                contentValues.put(StringDecoder.decode(""), "");
            }
            // A matching row means the update path: every row with this folder name gets the new
            // values. With no match, a new row is inserted.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""),
                        new String[]{exportDraftInfo.getFolderName()});
            } else {
                database.insert(StringDecoder.decode(""), null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Queries drafts; a parent type of -1 queries regardless of the parent.
     *
     * @return the drafts found, or null when there are none
     */
    public List<DrawInfo> queryDrafts(int parentType, boolean queryAll, boolean inCloud, String masterPid, String lastValue) {
        // drafts stays null when nothing matches or the query throws, so callers must check for
        // null. queryDrawInfoList returns an empty list instead.
        List<DrawInfo> drafts = null;
        // A parent type of -1 sets queryAll, so the parent filter is never appended and parentType
        // is never bound.
        if (parentType == -1) {
            queryAll = true;
        }
        Cursor cursor = null;
        try {
            // The SQL is built in order: a base part, one of two parts chosen by inCloud, a fixed
            // part, an optional part when lastValue is given, and a parent part when not querying
            // all. The argument arrays below follow that same placeholder order.
            String sqlString = StringDecoder.decode("");
            if (inCloud) {
                sqlString += StringDecoder.decode("");
            } else {
                sqlString += StringDecoder.decode("");
            }
            sqlString += StringDecoder.decode("");
            if (lastValue != null) {
                sqlString += StringDecoder.decode("");
            }
            if (queryAll) {
                // Example: queryAll true with lastValue "100" binds {masterPid, "100"}. queryAll
                // false, lastValue null and parentType 3 binds {masterPid, "3"}. With lastValue
                // given as well, it binds {masterPid, lastValue, "3"}.
                cursor = database.rawQuery(sqlString,
                        lastValue == null ? new String[]{masterPid} : new String[]{masterPid, lastValue});
            } else {
                cursor = database.rawQuery(sqlString + StringDecoder.decode(""),
                        lastValue == null ? new String[]{masterPid, parentType + ""} : new String[]{masterPid, lastValue, parentType + ""});
            }
            // moveToNext starts from before the first row, so the loop visits every row once,
            // beginning with the first.
            if (cursor != null && cursor.getCount() > 0) {
                drafts = new ArrayList<>();
                while (cursor.moveToNext()) {
                    DrawInfo draft = readDrawInfo(cursor);
                    drafts.add(draft);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return drafts;
    }

    /**
     * Sums the counts returned by two count queries; returns 0 on failure.
     */
    public int countDrafts(int parentType, boolean queryAll, boolean inCloud, String key, String owner) {
        // As in queryDrafts, -1 means no parent filter, and parentType is then left out of the
        // arguments.
        if (parentType == -1) {
            queryAll = true;
        }
        Cursor cursor = null;
        Cursor extraCursor = null;
        try {
            // Two count queries run with the same arguments, and the result is their sum. Only the
            // first query changes with inCloud.
            if (queryAll) {
                String sqlString = StringDecoder.decode("");
                // The extra part is appended only for drafts that are not in the cloud. The second
                // query below is the same either way.
                if (!inCloud) {
                    sqlString += StringDecoder.decode("");
                }
                cursor = database.rawQuery(sqlString, new String[]{owner, key});
                extraCursor = database.rawQuery(StringDecoder.decode(""), new String[]{owner, key});
            } else {
                String sqlString = StringDecoder.decode("");
                if (!inCloud) {
                    sqlString += StringDecoder.decode("");
                }
                // Without queryAll the arguments are owner, parentType, key, so the key comes
                // last; in the other branch it comes second.
                cursor = database.rawQuery(sqlString, new String[]{owner, "" + parentType, key});
                extraCursor = database.rawQuery(StringDecoder.decode(""), new String[]{owner, "" + parentType, key});
            }
            // A count query returns one row, and getInt(0) reads its first column. Example: 4 from
            // the first query and 2 from the second return 6.
            cursor.moveToFirst();
            extraCursor.moveToFirst();
            int count = cursor.getInt(0);
            int extraCount = extraCursor.getInt(0);
            return count + extraCount;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a cursor with no row to read, returns 0, so a failure looks
            // the same as having no drafts.
            return 0;
        } finally {
            // The finally block runs after the return value is computed, so both cursors are
            // closed on success and on failure.
            closeCursor(cursor);
            closeCursor(extraCursor);
        }
    }

    /**
     * Returns the first matching draft, or null when none matches or the query throws. The key is
     * always the first argument; parentType is added as the second only when queryAll is false.
     */
    public DrawInfo getDrawInfo(String key, boolean queryAll, int parentType) {
        Cursor cursor = null;
        try {
            String sqlString = StringDecoder.decode("");
            String[] args;
            if (queryAll) {
                args = new String[]{key};
            } else {
                sqlString = sqlString + StringDecoder.decode("");
                args = new String[]{key, "" + parentType};
            }
            cursor = database.rawQuery(sqlString, args);
            if (cursor != null && cursor.getCount() > 0) {
                // From its starting position before the first row, one moveToNext lands on the
                // first matching row. Any further matches are ignored.
                cursor.moveToNext();
                return readDrawInfo(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Shorthand for queryDrawInfoList with queryAll false, so the type filter is always applied.
     */
    public List<DrawInfo> queryDrawInfos(int type, String masterPid, long time) {
        return queryDrawInfoList(type, false, masterPid, time);
    }

    /**
     * Queries drafts; the time only narrows the query when it is positive.
     */
    public List<DrawInfo> queryDrawInfoList(int type, boolean queryAll, String masterPid, long time) {
        // The list is never null: no match or a failure gives an empty list.
        List<DrawInfo> drawInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sqlString;
            String[] args;
            if (queryAll) {
                sqlString = StringDecoder.decode("");
                // The time part is appended only for a positive time. Example: time 0 binds just
                // {masterPid}, while time 1700 binds {masterPid, "1700"}.
                if (time > 0L) {
                    sqlString = sqlString + StringDecoder.decode("");
                    args = new String[]{masterPid, "" + time};
                } else {
                    args = new String[]{masterPid};
                }
            } else {
                sqlString = StringDecoder.decode("");
                if (time > 0L) {
                    sqlString = sqlString + StringDecoder.decode("");
                    // In this branch the type is bound first, then masterPid, then the optional
                    // time, matching the placeholder order of this SQL.
                    args = new String[]{"" + type, masterPid, "" + time};
                } else {
                    args = new String[]{"" + type, masterPid};
                }
            }
            cursor = database.rawQuery(sqlString, args);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    drawInfos.add(readDrawInfo(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return drawInfos;
    }

    /**
     * Shorthand for queryDraftFolderList with queryAll false, so the type filter always applies.
     */
    public List<DraftFolderModel> queryDraftFolders(int type, String parentId, long time) {
        return queryDraftFolderList(type, false, parentId, time);
    }

    /**
     * Queries draft folders; the time only narrows the query when it is positive.
     */
    public List<DraftFolderModel> queryDraftFolderList(int type, boolean queryAll, String parentId, long time) {
        // Never null; no match or a failure gives an empty list.
        List<DraftFolderModel> folders = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sqlString;
            String[] args;
            if (queryAll) {
                sqlString = StringDecoder.decode("");
                // A time of zero or less adds no time filter and binds only the parent id.
                if (time > 0L) {
                    sqlString = sqlString + StringDecoder.decode("");
                    args = new String[]{parentId, "" + time};
                } else {
                    args = new String[]{parentId};
                }
            } else {
                sqlString = StringDecoder.decode("");
                if (time > 0L) {
                    sqlString = sqlString + StringDecoder.decode("");
                    // The argument order is type, parent id, time, matching the placeholders of
                    // this SQL.
                    args = new String[]{"" + type, parentId, "" + time};
                } else {
                    args = new String[]{"" + type, parentId};
                }
            }
            cursor = database.rawQuery(sqlString, args);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    folders.add(readDraftFolder(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return folders;
    }

    /**
     * Columns are found by name with getColumnIndex, so their order in the query does not matter.
     * The query must still select every column read here; a missing one makes the read throw,
     * which the calling method catches.
     */
    private DrawInfo readDrawInfo(Cursor cursor) {
        DrawInfo drawInfo = new DrawInfo();
        // The builder belongs to the new DrawInfo and is changed in place, so every setter below
        // fills in the object that is returned.
        ExportDraftInfoModel.ExportDraftInfo.Builder exportDraftInfo = drawInfo.getExportDraftInfo();
        exportDraftInfo.setFolderName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setCreateTime(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setCoverWidth(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setCoverHeight(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setRateType(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        // Stored 1 reads as true. Any other stored value, including 0, reads as false.
        exportDraftInfo.setIsAutoSave(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        exportDraftInfo.setUserId(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setCompressLayerData(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        exportDraftInfo.setCompressLayerType(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setTitle(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setActiveId(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setActiveName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setCanvasWidth(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setCanvasHeight(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        // paintTime is read as a long, while the surrounding numeric fields are read as ints.
        exportDraftInfo.setPaintTime(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setIsExternal(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        exportDraftInfo.setPaintVer(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setFullScreen(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        exportDraftInfo.setScreenWidth(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setScreenHeight(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setMaxLayerCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setLayerCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setMaxMem(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setFinalMem(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setInitCanvasWidth(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setInitCanvasHeight(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setInitRateType(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setMaxCanvasSize(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setHasSetPicCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        exportDraftInfo.setPicCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setSyncPos(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setLastSaveSynPos(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setRoomId(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setMpVer(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setStorageId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        // getLong returns 0 for a NULL value or for text that SQLite cannot read as a number. In
        // that case a string read is parsed with Long.valueOf. If the parse fails, including on a
        // null string, modifyTime stays 0.
        long modifyTime = cursor.getLong(cursor.getColumnIndex(StringDecoder.decode("")));
        if (modifyTime == 0) {
            // fall back to a value stored as text
            try {
                modifyTime = Long.valueOf(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
            } catch (NumberFormatException e) {
            }
        }
        exportDraftInfo.setModifyTime(modifyTime);
        exportDraftInfo.setParentFolderId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        exportDraftInfo.setRecycleTime(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        return drawInfo;
    }

    /**
     * Maps one folder row. show is stored as 1 or 0, and only 1 reads as true.
     */
    private DraftFolderModel readDraftFolder(Cursor cursor) {
        DraftFolderModel folder = new DraftFolderModel();
        folder.setModifyTime(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setCreateTime(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setParentId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setStorageId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setUserId(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setRecycleTime(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setRecycleId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        folder.setShow(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        return folder;
    }

    /**
     * A null or empty list returns false without touching the database. Each draft is deleted by
     * its folder name inside one transaction, so a thrown error undoes every delete in the batch.
     * A name that matches no row still counts as success.
     */
    public boolean deleteDrafts(List<DrawInfo> drawInfos) {
        if (drawInfos == null || drawInfos.isEmpty()) {
            return false;
        }
        boolean result = true;
        try {
            database.beginTransaction();
            for (DrawInfo draft : drawInfos) {
                database.delete(StringDecoder.decode(""), StringDecoder.decode(""),
                        new String[]{draft.getExportDraftInfo().getFolderName()});
            }
            // Marks the batch for commit. It is reached only if every delete in the loop finished
            // without throwing.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // endTransaction commits if the batch was marked successful, and otherwise rolls it
            // back.
            database.endTransaction();
        }
        return result;
    }

    /**
     * modifyTime is bound as a string argument. The method returns null, not an empty list, when
     * no row matches or the query throws.
     */
    public List<DrawInfo> getDraftInfos(String modifyTime) {
        Cursor cursor = null;
        List<DrawInfo> drawInfos = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""),
                    new String[]{modifyTime});
            if (cursor != null && cursor.getCount() > 0) {
                drawInfos = new ArrayList<>();
                while (cursor.moveToNext()) {
                    DrawInfo drawInfo = readDrawInfo(cursor);
                    drawInfos.add(drawInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return drawInfos;
    }

    /**
     * Returns null when the parent has no folders or the query fails; otherwise it returns one
     * model per row.
     */
    public List<DraftFolderModel> getFolders(String parentId) {
        Cursor cursor = null;
        List<DraftFolderModel> folderList = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""),
                    new String[]{parentId});
            if (cursor != null && cursor.getCount() > 0) {
                folderList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    folderList.add(readDraftFolder(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return folderList;
    }

    /**
     * Reads only the first row. With no rows, or on any failure, it returns null instead of an
     * empty LoginUser.
     */
    public LoginUser getLoginUser() {
        LoginUser user = new LoginUser();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""), null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                user.setId(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setSrcType(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setNick(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setRealName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setCreateTime(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setAvatar(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setSex(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setAddr(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setInstruction(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setFansCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setAttentionCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setWorksCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setFactionCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setPhone(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setPaintAlbumCount(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setVipId(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setVipLevel(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setVipStartTime(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setVipExpireTime(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setBackgroundUrl(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setZone(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                // The token and login type go into a separate TokenInfo that is attached to the
                // user.
                TokenInfo tokeninfo = new TokenInfo();
                tokeninfo.setToken(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                tokeninfo.setLoginType(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                user.setTokeninfo(tokeninfo);
                // The profile list always holds one item of type 17. Its value is an integer
                // column turned into its decimal string; for example, a stored 1 becomes "1".
                ArrayList<HHUser.UserPrivateItem> profile = new ArrayList<>();
                HHUser.UserPrivateItem privateItem = new HHUser.UserPrivateItem();
                privateItem.setType(17);
                privateItem.setVal(String.valueOf(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")))));
                profile.add(privateItem);
                user.setProfile(profile);
            } else {
                user = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        } finally {
            // Closes the cursor directly instead of through closeCursor; it is closed only once,
            // here.
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Returns true when at least one row was deleted. Example: 2 deleted rows give true; 0 rows,
     * or an exception (which sets flag to 0), give false.
     */
    public boolean deleteById(String masterPid) {
        int flag;
        try {
            flag = database.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[]{masterPid});
        } catch (Exception e) {
            e.printStackTrace();
            flag = 0;
        }
        return flag < 1 ? false : true;
    }

    /**
     * Resets the sync state of visible folders and deletes hidden ones.
     */
    public void refreshFolders(List<DraftFolderModel> folders) {
        // Nothing happens for a null or empty list. Because the method returns void, a failure
        // that rolls back the batch is not reported to the caller.
        if (folders == null || folders.isEmpty()) {
            return;
        }
        try {
            database.beginTransaction();
            // A new ContentValues is built for each shown folder, so values never carry over from
            // one folder to the next.
            ContentValues contentValues = null;
            for (DraftFolderModel folder : folders) {
                String id = folder.getId();
                // Shown folders keep their row and get one column set to "" and three columns set
                // to 0. Folders that are not shown are deleted by id.
                if (folder.isShow()) {
                    contentValues = new ContentValues();
                    contentValues.put(StringDecoder.decode(""), "");
                    contentValues.put(StringDecoder.decode(""), 0);
                    contentValues.put(StringDecoder.decode(""), 0);
                    contentValues.put(StringDecoder.decode(""), 0);
                    database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), new String[]{id});
                } else {
                    database.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[]{id});
                }
            }
            // Reached only when every update and delete succeeded. Otherwise endTransaction rolls
            // back the whole list.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Builds a new builder from the current cursor row. Floats are read with getFloat, and a flag
     * column is true only when it holds 1.
     */
    private BrushModel.Brush.Builder readBrush(Cursor cursor) {
        BrushModel.Brush.Builder brush = BrushModel.Brush.newBuilder();
        brush.setId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setPkgId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setIconPath(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setIsVisible(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setTexPath(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setMaskTexPath(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setWidth(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setSmallWidth(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setDynamicWidth(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setMinWidth(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setMaxWidth(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setAlpha(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setSmallAlpha(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setDynamicAlpha(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setColor(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setSpacing(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setDynamicSpa(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setRotFlowFinger(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setRotation(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setDynamicRot(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setRoundness(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setHardness(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setTexScale(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setBrushFlow(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setSmallBrushFlow(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setDynamicBrushFlow(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setUseTex(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setReverseTex(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setUseTexOffset(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setUseShape(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setReverseShape(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setContrast(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setEraser(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setDepth(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setSupportPressure(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setVer(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setShapeColor(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setPixelPen(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setBuildIn(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setSquare(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        // rgbToAlpha is a protobuf BoolValue wrapper rather than a plain boolean, so the flag is
        // wrapped in a BoolValue builder before it is set.
        brush.setRgbToAlpha(BoolValue.newBuilder().setValue(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1));
        brush.setSpeedPress(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setHollowVal(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setTransmit(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setPressReverse(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setPressUsePercent(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
        brush.setSmallBrushFlowPercent(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        brush.setSmallWidthPercent(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(""))));
        return brush;
    }

    /**
     * Inserts the font, or updates an existing one unless the fonts come from a refresh.
     */
    public void saveFontInfo(FontsResult.FontResult font, boolean isUpDown) {
        // The font id is the lookup key. An existing font with isUpDown true is left unchanged, so
        // nothing is written for it.
        Cursor cursor = null;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), font.getId());
            contentValues.put(StringDecoder.decode(""), font.getName());
            contentValues.put(StringDecoder.decode(""), font.getFilePath());
            contentValues.put(StringDecoder.decode(""), font.getFileSize());
            contentValues.put(StringDecoder.decode(""), font.getDownloadState());
            contentValues.put(StringDecoder.decode(""), font.getLocalPath());
            // The same one-element argument array serves as the lookup argument and as the where
            // argument of the update.
            String[] args = {font.getId()};
            cursor = database.rawQuery(StringDecoder.decode(""), args);
            if (cursor != null && cursor.getCount() > 0) {
                if (!isUpDown) {
                    database.update(StringDecoder.decode(""), contentValues,
                            StringDecoder.decode(""), args);
                }
            } else {
                // When a new font is inserted with isUpDown true, one extra column is set to 0,
                // unless the id equals one particular string. With isUpDown false, the insert uses
                // only the six columns above.
                if (isUpDown) {
                    if (!font.getId().equals(StringDecoder.decode(""))) {
                        contentValues.put(StringDecoder.decode(""), 0);
                    }
                }
                database.insert(StringDecoder.decode(""), null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Saves each font on its own, with no transaction. A failure for one font is printed inside
     * saveFontInfo and the loop moves on to the next. A null list throws.
     */
    public void saveFontInfos(List<FontsResult.FontResult> fonts, boolean isUpDown) {
        for (FontsResult.FontResult font : fonts) {
            saveFontInfo(font, isUpDown);
        }
    }

    /**
     * The file path is the key. An existing cache row is updated with the new create time, path
     * and length; otherwise a new row is inserted.
     */
    public void saveReplayCache(ReplayCache replayCache) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""), new String[]{replayCache.getFilePath()});
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), replayCache.getCreateTime());
            contentValues.put(StringDecoder.decode(""), replayCache.getFilePath());
            contentValues.put(StringDecoder.decode(""), replayCache.getFileLength());
            if (cursor != null && cursor.getCount() > 0) {
                database.update(StringDecoder.decode(""), contentValues,
                        StringDecoder.decode(""), new String[]{replayCache.getFilePath()});
            } else {
                database.insert(StringDecoder.decode(""), null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Deletes by file path. A failure is printed, and the caller gets no indication of it.
     */
    public void deleteReplayCache(ReplayCache replayCache) {
        try {
            database.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[]{replayCache.getFilePath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never null; no rows or a failure gives an empty list. Each row becomes a ReplayCache with
     * its create time, path and length.
     */
    public ArrayList<ReplayCache> getReplayCaches() {
        ArrayList<ReplayCache> replays = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""), null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ReplayCache replayCache = new ReplayCache();
                    replayCache.setCreateTime(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                    replayCache.setFilePath(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                    replayCache.setFileLength(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
                    replays.add(replayCache);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return replays;
    }

    /**
     * Returns the first row for the path, or null when there is none or the query throws.
     */
    public ReplayCache getReplayCache(String filePath) {
        Cursor cursor = null;
        ReplayCache replayCache = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""), new String[]{filePath});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                replayCache = new ReplayCache();
                replayCache.setCreateTime(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                replayCache.setFilePath(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                replayCache.setFileLength(cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(""))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return replayCache;
    }

    /**
     * A null brush list returns false. The brushes are saved inside one transaction, and
     * delBrushes is passed on so that saveBrush can add the brushes it inserts.
     */
    public boolean saveBrushes(ArrayList<BrushModel.Brush.Builder> brushes, ArrayList<BrushModel.Brush.Builder> delBrushes, int type) {
        if (brushes == null) {
            return false;
        }
        boolean result = true;
        try {
            database.beginTransaction();
            for (int i = 0; i < brushes.size(); i++) {
                BrushModel.Brush.Builder brush = brushes.get(i);
                // Once a saveBrush call returns false, result stays false. The loop continues, and
                // because saveBrush catches its own errors the transaction is still marked
                // successful. Example: with three brushes where the second fails, this returns
                // false while the first and third are still committed.
                result = saveBrush(brush, delBrushes, type) ? result : false;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Only an exception that escapes saveBrush lands here. It is not printed, and the
            // transaction is rolled back.
            result = false;
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * The single column mapping for a brush, used by both stores in saveBrush. Booleans become 1
     * or 0, and rgbToAlpha is unwrapped from its BoolValue.
     */
    private ContentValues toBrushValues(BrushModel.Brush.Builder brush) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StringDecoder.decode(""), brush.getId());
        contentValues.put(StringDecoder.decode(""), brush.getPkgId());
        contentValues.put(StringDecoder.decode(""), brush.getName());
        contentValues.put(StringDecoder.decode(""), brush.getIconPath());
        contentValues.put(StringDecoder.decode(""), brush.getIsVisible() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getTexPath());
        contentValues.put(StringDecoder.decode(""), brush.getMaskTexPath());
        contentValues.put(StringDecoder.decode(""), brush.getWidth());
        contentValues.put(StringDecoder.decode(""), brush.getSmallWidth());
        contentValues.put(StringDecoder.decode(""), brush.getDynamicWidth());
        contentValues.put(StringDecoder.decode(""), brush.getMinWidth());
        contentValues.put(StringDecoder.decode(""), brush.getMaxWidth());
        contentValues.put(StringDecoder.decode(""), brush.getAlpha());
        contentValues.put(StringDecoder.decode(""), brush.getSmallAlpha());
        contentValues.put(StringDecoder.decode(""), brush.getDynamicAlpha());
        contentValues.put(StringDecoder.decode(""), brush.getColor());
        contentValues.put(StringDecoder.decode(""), brush.getSpacing());
        contentValues.put(StringDecoder.decode(""), brush.getDynamicSpa());
        contentValues.put(StringDecoder.decode(""), brush.getRotFlowFinger() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getRotation());
        contentValues.put(StringDecoder.decode(""), brush.getDynamicRot());
        contentValues.put(StringDecoder.decode(""), brush.getRoundness());
        contentValues.put(StringDecoder.decode(""), brush.getHardness());
        contentValues.put(StringDecoder.decode(""), brush.getTexScale());
        contentValues.put(StringDecoder.decode(""), brush.getBrushFlow());
        contentValues.put(StringDecoder.decode(""), brush.getSmallBrushFlow());
        contentValues.put(StringDecoder.decode(""), brush.getDynamicBrushFlow());
        contentValues.put(StringDecoder.decode(""), brush.getUseTex() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getReverseTex() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getUseTexOffset() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getUseShape() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getReverseShape() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getContrast());
        contentValues.put(StringDecoder.decode(""), brush.getEraser() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getDepth());
        contentValues.put(StringDecoder.decode(""), brush.getSupportPressure() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getVer());
        contentValues.put(StringDecoder.decode(""), brush.getShapeColor() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getPixelPen() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getBuildIn() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getSquare() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getRgbToAlpha().getValue() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getSpeedPress() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getHollowVal());
        contentValues.put(StringDecoder.decode(""), brush.getTransmit() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getPressReverse() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getPressUsePercent() ? 1 : 0);
        contentValues.put(StringDecoder.decode(""), brush.getSmallBrushFlowPercent());
        contentValues.put(StringDecoder.decode(""), brush.getSmallWidthPercent());
        return contentValues;
    }

    /**
     * Type 1 inserts or updates the brush in two places and collects brushes newly
     * inserted by the second step; type 2 only updates an existing brush.
     */
    public boolean saveBrush(BrushModel.Brush.Builder brush, ArrayList<BrushModel.Brush.Builder> delBrushes, int type) {
        // Any type other than 1 or 2 writes nothing and returns true. result becomes false only
        // when something throws.
        boolean result = true;
        Cursor cursor = null;
        try {
            ContentValues contentValues = toBrushValues(brush);
            String[] args = new String[]{brush.getId()};
            if (type == 1) {
                // First step: look up the brush by id in one place and update it there, or insert
                // it.
                cursor = database.rawQuery(StringDecoder.decode(""), args);
                if (cursor != null && cursor.getCount() > 0) {
                    database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), args);
                } else {
                    database.insert(StringDecoder.decode(""), null, contentValues);
                }
                // The cursor variable is reused for the next query, and the finally block closes
                // only the last cursor. Closing here keeps the first cursor from being left open.
                closeCursor(cursor);
                // Second step: a separate lookup by id, again followed by an update or an insert.
                cursor = database.rawQuery(StringDecoder.decode(""), args);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), args);
                } else {
                    database.insert(StringDecoder.decode(""), null, contentValues);
                    // delBrushes receives the brush only when this second step inserts it; updates
                    // are not collected. A null delBrushes skips collecting.
                    if (delBrushes != null) {
                        delBrushes.add(brush);
                    }
                }
            } else if (type == 2) {
                // Type 2 updates only when the lookup finds the brush. A missing brush is not
                // inserted.
                cursor = database.rawQuery(StringDecoder.decode(""), args);
                if (cursor != null && cursor.getCount() > 0) {
                    database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * The package id is the key. An existing package is updated; otherwise a new row is inserted.
     * buildin and expand are stored as 1 or 0.
     */
    public boolean saveBrushPackage(BrushPackage pkg) {
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""), new String[]{pkg.getId()});
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), pkg.getId());
            contentValues.put(StringDecoder.decode(""), pkg.getFolderName());
            contentValues.put(StringDecoder.decode(""), pkg.getName());
            contentValues.put(StringDecoder.decode(""), pkg.getVersion());
            contentValues.put(StringDecoder.decode(""), pkg.isBuildin() ? 1 : 0);
            contentValues.put(StringDecoder.decode(""), pkg.isExpand() ? 1 : 0);
            if (cursor != null && cursor.getCount() > 0) {
                database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), new String[]{pkg.getId()});
            } else {
                database.insert(StringDecoder.decode(""), null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns null when there are no packages or the query fails. An empty list is never returned.
     */
    public ArrayList<BrushPackage> getBrushPackages() {
        Cursor cursor = null;
        ArrayList<BrushPackage> pkgs = null;
        try {
            cursor = database.rawQuery(StringDecoder.decode(""), null);
            if (cursor != null && cursor.getCount() > 0) {
                pkgs = new ArrayList<>();
                while (cursor.moveToNext()) {
                    BrushPackage brushPkg = new BrushPackage();
                    brushPkg.setId(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                    brushPkg.setFolderName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                    brushPkg.setName(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))));
                    brushPkg.setVersion(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))));
                    brushPkg.setBuildin(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
                    brushPkg.setExpand(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))) == 1);
                    pkgs.add(brushPkg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return pkgs;
    }

    /**
     * isBuildin chooses between two queries, and both bind the package id as their only argument.
     * The result is never null: no rows or a failure give an empty list.
     */
    public ArrayList<BrushModel.Brush.Builder> getBrushes(String pkgId, boolean isBuildin) {
        Cursor cursor = null;
        ArrayList<BrushModel.Brush.Builder> builders = new ArrayList<>();
        try {
            String[] args = new String[]{pkgId};
            if (isBuildin) {
                cursor = database.rawQuery(StringDecoder.decode(""), args);
            } else {
                cursor = database.rawQuery(StringDecoder.decode(""), args);
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    builders.add(readBrush(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return builders;
    }

    /**
     * Writes only the listed fields of each brush.
     */
    public boolean updateBrushFields(ArrayList<BrushModel.Brush.Builder> brushes, ArrayList<String> fields) {
        // A null brush list returns false. For each brush, only the fields named in the list are
        // written, and the same values go to two updates keyed by the brush id.
        if (brushes == null) {
            return false;
        }
        try {
            database.beginTransaction();
            for (int i = 0; i < brushes.size(); i++) {
                BrushModel.Brush.Builder brush = brushes.get(i);
                ContentValues contentValues = new ContentValues();
                // Each matching field name adds one column to this brush's values. A name that is
                // absent leaves that column untouched in both updates.
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getMinWidth());
                }
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getMaxWidth());
                }
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getSmallWidth());
                }
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getVer());
                }
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getContrast());
                }
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getDepth());
                }
                if (fields.contains(StringDecoder.decode(""))) {
                    contentValues.put(StringDecoder.decode(""), brush.getUseTexOffset() ? 1 : 0);
                }
                // Both updates use the brush id as the where argument. A brush missing from either
                // place simply updates no row there.
                String[] args = new String[]{brush.getId()};
                // If fields contains none of the checked names, the values are empty and Android's
                // update throws IllegalArgumentException. The catch then returns false, and the
                // whole batch rolls back.
                database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), args);
                database.update(StringDecoder.decode(""), contentValues, StringDecoder.decode(""), args);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception returns false. setTransactionSuccessful was not reached, so
            // endTransaction rolls back the updates for every brush, including those already
            // processed.
            return false;
        } finally {
            database.endTransaction();
        }
        // Reached only when every update in the loop finished without throwing and the batch was
        // committed.
        return true;
    }
}
