/*
 * Carries the settings for opening the paint screen. These are how the canvas is loaded, draft,
 * folder and work identifiers, an active id and name, a picture path, and room data: number,
 * password, multi-player and first-join flags, wsAddr and groupId. Most setters return this so
 * calls can be chained. setWorkId, setVip, setRoomPwd and setPicPath return nothing and end a
 * chain. Implementing Serializable means every field added here must also be serializable; the
 * current ones are all String, int or boolean.
 */
package cn.galnotia.draw.paint.model;

import java.io.Serializable;

public class PaintVariables implements Serializable {
    public static final String ACTIVE_NAME_NONE = null;
    public static final int ACTIVE_ID_NONE = -1;
    public static final int ROOM_NUM_NONE = -1;

    /**
     * Modes 1 to 6. isEditDraft treats 1, 2, 5 and 6 as editing, and isReplayDraft treats 3 and 4
     * as replay.
     */
    public static final int LOAD_MODE_CREATE_NEW_DRAFT = 1;// 新建画布
    public static final int LOAD_MODE_LOAD_DRAFT = 2;// 加载本地草稿
    public static final int LOAD_MODE_REPLAY_EXTERNAL_DRAFT = 3; // 回放外部草稿
    public static final int LOAD_MODE_REPLAY_LOCAL_DRAFT = 4; // 回放本地草稿
    public static final int LOAD_MODE_EDIT_PICTURE = 5;//编辑图片
    public static final int LOAD_MODE_CREATE_NEW_DRAFT_BY_PICTURE = 6;// 图片新建画布

    /**
     * A new instance defaults to creating a blank canvas, so isEditDraft is true until setLoadMode
     * picks another mode.
     */
    private int loadMode = LOAD_MODE_CREATE_NEW_DRAFT;// 默认新建画布
    private boolean isFixDraft = false;
    private boolean vip = false;

    private String parentFolderId = "";

    private String picPath;

    /**
     * Starts at ACTIVE_ID_NONE (-1) until setActiveId is called.
     */
    private int activeId = ACTIVE_ID_NONE;
    private String activeName = "";

    public boolean isMultiPlayer() {
        return multiPlayer;
    }

    public boolean isFirstJoinRoom() {
        return firstJoinRoom;
    }

    public String getRoomPwd() {
        return roomPwd;
    }

    public PaintVariables setMultiPlayer(boolean multiPlayer) {
        this.multiPlayer = multiPlayer;
        return this;
    }

    private boolean multiPlayer = false;

    private boolean firstJoinRoom = false;

    private String roomPwd = "";

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    private String workId = "";

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }


    public PaintVariables setActiveName(String name) {
        this.activeName = name;
        return this;
    }
    public PaintVariables setFixDraft(boolean fixDraft) {
        this.isFixDraft = fixDraft;
        return this;
    }

    /**
     * setLoadMode does no range check, so a value outside 1 to 6, such as 0 or 7, makes both this
     * and isReplayDraft return false.
     */
    public boolean isEditDraft() {
        return loadMode == LOAD_MODE_CREATE_NEW_DRAFT
                || loadMode == LOAD_MODE_LOAD_DRAFT
                || loadMode == LOAD_MODE_EDIT_PICTURE
                || loadMode == LOAD_MODE_CREATE_NEW_DRAFT_BY_PICTURE;
    }
    public boolean isReplayDraft() {
        return loadMode == LOAD_MODE_REPLAY_EXTERNAL_DRAFT
                || loadMode == LOAD_MODE_REPLAY_LOCAL_DRAFT;
    }


    public PaintVariables setActiveId(int able) {
        this.activeId = able;
        return this;
    }


    public String getParentFolderId() {
        return parentFolderId;
    }

    public PaintVariables setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
        return this;
    }


    public PaintVariables setLoadMode(int loadMode) {
        this.loadMode = loadMode;
        return this;
    }


    /**
     * Starts at ROOM_NUM_NONE (-1) until setRoomNum is called.
     */
    private int roomNum = ROOM_NUM_NONE;

    public PaintVariables setRoomNum(int roomNum) {
        this.roomNum = roomNum;
        return this;
    }

    public int getRoomNum() {
        return roomNum;
    }

    /**
     * wsAddr, groupId and picPath start as null, while the other String fields start as empty
     * strings, so callers need to check for null on these three.
     */
    private String wsAddr;

    public int getLoadMode() {
        return loadMode;
    }

    public int getActiveId() {
        return activeId;
    }

    public String getActiveName() {
        return activeName;
    }

    public PaintVariables setWsAddr(String wsAddr) {
        this.wsAddr = wsAddr;
        return this;
    }
    public PaintVariables setFirstJoinRoom(boolean firstJoinRoom) {
        this.firstJoinRoom = firstJoinRoom;
        return this;
    }
    public void setRoomPwd(String roomPwd) {
        this.roomPwd = roomPwd;
    }

    public boolean isFixDraft() {
        return isFixDraft;
    }


    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public PaintVariables setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }



    public String getWsAddr() {
        return wsAddr;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
