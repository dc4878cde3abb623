/*
 * Holds a group's id and name in public mutable fields and parcels them so groups can be passed in
 * bundles.
 */
package com.elvaza.StellioLite.Datas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK group (community); gid is positive, its audio owner id is -gid.
 */
public class Group implements Parcelable {

    public long gid;
    public String name;

    public Group(long gid, String name) {
        this.gid = gid;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id then name, the same order createFromParcel reads them back.
        dest.writeLong(gid);
        dest.writeString(name);
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in.readLong(), in.readString());
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
