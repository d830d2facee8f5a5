/*
 * Holds one record as four strings (an object key, JSON text, an id and a local path) and lets
 * Android pass it between components as a Parcel.
 */
package com.prirara.store.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordInfo implements Parcelable {

    public String objectKey;
    public String jsonContent;
    public String id;
    public String localPath;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectKey);
        dest.writeString(this.jsonContent);
        dest.writeString(this.id);
        dest.writeString(this.localPath);
    }

    public RecordInfo() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected RecordInfo(Parcel in) {
        this.objectKey = in.readString();
        this.jsonContent = in.readString();
        this.id = in.readString();
        this.localPath = in.readString();
    }

    /**
     * Used by the platform to rebuild records, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<RecordInfo> CREATOR = new Parcelable.Creator<RecordInfo>() {
        @Override
        public RecordInfo createFromParcel(Parcel source) {
            return new RecordInfo(source);
        }

        @Override
        public RecordInfo[] newArray(int size) {
            return new RecordInfo[size];
        }
    };
}
