/*
 * Carries one category as an id, a display name and a count, filled by
 * StoreJsonParser.parseCategories and passed between components as a Parcel.
 */
package com.prirara.store.bean;

import android.os.Parcel;
import android.os.Parcelable;

/***
 * 素材分类
 *
 */
public class StoreCategory implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name, number in that order; the Parcel constructor must read them back in the
     * same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.number);
    }

    public String id;

    public String name;

    /**
     * Filled from the JSON key "number"; optInt leaves it 0 when the key is missing or not a
     * number.
     */
    public int number;

    public StoreCategory() {
    }

    protected StoreCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.number = in.readInt();
    }

    public static final Parcelable.Creator<StoreCategory> CREATOR = new Parcelable.Creator<StoreCategory>() {
        @Override
        public StoreCategory createFromParcel(Parcel source) {
            return new StoreCategory(source);
        }

        @Override
        public StoreCategory[] newArray(int size) {
            return new StoreCategory[size];
        }
    };
}
