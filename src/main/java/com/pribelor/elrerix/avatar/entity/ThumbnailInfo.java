/*
 * A name and path pair for one thumbnail that can travel in a Parcel. writeToParcel and the Parcel
 * constructor both handle name first, then path; the order must stay the same in both, and either
 * string may be null.
 */
package com.pribelor.elrerix.avatar.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ThumbnailInfo implements Parcelable {
    public String name;
    public String path;

    public ThumbnailInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
    }

    protected ThumbnailInfo(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
    }

    public static final Parcelable.Creator<ThumbnailInfo> CREATOR = new Parcelable.Creator<ThumbnailInfo>() {
        @Override
        public ThumbnailInfo createFromParcel(Parcel source) {
            return new ThumbnailInfo(source);
        }

        @Override
        public ThumbnailInfo[] newArray(int size) {
            return new ThumbnailInfo[size];
        }
    };
}
