/*
 * Carries the details of one available app update: whether it is forced, its download URL, release
 * notes, title, numeric version code and name, and whether an ignore option applies.
 * DrawApplication's update parser fills it from the server's parsed JSON, and the updater's
 * strategy receives it when deciding on dialogs.
 */
package app.update;

public class UpdateInfo {


    private boolean forced;

    private String updateContent;

    private String updateUrl;

    private String title;

    private int versionCode;

    private String versionName;

    private boolean ignore;

    public UpdateInfo() {

    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Stays 0 unless a parser sets it, since int fields default to zero.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public boolean isForced() {
        return forced;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Builds a one-line debug text of every field except title; the text starts with "Update{"
     * directly followed by a comma.
     */
    @Override
    public String toString() {
        return "Update{" +
                ", forced=" + forced +
                ", updateContent='" + updateContent + '\'' +
                ", updateUrl='" + updateUrl + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", ignore=" + ignore +
                '}';
    }
}
