/*
 * Represents one entry in the drawing history: the canvas region it touched, its sequence number
 * and a protobuf Any holding the operation record. Names of stored data files are built from the
 * number, joined with decoded fixed text around a per-file index, for data before and after the
 * action. The counted overloads record a count that the overloads without arguments later replay,
 * so those return null until a counted call has stored a count of at least 1. The photo name is a
 * random UUID created on first request.
 */
package cn.galnotia.draw.paint.model;

import android.graphics.Rect;

import cn.galnotia.draw.StringDecoder;

import com.google.protobuf.Any;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ActionFragment {
    private String photoFileName;

    public int transferNumber;

    /**
     * The constructor copies into this Rect instead of keeping the caller's, so later changes to
     * the caller's Rect do not move the region. A null rect leaves it at 0,0,0,0.
     */
    private Rect rect = new Rect();//区域
    private int number;//序号
    private Any action;//proto类型的操作记录
    private int preDataCount = 0;
    private int afterDataCount = 0;
    public boolean hasDelete = false;//是否被删除
    public int redoUndoType = 0;
    /**
     * An AtomicLong lets several threads update the size without a lock.
     */
    public AtomicLong cacheSize = new AtomicLong(0);

    public ActionFragment(Rect rect, int number, Any action) {
        if (rect != null) this.rect.set(rect);
        this.number = number;
        this.action = action;
    }

    /**
     * Called once the action has left the history for good (undone and overwritten, or the oldest dropped).
     */
    public void release() {
    }

    public Any getAction() {
        return action;
    }

    public String getAfterDataName() {
        return number + StringDecoder.decode("");
    }

    /**
     * Stores the count first, then builds one name for each index from 0 to count-1. A count of 0
     * gives an empty array and stores 0. A negative count throws NegativeArraySizeException before
     * any array is built.
     */
    public String[] getAfterDataNames(int afterDataCount) {
        this.afterDataCount = afterDataCount;
        String[] names = new String[afterDataCount];
        for (int i = 0; i < afterDataCount; i++) {
            names[i] = number + StringDecoder.decode("") + i + StringDecoder.decode("");
        }
        return names;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Creates the UUID once and returns the same value on every later call. getPhotoFileName
     * returns null until this method has run.
     */
    public String getPhotoDataName() {
        if (photoFileName == null) {
            photoFileName = UUID.randomUUID().toString();
        }
        return photoFileName;
    }

    public String getPhotoFileName() {
        return photoFileName;
    }

    public String getPreDataName() {
        return number + StringDecoder.decode("");
    }

    /**
     * Works like getAfterDataNames(int), but records and builds the names for the data before the
     * action.
     */
    public String[] getPreDataNames(int preDataCount) {
        this.preDataCount = preDataCount;
        String[] names = new String[preDataCount];
        for (int i = 0; i < preDataCount; i++) {
            names[i] = number + StringDecoder.decode("") + i + StringDecoder.decode("");
        }
        return names;
    }

    public Rect getRect() {
        return rect;
    }

    public void setAction(Any action) {
        this.action = action;
    }

    /**
     * Rebuilds the same names as the last getAfterDataNames(int) call. It returns null when that
     * count is 0, including when no counted call has been made.
     */
    public String[] getAfterDataNames() {
        int count = this.afterDataCount;
        if (count >= 1) {
            String[] names = new String[count];
            for (int i = 0; i < this.afterDataCount; i++) {
                names[i] = number + StringDecoder.decode("") + i + StringDecoder.decode("");
            }
            return names;
        }
        return null;
    }

    /**
     * Rebuilds the names from the count stored by getPreDataNames(int), or returns null when that
     * count is below 1.
     */
    public String[] getPreDataNames() {
        int count = this.preDataCount;
        if (count >= 1) {
            String[] names = new String[count];
            for (int i = 0; i < this.preDataCount; i++) {
                names[i] = number + StringDecoder.decode("") + i + StringDecoder.decode("");
            }
            return names;
        }
        return null;
    }

    /**
     * Passes a null action; setAction can supply one later.
     */
    public ActionFragment(Rect rect, int number) {
        this(rect, number, null);
    }
}
