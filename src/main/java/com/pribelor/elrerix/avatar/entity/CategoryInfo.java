/*
 * A category node in a tree, carrying its store category, icons, store items, supported actions
 * and child categories, and passed between components as a Parcelable. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so a new field must be added at the
 * same position in both. clone returns a shallow copy whose lists and store category are shared
 * with the original.
 */
package com.pribelor.elrerix.avatar.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirara.store.bean.StoreCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfo implements Parcelable, Cloneable {

    public static final int CATEGORY_TYPE_LOCAL=1;
    public static final int CATEGORY_TYPE_NET=2;

    public StoreCategory categoryNote;//商店类别
    public String thumbnail;//目录图标
    /**
     * Defaults to CATEGORY_TYPE_LOCAL; CATEGORY_TYPE_NET is the only other value defined here.
     */
    public int type=CATEGORY_TYPE_LOCAL;//类型
    public boolean isSlider;//是否滑动
    public ArrayList<StoreInfo> magicNote;//魔术
    public List<String> actions;//支持的动作
    public String icon;//图标
    public int level;
    public String parent_level;
    public List<CategoryInfo> childNote;//子节点
    public String className;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field, so the copy shares the actions, magicNote and childNote
        // lists with the original, and editing a list through the copy also changes the original.
        Object info = super.clone();
        if(info instanceof CategoryInfo) {
            CategoryInfo copy = (CategoryInfo) info;
            copy.actions = this.actions;
            copy.className = this.className;
            copy.parent_level= this.parent_level;
            copy.icon = this.icon;
            copy.categoryNote = this.categoryNote;
            copy.magicNote = this.magicNote;
            copy.thumbnail = this.thumbnail;
        }
        return info;
    }

    public CategoryInfo() {
    }

    protected CategoryInfo(Parcel in) {
        categoryNote = in.readParcelable(StoreCategory.class.getClassLoader());
        thumbnail = in.readString();
        type = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        isSlider = in.readByte() != 0;
        // The element CREATORs rebuild StoreInfo entries and nested CategoryInfo children
        // recursively; a list written as null with writeTypedList reads back as null.
        magicNote = in.createTypedArrayList(StoreInfo.CREATOR);
        actions = in.createStringArrayList();
        icon = in.readString();
        level = in.readInt();
        parent_level = in.readString();
        childNote = in.createTypedArrayList(CategoryInfo.CREATOR);
        className = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.categoryNote, flags);
        dest.writeString(this.thumbnail);
        dest.writeInt(this.type);
        dest.writeByte(this.isSlider ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.magicNote);
        dest.writeStringList(this.actions);
        dest.writeString(this.icon);
        dest.writeInt(this.level);
        dest.writeString(this.parent_level);
        dest.writeTypedList(this.childNote);
        dest.writeString(this.className);
    }

    /**
     * The static CREATOR that Android needs to rebuild instances from a Parcel.
     */
    public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel source) {
            return new CategoryInfo(source);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };
}
