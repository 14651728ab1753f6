/*
 * Holds one brush package's metadata and brush lists for JSON mapping with Jackson. Only the
 * identity fields and brushesDefaultJson are serialized; the builder lists are in-memory only. The
 * user brushes in brushesUser are split lazily into an eraser list and a normal list. After
 * changing brushesUser, a caller must call setDirty(true), and the next getEraserBrushes or
 * getNormalBrushes call rebuilds both lists. Until then both getters return the lists from the
 * last rebuild, and those lists start empty.
 */
package cn.galnotia.draw.paint.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

/**
 * 笔刷包
 */
public class BrushPackage {
    @JsonIgnore
    boolean expand;

    @JsonIgnore
    boolean dirty = false;//刷新mNormalBrushes和mEraserBrushes

    String name;
    boolean isBuildin;
    int version;
    String id;
    String folderName;
    ArrayList<BrushJson> brushesDefaultJson = new ArrayList<>();
    @JsonIgnore
    ArrayList<BrushModel.Brush.Builder> brushesDefault = new ArrayList<>();
    @JsonIgnore
    ArrayList<BrushModel.Brush.Builder> brushesUser = new ArrayList<>();
    @JsonIgnore
    ArrayList<BrushModel.Brush.Builder> mEraserBrushes = new ArrayList<>();
    @JsonIgnore
    ArrayList<BrushModel.Brush.Builder> mNormalBrushes = new ArrayList<>();

    public BrushPackage() {
        this.expand = false;
        this.dirty = false;
    }

    /**
     * Walks brushesUser in order and sorts each builder by getEraser(), keeping relative order.
     * For example, [pen, eraser, pencil] gives normal [pen, pencil] and eraser [eraser].
     * brushesDefault takes no part.
     */
    private void refreshNormalAndEraserBrushes() {
        if (dirty) {
            mNormalBrushes.clear();
            mEraserBrushes.clear();
            for (int i = 0; i < brushesUser.size(); i++) {
                BrushModel.Brush.Builder brush = brushesUser.get(i);
                if (brush.getEraser()) {
                    mEraserBrushes.add(brush);
                } else {
                    mNormalBrushes.add(brush);
                }
            }
            // Cleared last, so later getter calls skip the rebuild until someone sets the flag
            // again.
            dirty = false;
        }

    }

    public ArrayList<BrushModel.Brush.Builder> getBrushesDefault() {
        return brushesDefault;
    }

    public ArrayList<BrushJson> getBrushesDefaultJson() {
        return brushesDefaultJson;
    }

    public ArrayList<BrushModel.Brush.Builder> getBrushesUser() {
        return brushesUser;
    }

    @JsonIgnore
    public ArrayList<BrushModel.Brush.Builder> getEraserBrushes() {
        refreshNormalAndEraserBrushes();
        return mEraserBrushes;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public ArrayList<BrushModel.Brush.Builder> getNormalBrushes() {
        refreshNormalAndEraserBrushes();
        return mNormalBrushes;
    }

    public int getVersion() {
        return version;
    }

    public boolean isBuildin() {
        return isBuildin;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setBrushesDefault(ArrayList<BrushModel.Brush.Builder> brushesDefault) {
        this.brushesDefault = brushesDefault;
    }

    public void setBrushesDefaultJson(ArrayList<BrushJson> brushesDefaultJson) {
        this.brushesDefaultJson = brushesDefaultJson;
    }

    /**
     * Replacing the list does not set dirty, so the derived lists keep reflecting the old list
     * until setDirty(true).
     */
    public void setBrushesUser(ArrayList<BrushModel.Brush.Builder> brushesUser) {
        this.brushesUser = brushesUser;
    }

    public void setBuildin(boolean buildin) {
        isBuildin = buildin;
    }

    @JsonIgnore
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setExpand(boolean isExpand) {
        this.expand = isExpand;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
