/*
 * Holds the arguments of the replay screen as a plain object; build turns it into a Bundle and
 * fromBundle reads one back. build writes only the type, the folder name and the own-work flag, so
 * work id, vip, multiplayer, picture and user stay at null or false unless another writer put them
 * in the bundle. The type travels as its enum name, so renaming a constant breaks bundles written
 * with the old name.
 */
package cn.galnotia.draw.activityBundles;

import android.os.Bundle;

import cn.galnotia.draw.model.Picture;
import cn.galnotia.draw.model.result.user.BaseUser;

/**
 * 打开回放页面时的参数，放在 Intent 的 Bundle 里传递
 */
public class ReplayPaintBundle {

    /**
     * 回放来源：OWN_WORK 自己刚画的作品，LOCAL 本地草稿，REMOTE 服务器上的作品
     */
    public enum ReplayType {
        OWN_WORK,
        LOCAL,
        REMOTE
    }

    /**
     * Keys shared by build, fromBundle and any other writer of these bundles.
     */
    private static final String KEY_REPLAY_TYPE = "replayType";
    private static final String KEY_FOLDER_NAME = "folderName";
    private static final String KEY_FROM_OWN_WORK = "fromOwnWork";
    private static final String KEY_WORK_ID = "workId";
    private static final String KEY_VIP = "vip";
    private static final String KEY_MULTI_PLAYER = "multiPlayer";
    private static final String KEY_PICTURE = "picture";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";

    private ReplayType replayType;
    private String folderName;
    private boolean fromOwnWork;
    private String workId;
    private boolean vip;
    private boolean multiPlayer;
    private Picture picture;
    private BaseUser user;

    public ReplayPaintBundle() {
    }

    public void setReplayType(ReplayType replayType) {
        this.replayType = replayType;
    }

    public ReplayType getReplayType() {
        return replayType;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setFromOwnWork(boolean fromOwnWork) {
        this.fromOwnWork = fromOwnWork;
    }

    public String getWorkId() {
        return workId;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isMultiPlayer() {
        return multiPlayer;
    }

    public Picture getPicture() {
        return picture;
    }

    public BaseUser getUser() {
        return user;
    }

    /**
     * 自己的作品就是本地草稿，按本地回放处理
     */
    public void prepare() {
        // Other types are left as they are; a second call changes nothing.
        if (replayType == ReplayType.OWN_WORK) {
            replayType = ReplayType.LOCAL;
        }
    }

    public Bundle build() {
        Bundle bundle = new Bundle();
        // A null type is stored as null and read back as null.
        bundle.putString(KEY_REPLAY_TYPE, replayType != null ? replayType.name() : null);
        bundle.putString(KEY_FOLDER_NAME, folderName);
        bundle.putBoolean(KEY_FROM_OWN_WORK, fromOwnWork);
        return bundle;
    }

    /**
     * 读出参数。作品 id、vip、多人、作品和作者由打开服务器作品回放的一方写入，
     * 作者只传 id 和名字（BaseUser 不能序列化）
     */
    public void fromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Set so that getParcelable can rebuild the Picture.
        bundle.setClassLoader(Picture.class.getClassLoader());
        String type = bundle.getString(KEY_REPLAY_TYPE);
        // A missing key gives null; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        replayType = type != null ? ReplayType.valueOf(type) : null;
        folderName = bundle.getString(KEY_FOLDER_NAME);
        fromOwnWork = bundle.getBoolean(KEY_FROM_OWN_WORK);
        workId = bundle.getString(KEY_WORK_ID);
        vip = bundle.getBoolean(KEY_VIP);
        multiPlayer = bundle.getBoolean(KEY_MULTI_PLAYER);
        picture = bundle.getParcelable(KEY_PICTURE);
        // The user id key alone decides whether a user is built; a name without an id gives a null
        // user.
        if (bundle.containsKey(KEY_USER_ID)) {
            user = new BaseUser();
            user.setId(bundle.getInt(KEY_USER_ID));
            user.setRealName(bundle.getString(KEY_USER_NAME));
        } else {
            // Cleared so an object read from a second bundle doesn't keep the earlier author.
            user = null;
        }
    }
}
