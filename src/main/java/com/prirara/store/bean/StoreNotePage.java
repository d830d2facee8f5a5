/*
 * Holds one page of StoreNote results with its paging position and first/last flags, as built by
 * StoreJsonParser.parseNotePage, and can be passed between components as a Parcel.
 */
package com.prirara.store.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StoreNotePage implements Parcelable {

    public int totalPage; // 总共页

    public int currentPage; // 当前页

    public int pageSize; // 每页大小

    public boolean isFirstPage; // 是否第一页

    public boolean isLastPage; // 是否最后一页

    public List<StoreNote> notes;

    public StoreNotePage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.totalPage);
        dest.writeInt(this.currentPage);
        dest.writeInt(this.pageSize);
        // Booleans are stored as a single byte, 1 for true and 0 for false, and read back as true
        // for any nonzero byte.
        dest.writeByte(this.isFirstPage ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLastPage ? (byte) 1 : (byte) 0);
        // A null list is written as a marker, so createTypedArrayList in the constructor gives
        // back null rather than an empty list.
        dest.writeTypedList(this.notes);
    }

    protected StoreNotePage(Parcel in) {
        this.totalPage = in.readInt();
        this.currentPage = in.readInt();
        this.pageSize = in.readInt();
        this.isFirstPage = in.readByte() != 0;
        this.isLastPage = in.readByte() != 0;
        this.notes = in.createTypedArrayList(StoreNote.CREATOR);
    }

    public static final Parcelable.Creator<StoreNotePage> CREATOR = new Parcelable.Creator<StoreNotePage>() {
        @Override
        public StoreNotePage createFromParcel(Parcel source) {
            return new StoreNotePage(source);
        }

        @Override
        public StoreNotePage[] newArray(int size) {
            return new StoreNotePage[size];
        }
    };
}
