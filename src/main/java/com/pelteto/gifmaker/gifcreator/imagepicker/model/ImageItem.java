/*
 * Carries one gallery image between screens as a Parcelable. writeToParcel and the Parcel
 * constructor write and read id, title, path and selected in the same order, and CREATOR rebuilds
 * items from a parcel.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the device gallery: MediaStore id, display name and file path. selected is the
 * picker's check mark.
 */
public class ImageItem implements Parcelable {
    public long id;
    public String title;
    public String path;
    public boolean selected;

    public ImageItem(long id, String title, String path, boolean selected) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.selected = selected;
    }

    protected ImageItem(Parcel in) {
        id = in.readLong();
        title = in.readString();
        path = in.readString();
        // selected travels as a byte, 1 or 0, and each field must be read in the order
        // writeToParcel wrote it.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
