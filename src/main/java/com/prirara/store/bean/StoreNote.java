/*
 * Describes one item in a paged list, with ids, owner and category fields, counts and timestamps
 * filled by StoreJsonParser.parseNotePage. getThumbnail turns the cover path into a full image
 * address using a host and bucket looked up lazily from ConfigPrefs and cached in private fields.
 * Those fields are also parceled, so a copy sent through a Parcel keeps them.
 */
package com.prirara.store.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.prirara.store.database.ConfigPrefs;

public class StoreNote implements Parcelable {

    public String id;//素材的id

    public String cover;//封面

    public String source;

    public String ownerUid;

    public String ownerName;

    public String ownerAvatar;

    public String categoryID;//本素材的分类id

    public String categoryName;//本素材的分类名称

    public int downloadNum;

    public float score;

    public long ctime;

    public String mark;

    public String cutime;

    public String sutime;

    /**
     * Host without its scheme; empty until getThumbnail first runs, since the parser never sets
     * it.
     */
    private String endpoint; // 域名

    private String imgBucket; // 存储空间名称

    /**
     * The result joins bucket, host and cover; each config value is fetched only while its cached
     * field is empty, so a later change in ConfigPrefs does not reach a note that already resolved
     * it.
     */
    public String getThumbnail() {
        if (TextUtils.isEmpty(endpoint)) {
            endpoint = ConfigPrefs.getInstance().getPkgDomain();
            if (!TextUtils.isEmpty(endpoint)) {
                endpoint = endpoint.substring(endpoint.indexOf("://") + "://".length(), endpoint.length());
            }
        }
        if (TextUtils.isEmpty(imgBucket)) {
            imgBucket = ConfigPrefs.getInstance().getImageBucket();
        }
        return "http://" + imgBucket + "." + endpoint + "/" + cover;
    }

    /**
     * Prefixes the given path with a fixed http host; it does not use the cached host or bucket.
     */
    public static String getAliyunPhotoUrl(String url) {
        return "http://cdn.photos.example/" + url;
    }

    public StoreNote() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.cover);
        dest.writeString(this.source);
        dest.writeString(this.ownerUid);
        dest.writeString(this.ownerName);
        dest.writeString(this.ownerAvatar);
        dest.writeString(this.categoryID);
        dest.writeString(this.categoryName);
        dest.writeInt(this.downloadNum);
        dest.writeFloat(this.score);
        dest.writeLong(this.ctime);
        dest.writeString(this.mark);
        dest.writeString(this.cutime);
        dest.writeString(this.sutime);
        // The two cached config values go last; the constructor below reads them in the same
        // place.
        dest.writeString(this.endpoint);
        dest.writeString(this.imgBucket);
    }

    protected StoreNote(Parcel in) {
        this.id = in.readString();
        this.cover = in.readString();
        this.source = in.readString();
        this.ownerUid = in.readString();
        this.ownerName = in.readString();
        this.ownerAvatar = in.readString();
        this.categoryID = in.readString();
        this.categoryName = in.readString();
        this.downloadNum = in.readInt();
        this.score = in.readFloat();
        this.ctime = in.readLong();
        this.mark = in.readString();
        this.cutime = in.readString();
        this.sutime = in.readString();
        this.endpoint = in.readString();
        this.imgBucket = in.readString();
    }

    public static final Parcelable.Creator<StoreNote> CREATOR = new Parcelable.Creator<StoreNote>() {
        @Override
        public StoreNote createFromParcel(Parcel source) {
            return new StoreNote(source);
        }

        @Override
        public StoreNote[] newArray(int size) {
            return new StoreNote[size];
        }
    };
}
