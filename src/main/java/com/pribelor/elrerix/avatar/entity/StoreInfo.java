/*
 * Wraps a store item with its download state, its local record and its thumbnails, and passes
 * between components as a Parcelable. Only note, downloadState and localRecord go into the parcel,
 * in that order, and the Parcel constructor reads them back in the same order. thumbnailList is
 * not written, so a copy rebuilt from a parcel has it null.
 */
package com.pribelor.elrerix.avatar.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirara.store.bean.RecordInfo;
import com.prirara.store.bean.StoreNote;

import java.util.List;

public class StoreInfo implements Parcelable {
    public static final String UNZIP_PATH_KEY="unZipPath";

    /**
     * Codes stored in downloadState: -1 marks a local resource, and the default 0 matches
     * STATE_DOWNLOAD_NORMAL.
     */
    public static final int STORE_DOWNLOAD_LOCAL=-1;//本地资源
    public static final int STATE_DOWNLOAD_NORMAL=0;
    public static final int STORE_DOWNLOAD_SUCCESS=1;
    public static final int STORE_DOWNLOAD_RUNING=2;
    public StoreNote note;
    public int downloadState=0;
    public RecordInfo localRecord;
    public List<ThumbnailInfo> thumbnailList;//缩略图数据

    public StoreInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.note, flags);
        dest.writeInt(this.downloadState);
        dest.writeParcelable(this.localRecord,flags);
    }

    protected StoreInfo(Parcel in) {
        note=in.readParcelable(StoreNote.class.getClassLoader());
        downloadState=in.readInt();
        localRecord=in.readParcelable(RecordInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<StoreInfo> CREATOR = new Parcelable.Creator<StoreInfo>() {
        @Override
        public StoreInfo createFromParcel(Parcel source) {
            return new StoreInfo(source);
        }

        @Override
        public StoreInfo[] newArray(int size) {
            return new StoreInfo[size];
        }
    };
}
