/*
 * Describes a colour swatch entry that can travel in an Android Parcel. It holds an int colour, a
 * selected flag and a noColor flag. writeToParcel and the Parcel constructor must visit these in
 * the same order: the int, then selected as a byte, then noColor as a byte.
 */
package cn.galnotia.draw.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseColorModel implements Parcelable {

    private int color;
    private boolean selected;
    private boolean noColor = false;

    public BaseColorModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any nonzero byte is read
     * back as true.
     */
    protected BaseColorModel(Parcel in) {
        color = in.readInt();
        selected = in.readByte() != 0;
        noColor = in.readByte() != 0;
    }

    public int getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isNoColor() {
        return noColor;
    }

    public void setNoColor(boolean noColor) {
        this.noColor = noColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(color);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (noColor ? 1 : 0));
    }

    /**
     * Parcelable requires this creator so Android can rebuild single instances and typed arrays
     * from a Parcel.
     */
    public static final Creator<BaseColorModel> CREATOR = new Creator<BaseColorModel>() {
        @Override
        public BaseColorModel createFromParcel(Parcel in) {
            return new BaseColorModel(in);
        }

        @Override
        public BaseColorModel[] newArray(int size) {
            return new BaseColorModel[size];
        }
    };
}
